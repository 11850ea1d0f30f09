/*
 * Keeps a banner's image and link URLs, read from a reply map's img_url and link fields. Equality
 * and the hash compare the two strings by value, nulls included. Parcelling writes both strings
 * and reads them back in the same order through the private constructor.
 */
package jp.co.syrodex.secondscreen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

import java.util.Map;

import jp.co.syrodex.secondscreen.util.MapUtil;

/**
 * A programme's banner ({img_url, link} as in GetTopPageActionResult's banner_up/banner_down).
 * Equal banners make equal lists, so TopFragment keeps a pager whose banners did not change.
 */
public class TVBanner implements Parcelable {

    private final String imageUrl;
    private final String linkUrl;

    public TVBanner(Map<?, ?> map) {
        this(MapUtil.getStringValue(map, "img_url"), MapUtil.getStringValue(map, "link"));
    }

    private TVBanner(String imageUrl, String linkUrl) {
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equal treats two nulls as equal, so two banners that both lack a link still
        // match; hashCode combines the same two fields, which keeps hash-based lookups consistent
        // with equals.
        return o instanceof TVBanner && Objects.equal(imageUrl, ((TVBanner) o).imageUrl)
                && Objects.equal(linkUrl, ((TVBanner) o).linkUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(imageUrl, linkUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(imageUrl);
        out.writeString(linkUrl);
    }

    public static final Parcelable.Creator<TVBanner> CREATOR = new Parcelable.Creator<TVBanner>() {
        @Override
        public TVBanner createFromParcel(Parcel in) {
            // The first readString is the image URL, matching the order of writeToParcel.
            return new TVBanner(in.readString(), in.readString());
        }

        @Override
        public TVBanner[] newArray(int size) {
            return new TVBanner[size];
        }
    };
}
