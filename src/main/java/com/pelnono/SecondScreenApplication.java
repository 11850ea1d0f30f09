/*
 * Prepares process-wide state at startup. It keeps the application context in a static field,
 * appends an app tag to the shared HTTP client's user agent, and initialises the cache database
 * and the preferences manager. It then stores a random UUID if none is saved yet.
 */
package com.pelnono;

import android.app.Application;
import android.content.Context;

import com.pelnono.http.HttpUtils;
import com.pelnono.util.CacheDb;
import com.pelnono.util.SharedpreferencesManager;

import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

import java.util.UUID;

public class SecondScreenApplication extends Application {

    public static final boolean DEBUG = true;

    private static Context sContext;

    public static final String USERAGENT_ANDROID  = " SecondScreen Android";

    public static Context getStaticApplicationContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        // This is null until onCreate runs, so static callers of getStaticApplicationContext get a
        // context only after that.
        sContext = getApplicationContext();
        HttpParams params = HttpUtils.mHttpClient.getParams();  
        String ua = (String) params.getParameter(CoreProtocolPNames.USER_AGENT);  
        // The leading space keeps the tag apart: for example, "Agent/1.0" becomes "Agent/1.0
        // SecondScreen Android".
        ua += USERAGENT_ANDROID;  
        HttpUtils.mHttpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, ua);
        
        CacheDb.init(sContext);
        
        SharedpreferencesManager spm = SharedpreferencesManager.getIncetance();
        spm.init(sContext);

        // A new UUID is generated only when the stored value is null or empty, so the same UUID is
        // kept across later launches.
        if (spm.getUuid() == null || spm.getUuid().isEmpty()) {
			String uuid = UUID.randomUUID().toString();
			spm.setUuid(uuid);
		}
    }
    
    public static String getUuid(){
    	SharedpreferencesManager spm = SharedpreferencesManager.getIncetance();
    	return spm.getUuid();
    }

}
