/*
 * Feeds ViewPager pages built from one of three sources chosen by sourceType: drawable ids shown
 * as centered images, layout ids inflated into full pages, or image path strings loaded into
 * centered images. Each page view is added to the container and returned as its own key.
 * isViewFromObject compares that key by identity, and destroyItem removes it.
 */
package com.garnelor.breakdownservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.garnelor.breakdownservice.util.ImageUtils;

import java.util.ArrayList;

public class ResourceAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<Integer> resourceIds;
    private ArrayList<String> imagePaths;
    // 0: drawable ids, 1: layout ids, 2: images loaded from strings
    private int sourceType;

    public ResourceAdapter(Context context, ArrayList<Integer> resourceIds, int sourceType){
        this.context = context;
        this.resourceIds = resourceIds;
        this.sourceType = sourceType;
    }

    /**
     * Path-based pages always use source type 2, and resourceIds stays null here.
     */
    public ResourceAdapter(Context context, ArrayList<String> imagePaths){
        this.context = context;
        this.imagePaths = imagePaths;
        this.sourceType = 2;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Counts the list that matches the source type and treats a missing list as 0 pages; any
        // type other than 0 or 1 counts imagePaths.
        if(sourceType == 0 || sourceType == 1){
            return resourceIds != null ? resourceIds.size() : 0;
        }else{
            return imagePaths != null ? imagePaths.size() : 0;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if(sourceType == 0){
            ImageView imageView = new ImageView(context);
            ImageUtils.setImageResource(imageView, resourceIds.get(position));
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            container.addView(imageView);
            return imageView;
        }else if(sourceType == 1){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with the container as parent so its layout params apply, but not attached,
            // since addView below attaches it.
            View view = inflater.inflate(resourceIds.get(position), container, false);
            container.addView(view);
            return view;
        }else if(sourceType == 2){
            ImageView imageView = new ImageView(context);
            ImageUtils.loadImage(imageView, imagePaths.get(position));
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            container.addView(imageView);
            return imageView;
        }
        // A type outside 0 to 2 gives a blank view for each page, so the pager still receives one
        // view for each counted position.
        View view = new View(context);

        container.addView(view);
        return view;
    }
}
