/*
 * Holds a timeline category's key and name in two public, mutable fields and carries them across a
 * parcel as two strings.
 */
package jp.co.syrodex.secondscreen.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A timeline category (key, name), parcelled as TimelineFragment.MetaCategory is.
 */
public class MetaCategory implements Parcelable {

    public String key;

    public String name;

    public MetaCategory(String key, String name) {
        this.key = key;
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MetaCategory> CREATOR = new Parcelable.Creator<MetaCategory>() {
        @Override
        public MetaCategory createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString fills key and the
            // second fills name, the order in which writeToParcel writes them.
            return new MetaCategory(in.readString(), in.readString());
        }

        @Override
        public MetaCategory[] newArray(int size) {
            return new MetaCategory[size];
        }
    };
}
