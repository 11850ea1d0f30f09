package com.pelnono.util;

import android.content.Context;

/**
 * Called once by com.pelnono.SecondScreenApplication at start-up. Nothing in the app reads or
 * writes a cache database, so there is nothing to open here.
 */
public class CacheDb {

    public static void init(Context context) {
    }
}
