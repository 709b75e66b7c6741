/*
 * Slideshow entry with description, image, click action ID and link that can be passed through an
 * Android Parcel. writeToParcel and the Parcel constructor handle the four fields in the same
 * order, so any change must be made to both.
 */
package com.garnelor.breakdownservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectSlideshowItem implements Parcelable {
    public String Description;
    public String Image;
    public int ClickActionId;
    public String LinkURL;

    public SelectSlideshowItem() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Description);
        dest.writeString(Image);
        dest.writeInt(ClickActionId);
        dest.writeString(LinkURL);
    }

    /**
     * Leaves ClickActionId at 0 and LinkURL null.
     */
    public SelectSlideshowItem(String description, String image) {
        Description = description;
        Image = image;
    }

    public SelectSlideshowItem(String description, String image, int clickActionId, String linkURL) {
        Description = description;
        Image = image;
        ClickActionId = clickActionId;
        LinkURL = linkURL;
    }

    protected SelectSlideshowItem(Parcel in) {
        Description = in.readString();
        Image = in.readString();
        ClickActionId = in.readInt();
        LinkURL = in.readString();
    }

    /**
     * Parcelable requires this CREATOR to rebuild items and to allocate typed arrays of them.
     */
    public static final Creator<SelectSlideshowItem> CREATOR = new Creator<SelectSlideshowItem>() {
        @Override
        public SelectSlideshowItem createFromParcel(Parcel in) {
            return new SelectSlideshowItem(in);
        }

        @Override
        public SelectSlideshowItem[] newArray(int size) {
            return new SelectSlideshowItem[size];
        }
    };
}
