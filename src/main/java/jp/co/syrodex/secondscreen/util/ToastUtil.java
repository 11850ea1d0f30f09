package jp.co.syrodex.secondscreen.util;

import android.widget.Toast;

import jp.co.syrodex.secondscreen.SecondScreenApplication_;

public class ToastUtil {

	/**
	 * Show Short Toast
	 * @param msg msg
	 * @return Toast
	 */
	public static Toast showShortToast(String msg) {
		// Uses the application context. Toast.makeText needs a thread with a Looper, and the toast
		// is returned so callers can cancel it.
		Toast toast = Toast.makeText(SecondScreenApplication_.getInstance(), msg, Toast.LENGTH_SHORT);
		toast.show();
		return toast;
	}

	/**
	 * Show Long Toast
	 * @param msg msg
	 * @return Toast
	 */
	public static Toast showLongToast(String msg) {
		Toast toast = Toast.makeText(SecondScreenApplication_.getInstance(), msg, Toast.LENGTH_LONG);
		toast.show();
		return toast;
	}
}
