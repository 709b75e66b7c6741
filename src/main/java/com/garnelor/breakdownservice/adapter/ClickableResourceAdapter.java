/*
 * Shows slideshow images in a pager where each page takes 77% of the width, so the next slide
 * shows at the edge. Tapping a slide acts on its ClickActionId: 1 opens LinkURL in a custom tab
 * through the hosting MainActivity, 2 opens the Freshchat conversation list, and other values do
 * nothing. The context passed in is used to build views and to start these actions.
 */
package com.garnelor.breakdownservice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.model.SelectSlideshowItem;
import com.garnelor.breakdownservice.util.FreshchatUtils;
import com.garnelor.breakdownservice.util.ImageUtils;

import java.util.List;

public class ClickableResourceAdapter extends PagerAdapter {

    private Context context;
    /**
     * A null list gives zero pages instead of throwing in getCount.
     */
    public List<SelectSlideshowItem> slides;
    private int itemType;

    public ClickableResourceAdapter(Context context, List<SelectSlideshowItem> slides) {
        this.context = context;
        this.slides = slides;

        // Item type 2 renders the slides as clickable images
        itemType = 2;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return slides != null ? slides.size() : 0;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page uses 0.77 of the pager width, leaving 0.23 for the next page.
        return 0.77f;      //only 77% width for each page
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Any other item type adds an empty placeholder view as the page.
        if (itemType == 2) {

            final SelectSlideshowItem slide = slides.get(position);

            ImageView imageView = new ImageView(context);
            ImageUtils.loadImage(imageView, slide.Image);

            // CENTER draws the image at its own size without scaling it to fit.
            imageView.setScaleType(ImageView.ScaleType.CENTER);

            container.addView(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int clickActionId = slide.ClickActionId;

                    // 1 opens the slide's link, 2 opens the chat
                    if (clickActionId == 1) {
                        // A null or empty link is ignored. Opening a link casts the context to
                        // MainActivity, which throws ClassCastException if the adapter was built
                        // with any other context.
                        if (slide.LinkURL != null && !slide.LinkURL.isEmpty()) {
                            ((MainActivity)context).openCustomTab(slide.LinkURL);
                        }
                    } else if (clickActionId == 2) {
                        FreshchatUtils.showConversations(context);
                    }
                }
            });

            // The image view is returned as the page key, matching the identity check in
            // isViewFromObject.
            return imageView;
        } else {
            View view = new View(context);

            container.addView(view);

            return view;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
