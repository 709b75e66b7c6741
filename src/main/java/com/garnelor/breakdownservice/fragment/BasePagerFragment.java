/*
 * Pages through a fixed list of resource ids in a ViewPager with bullet indicators and left and
 * right arrows. setResourceIds and setItemLayout must be called before onCreate, which builds the
 * adapter from them and reads resourceIds.length. On each page selection the bullets and arrows
 * are updated first, and then the optional Listener receives the position. onViewCreated sets the
 * same state for page 0.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.adapter.ResourceAdapter;
import com.garnelor.breakdownservice.util.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class BasePagerFragment extends BaseURIFragment {
    private LinearLayout circlesLayout;
    private int itemLayout;
    private View leftArrow;
    private ResourceAdapter mResourcePagerAdapter;
    /**
     * The bullet count, taken from resourceIds in onCreate. The arrows read the adapter's count
     * instead.
     */
    private int mResourcePagerCount = 0;
    private Listener mResourcePagerListener;
    private ViewPager mViewPager;
    private Integer[] resourceIds;
    private View rightArrow;

    /**
     * Adds one grey bullet per page after any children circlesLayout already has, while
     * updateIndicators indexes them from 0. The side padding is 3.3 dp truncated to pixels, so a
     * density of 2.0 gives 6 px.
     */
    private void addIndicatorBullets() {
        int sidesPadding = (int) (getResources().getDisplayMetrics().density * 3.3d);
        for (int i = 0; i < this.mResourcePagerCount; i++) {
            ImageView img = new ImageView(this.activity);
            ImageUtils.setImageResource(img, R.drawable.ic_bullet_grey);
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imgParams.gravity = Gravity.CENTER_VERTICAL;
            img.setLayoutParams(imgParams);
            img.setAdjustViewBounds(true);
            img.setPadding(sidesPadding, 0, sidesPadding, 0);
            this.circlesLayout.addView(img);
        }
    }

    /**
     * The target for the arrow clicks. The arrows are hidden at the ends, so the offset does not
     * normally leave the page range.
     */
    private int getOffsetPosition(int offset) {
        return this.mViewPager.getCurrentItem() + offset;
    }

    private void updateIndicators(int pos) {
        // Positions at or beyond the bullet count are ignored. Otherwise the selected bullet turns
        // red and all others grey.
        if (pos < this.mResourcePagerCount) {
            for (int i = 0; i < this.mResourcePagerCount; i++) {
                ImageUtils.setImageResource((ImageView) this.circlesLayout.getChildAt(i), i == pos ? R.drawable.ic_bullet_red : R.drawable.ic_bullet_grey);
            }
        }
    }

    private void updateArrows(int pos) {
        // Any position outside the middle pages goes to one of two branches. With a single page,
        // position 0 is both first and last and takes the pos == 0 branch, with no right arrow.
        if (pos <= 0 || pos >= this.mResourcePagerAdapter.getCount() - 1) {
            if (pos == 0) {
                this.leftArrow.setVisibility(View.INVISIBLE);
                this.rightArrow.setVisibility(this.mResourcePagerAdapter.getCount() > 1 ? View.VISIBLE : View.INVISIBLE);
                return;
            }
            // The last page, such as position 2 of 3, shows only the left arrow.
            this.leftArrow.setVisibility(View.VISIBLE);
            this.rightArrow.setVisibility(View.INVISIBLE);
            return;
        }
        // Middle pages, such as position 1 of 3, show both arrows.
        this.leftArrow.setVisibility(View.VISIBLE);
        this.rightArrow.setVisibility(View.VISIBLE);
    }

    public void setResourceIds(Integer[] resourceIds) {
        this.resourceIds = resourceIds;
    }

    public void setItemLayout(int layout) {
        this.itemLayout = layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter gets its own mutable copy of the id list.
        this.mResourcePagerAdapter = new ResourceAdapter(this.activity, new ArrayList<>(Arrays.asList(this.resourceIds)), this.itemLayout);
        this.mResourcePagerCount = this.resourceIds.length;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.circlesLayout = (LinearLayout) view.findViewById(R.id.circles);
        this.mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        this.mViewPager.setAdapter(this.mResourcePagerAdapter);
        this.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Indicators and arrows are refreshed before the external listener runs, so the
                // listener sees the updated UI.
                BasePagerFragment.this.updateIndicators(position);
                BasePagerFragment.this.updateArrows(position);
                if (BasePagerFragment.this.mResourcePagerListener != null) {
                    BasePagerFragment.this.mResourcePagerListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        this.leftArrow = view.findViewById(R.id.imageViewLeftArrow);
        this.leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasePagerFragment.this.mViewPager.setCurrentItem(BasePagerFragment.this.getOffsetPosition(-1), true);
            }
        });
        this.rightArrow = view.findViewById(R.id.imageViewRightArrow);
        this.rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasePagerFragment.this.mViewPager.setCurrentItem(BasePagerFragment.this.getOffsetPosition(1), true);
            }
        });
        addIndicatorBullets();
        // Sets the starting state for page 0 to match the pager's initial item.
        updateIndicators(0);
        updateArrows(0);
    }

    /**
     * Receives each selected position after the built-in indicator and arrow updates.
     */
    public interface Listener {
        void onPageSelected(int position);
    }

    /**
     * Checked on every selection, so it can be set or cleared at any time.
     */
    public void setListener(Listener listener) {
        this.mResourcePagerListener = listener;
    }
}
