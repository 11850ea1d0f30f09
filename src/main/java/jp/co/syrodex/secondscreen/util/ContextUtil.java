/*
 * Exposes the application singleton as a Context for helpers that run outside an activity or view.
 */
package jp.co.syrodex.secondscreen.util;

import android.content.Context;

import jp.co.syrodex.secondscreen.SecondScreenApplication_;

public class ContextUtil {
	/**
	 * Get ApplicationContext
	 * @return Context
	 */
	public static Context getApplicationContext() {
		return SecondScreenApplication_.getInstance();
	}
}
