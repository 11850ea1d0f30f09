package jp.co.syrodex.secondscreen.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.syrodex.secondscreen.util.DateFormatUtil;
import jp.co.syrodex.secondscreen.util.MapUtil;

/**
 * One timeline entry; meta_type tells its kind: "meta" (a programme meta: id, word_name,
 * view_category_id, start_time "yyyyMMddHHmmss", ...), "ann" or "geinou" (a news article) or
 * "tvapost" (a POST article); articles carry article_no, category_id, title, update_time
 * "yyyyMMddHHmmss".
 */
public class TVMeta implements Parcelable {

    private final Map<String, Object> values;

    public TVMeta(Map<String, Object> values) {
        this.values = values;
    }

    public String getValue(String key) {
        return MapUtil.getStringValue(values, key);
    }

    public boolean isMeta() {
        return "meta".equals(getValue("meta_type"));
    }

    public boolean isAnn() {
        return "ann".equals(getValue("meta_type"));
    }

    public boolean isGeinou() {
        return "geinou".equals(getValue("meta_type"));
    }

    public boolean isTvaPost() {
        return "tvapost".equals(getValue("meta_type"));
    }

    public Date getParagraphStartTime() {
        return DateFormatUtil.parse("yyyyMMddHHmmss", getValue("start_time"));
    }

    /** Metas sort by their start time, articles by update time; an entry without either sorts last. */
    public Date getTimeForSort() {
        Date date = DateFormatUtil.parse("yyyyMMddHHmmss", getValue(isMeta() ? "start_time" : "update_time"));
        return date != null ? date : new Date(0);
    }

    public static void prependTo(List<TVMeta> list, TVMeta tvMeta) {
        prependTo(list, Collections.singletonList(tvMeta));
    }

    /** Puts the entries at the head of the list in their order, leaving out ids the list already holds. */
    public static void prependTo(List<TVMeta> list, List<TVMeta> tvMetas) {
        Set<String> ids = new HashSet<>();
        for (TVMeta tvMeta : list) {
            ids.add(tvMeta.getValue("id"));
        }
        int index = 0;
        for (TVMeta tvMeta : tvMetas) {
            if (ids.add(tvMeta.getValue("id"))) {
                list.add(index++, tvMeta);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeMap(values);
    }

    public static final Parcelable.Creator<TVMeta> CREATOR = new Parcelable.Creator<TVMeta>() {
        @Override
        @SuppressWarnings("unchecked")
        public TVMeta createFromParcel(Parcel in) {
            return new TVMeta(in.readHashMap(TVMeta.class.getClassLoader()));
        }

        @Override
        public TVMeta[] newArray(int size) {
            return new TVMeta[size];
        }
    };
}
