package jp.co.syrodex.secondscreen.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Broadcasts stay inside this process and always go through the application context.
 */
public class LocalBroadcastUtil {

	/**
	 * Send Local Broadcast
	 * @param action action
	 */
	public static void send(String action) {
		send(action, null);
	}

	/**
	 * Send Local Broadcast
	 * @param action action
	 * @param bundle bundle
	 */
	public static void send(String action, Bundle bundle) {
		Intent intent = new Intent(action);
		// A null bundle sends the bare action with no extras.
		if (bundle != null) {
			intent.putExtras(bundle);
		}

		LocalBroadcastManager.getInstance(ContextUtil.getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * Register Local Broadcast
	 * @param receiver receiver
	 * @param action action
	 * @return BroadcastReceiver
	 */
	public static BroadcastReceiver register(BroadcastReceiver receiver, String action) {
		IntentFilter intentFilter = new IntentFilter(action);

		LocalBroadcastManager.getInstance(ContextUtil.getApplicationContext()).registerReceiver(receiver, intentFilter);

		// The same receiver is returned so callers can keep it for unregister(). It matches only
		// this one action.
		return receiver;
	}

	/**
	 * Unregister Local Broadcast
	 * @param receiver receiver
	 */
	public static void unregister(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(ContextUtil.getApplicationContext()).unregisterReceiver(receiver);
	}
}
