package jp.co.syrodex.secondscreen;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelnono.util.SharedpreferencesManager;

import org.androidannotations.annotations.EApplication;

/**
 * The application: sets up the preferences store and the image loader, and keeps whether an app
 * activity is in the foreground (push receivers show a dialog then, a notification otherwise).
 */
@EApplication
public class SecondScreenApplication extends Application {

    private static boolean sActivityVisible;

    /** Set when the daily audio-catch prompt was answered yes; TopFragment then opens audio catch. */
    public static boolean isNeedShowAudioCatch;

    public static boolean isActivityVisible() {
        return sActivityVisible;
    }

    public static void activityResumed() {
        sActivityVisible = true;
    }

    public static void activityPaused() {
        sActivityVisible = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedpreferencesManager.getIncetance().init(this);
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build());
    }
}
