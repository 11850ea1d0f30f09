package jp.co.syrodex.secondscreen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.tv.DateTimeManager;
import jp.co.syrodex.secondscreen.util.DateFormatUtil;
import jp.co.syrodex.secondscreen.util.MapUtil;

/**
 * One programme of the top page or the TV guide (the fields of GetTopPageActionResult and
 * GetTvGuideActionResult). It airs from onair_date + onair_start_time through the last minute
 * onair_end_date + onair_end_time, to its last millisecond; offsets are seconds from 04:00 of its
 * TV day.
 */
public class TVProgram implements Parcelable {

    private final Map<String, Object> values;

    /** Set once the backend has answered that the programme's interlocking has started. */
    private boolean interlockingSettled;

    public TVProgram(Map<String, Object> values) {
        this.values = values;
    }

    public String getValue(String key) {
        return MapUtil.getStringValue(values, key);
    }

    public Date getOnAirStartDateTime() {
        return DateFormatUtil.parse("yyyyMMddHHmm", getValue("onair_date") + getValue("onair_start_time"));
    }

    public Date getOnAirEndDateTime() {
        Date end = DateFormatUtil.parse("yyyyMMddHHmm", getValue("onair_end_date") + getValue("onair_end_time"));
        if (end == null) {
            return null;
        }
        // 秒とミリ秒を指定の分の最後にする
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(end);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /** 04:00 of the TV day the programme starts in. */
    public Date getOnAirDate() {
        return DateTimeManager.getTvDate(getOnAirStartDateTime());
    }

    public String getOnAirDateKey() {
        return DateTimeManager.getDateKey(getOnAirDate());
    }

    public long getStartOffset() {
        return (getOnAirStartDateTime().getTime() - getOnAirDate().getTime()) / 1000;
    }

    /** Seconds on air, to the end of the last minute: 12:00 to 12:29 gives 1800. */
    public long getDuration() {
        return (getOnAirEndDateTime().getTime() + 1 - getOnAirStartDateTime().getTime()) / 1000;
    }

    public long getEndOffset() {
        return getStartOffset() + getDuration();
    }

    public boolean isNowOnAir() {
        Date now = DateTimeManager.getCurrentDateTime();
        return DateTimeManager.isBetween(getOnAirStartDateTime(), getOnAirEndDateTime(), now != null ? now : new Date());
    }

    /** The programme is an interlocking target (interlocking_flag 1). */
    public boolean isGoingToInterlocking() {
        return "1".equals(getValue("interlocking_flag"));
    }

    public boolean isInterlockingSettled() {
        return interlockingSettled;
    }

    public boolean isNowInterlocking() {
        return interlockingSettled && isNowOnAir();
    }

    public void resetInterlocking() {
        interlockingSettled = false;
    }

    /** Asks the backend whether the programme's interlocking has started ({"isInterlocking": bool}). */
    public Task<Void> updateInterlocking() {
        return ApiManager.isInterlocking(getValue("event_id"), getValue("onair_date")).onSuccess(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                Map<String, Object> result = task.getResult();
                interlockingSettled = ApiManager.isSuccess(result)
                        && Boolean.TRUE.equals(((Map<?, ?>) ApiManager.getData(result)).get("isInterlocking"));
                return null;
            }
        });
    }

    public List<TVBanner> getTopBanners() {
        return getBanners("banner_up");
    }

    public List<TVBanner> getBottomBanners() {
        return getBanners("banner_down");
    }

    /** The value is one {img_url, link} object or a list of them. */
    private List<TVBanner> getBanners(String key) {
        Object value = values.get(key);
        List<TVBanner> banners = new ArrayList<>();
        if (value instanceof Map) {
            banners.add(new TVBanner((Map<?, ?>) value));
        } else if (value instanceof List) {
            for (Object banner : (List<?>) value) {
                banners.add(new TVBanner((Map<?, ?>) banner));
            }
        }
        return banners;
    }

    public TVAlarm getTvAlarm() {
        Map<String, String> alarm = new HashMap<>();
        alarm.put("event_id", getValue("event_id"));
        alarm.put("start_date_time", DateFormatUtil.format("yyyyMMddHHmm", getOnAirStartDateTime()));
        alarm.put("program_name", getValue("program_name"));
        alarm.put("url", getDetailUrl());
        return new TVAlarm(alarm);
    }

    public boolean hasDetailPage() {
        return !Strings.isNullOrEmpty(getDetailUrl());
    }

    public String getDetailUrl() {
        return getValue("site_url");
    }

    /** TVAlarmManager sets alarms only for programmes starting more than 5 minutes from now. */
    public boolean canSetAlarm() {
        return getOnAirStartDateTime().getTime() >= System.currentTimeMillis() + 300000L;
    }

    public boolean canBookmark() {
        return !Strings.isNullOrEmpty(getValue("site_id"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeMap(values);
    }

    @SuppressWarnings("unchecked")
    private TVProgram(Parcel in) {
        this(in.readHashMap(TVProgram.class.getClassLoader()));
    }

    public static final Parcelable.Creator<TVProgram> CREATOR = new Parcelable.Creator<TVProgram>() {
        @Override
        public TVProgram createFromParcel(Parcel in) {
            return new TVProgram(in);
        }

        @Override
        public TVProgram[] newArray(int size) {
            return new TVProgram[size];
        }
    };
}
