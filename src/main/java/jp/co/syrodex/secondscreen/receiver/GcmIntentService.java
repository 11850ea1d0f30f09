/*
 * Handles push intents on the IntentService worker thread, sorts them by GCM message type and
 * alerts the user only for ordinary messages. Send errors and deleted-message notices are just
 * logged. An ordinary message first wakes the screen, then goes to setNotification, which picks a
 * title from the payload and shows either a dialog activity or a system notification. The intent
 * is returned to GcmBroadcastReceiver at the end of every call.
 */
package jp.co.syrodex.secondscreen.receiver;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.SecondScreenApplication;
import jp.co.syrodex.secondscreen.ui.activity.CallDialogActivity_;
import jp.co.syrodex.secondscreen.ui.activity.MainActivity_;

public class GcmIntentService extends IntentService {
	private static final String TAG = "GcmIntentService";

	public GcmIntentService() {
		// A public no-argument constructor is what the system uses to create the service; the
		// class name becomes the worker thread's name.
		super(GcmIntentService.class.getName());
	}

	public GcmIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// With empty extras no type is examined and nothing is shown, but the wakeful intent is
		// still completed below.
		if (!extras.isEmpty()) {

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// エラー
				Log.d(TAG, "messageType: " + messageType + "," + "send error:"
						+ extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				// メッセージ削除
				Log.d(TAG, "messageType: " + messageType + ","+ "message deleted:"
						+ extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// ログ
				Log.d(TAG, "messageType: " + messageType + ","+ "received message:"
						+ extras.toString());
				// スリープオフ
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and
				// ON_AFTER_RELEASE keeps it lit for the user-activity timeout after release.
				PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
						PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE, TAG);

				// Acquire is followed at once by release, so the effect left is the wake-up itself
				// plus the screen timeout granted by ON_AFTER_RELEASE.
				wakeLock.acquire(); // offにするまで、スリープ解除

				// スリープオン
				wakeLock.release();

				setNotification(this, extras);
			}
		}
		// Reached on every path, including empty extras and the log-only types, so the receiver
		// that started this service gets its intent back each time.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * ノーティフィケーションを表示
	 */
	private void setNotification(Context context, Bundle bundle) {
		Log.d(TAG, bundle.toString());

		String title;
		String message = bundle.getString("3");

		// A value of "2" under key "7" selects the disaster-information title; anything else,
		// including a missing key, gives the programme-update title.
		if ("2".equals(bundle.getString("7"))) {
			title = "防災情報";
		} else {
			title = "番組更新情報";
		}

		if (SecondScreenApplication.isActivityVisible()) {
			// activity が前面起動中
			Intent intent = new Intent(context, CallDialogActivity_.class);
			intent.putExtra("title", title);
			intent.putExtra("message", message);
			// NEW_TASK is required because an IntentService is not an activity context; CLEAR_TOP
			// drops activities above an existing dialog instance.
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
			// Reusing one fixed id makes each new push replace the previous notification.
			notificationManager.notify(R.string.notification_id_push,notification);
		}
	}
}
