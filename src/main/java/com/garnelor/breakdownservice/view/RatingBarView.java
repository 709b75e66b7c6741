/*
 * Builds a horizontal row of starCount tappable star images from XML attributes and keeps them in
 * step with an integer rating. Tapping a star sets rating to that star's position plus one and
 * repaints through setStar. It then notifies the OnRatingListener if one is set. setClickable only
 * switches this tap handling on or off, while setStar can repaint the row from outside without
 * touching rating.
 */
package com.garnelor.breakdownservice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garnelor.breakdownservice.R;

public class RatingBarView extends LinearLayout {
    /**
     * Stars before the rating show ratedStar and the rest show unratedStar. Either may be null
     * when its attribute is missing, which leaves those stars with no image.
     */
    private Drawable unratedStar, ratedStar;
    /**
     * Used as both width and height of each star, rounded to whole pixels in createStarView.
     */
    private float starSize;
    /**
     * rating is 0 until the first tap and then lies in 1..starCount. starPadding is applied as
     * right padding on every star.
     */
    private int starPadding, rating, starCount;
    /**
     * Separate from the View's own clickable state; only the star tap handler reads it.
     */
    private boolean clickable = true;
    private OnRatingListener listener;

    public interface OnRatingListener {
        void onRatingChanged(int rating);
    }

    public RatingBarView(Context c, AttributeSet attr) {
        super(c, attr);

        setOrientation(HORIZONTAL);

        // Defaults: size 20, 5 stars, padding 13.
        TypedArray ta = c.obtainStyledAttributes(attr, R.styleable.RatingBarView);
        starSize = ta.getDimension(R.styleable.RatingBarView_starSize, 20f);
        starCount = ta.getInteger(R.styleable.RatingBarView_starCount, 5);
        unratedStar = ta.getDrawable(R.styleable.RatingBarView_starDrawable);
        ratedStar = ta.getDrawable(R.styleable.RatingBarView_starEmptyDrawable);
        starPadding = ta.getInt(R.styleable.RatingBarView_starSpacing, 13);
        ta.recycle();

        // Stars are added in order, so child index i is star i, and indexOfChild in the tap
        // handler turns a tapped view back into its position.
        for (int i = 0; i < starCount; i++) {
            ImageView v = createStarView(c, attr, i);
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (clickable) {
                        // Tapping the third star (index 2) gives rating 3, and setStar(3) then
                        // fills children 0 to 2.
                        rating = indexOfChild(v) + 1;
                        setStar(rating);
                        if (listener != null)
                            listener.onRatingChanged(rating);
                    }
                }
            });
            addView(v);
        }
    }

    private ImageView createStarView(Context c,
                                     AttributeSet attr, int i) {
        ImageView img = new ImageView(c);
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
                Math.round(starSize), Math.round(starSize));
        img.setLayoutParams(param);

        img.setPadding(0, 0, starPadding, 0);
        // Every star starts with unratedStar, the same state setStar(0) produces.
        img.setImageDrawable(unratedStar);
        return img;
    }

    /**
     * Does not call super, so only the star taps are switched; the layout's inherited clickable
     * state stays as it was.
     */
    @Override
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setOnRatingListener(OnRatingListener listener) {
        this.listener = listener;
    }

    /**
     * Clamps rate to 0..starCount. The first rate children get ratedStar and the rest get
     * unratedStar, e.g. rate 2 of 5 sets children 0-1 to ratedStar and 2-4 to unratedStar. The
     * rating field is not updated here; only taps update it.
     */
    public void setStar(int rate) {
        if (rate > starCount)
            rate = starCount;
        if (rate < 0)
            rate = 0;
        for (int i = 0; i < rate; i++) {
            ImageView im = (ImageView) getChildAt(i);
            im.setImageDrawable(ratedStar);
        }
        // Walks down from the last star to index rate, so when rate equals starCount this loop
        // does nothing and every star keeps ratedStar.
        for (int i = starCount - 1; i >= rate; i--) {
            ImageView im = (ImageView) getChildAt(i);
            im.setImageDrawable(unratedStar);
        }
    }
}
