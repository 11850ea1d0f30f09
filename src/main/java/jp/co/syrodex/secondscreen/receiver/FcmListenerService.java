/*
 * Turns each incoming Firebase data message into an alert for the user. onMessageReceived logs the
 * sender and payload, then setNotification reads the text and a type flag from the payload map.
 * When SecondScreenApplication reports an activity in front, the alert is a dialog activity
 * started at once; otherwise it is a system notification that opens MainActivity_ when tapped.
 */
package jp.co.syrodex.secondscreen.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.SecondScreenApplication;
import jp.co.syrodex.secondscreen.ui.activity.CallDialogActivity_;
import jp.co.syrodex.secondscreen.ui.activity.MainActivity_;
import jp.co.syrodex.secondscreen.util.LogUtil;

public class FcmListenerService extends FirebaseMessagingService {

	/**
	 * メッセージを受信した際によばれる
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String from = remoteMessage.getFrom();
		Map data = remoteMessage.getData();

		LogUtil.d("from:" + from);
		LogUtil.d("data:" + data.toString());

		setNotification(this, data);
	}

	/**
	 * ノーティフィケーションを表示
	 */
	private void setNotification(Context context, Map data) {
		Log.d("FcmListenerService", data.toString());

		String title;
		// The body comes from payload key "3"; Map.get gives null when that key is absent, and the
		// null is passed on as the dialog message and notification text.
		String message = (String) data.get("3");

		// Only the string "2" under key "7" picks the disaster-information title; any other value,
		// or a missing key, gives the programme-update title.
		if ("2".equals(data.get("7"))) {
			title = "防災情報";
		} else {
			title = "番組更新情報";
		}

		if (SecondScreenApplication.isActivityVisible()) {
			// activity が前面起動中
			Intent intent = new Intent(context, CallDialogActivity_.class);
			intent.putExtra("title", title);
			intent.putExtra("message", message);
			// NEW_TASK is required because the start comes from a service context rather than an
			// activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} else {
			PendingIntent contentIntent = PendingIntent.getActivity(context , 0, new Intent(context, MainActivity_.class), 0);

			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notification);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification.Builder(context)
					.setLargeIcon(icon)
					.setSmallIcon(R.drawable.icon_notification)
					.setWhen(System.currentTimeMillis())
					.setTicker(message)
					.setContentTitle(title)
					.setContentText(message)
					.setDefaults(Notification.DEFAULT_ALL)
					.setAutoCancel(true)
					.setContentIntent(contentIntent)
					.build();
			// One fixed id for every push means a newer notification replaces the earlier one
			// instead of stacking.
			notificationManager.notify(R.string.notification_id_push,notification);
		}
	}
}
