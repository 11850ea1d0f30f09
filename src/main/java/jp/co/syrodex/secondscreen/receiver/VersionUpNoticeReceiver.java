/*
 * Shows an update prompt over the activity passed to the constructor when its broadcast arrives. A
 * flag shared through ContextManager stops a second dialog from opening while one is up, and the
 * only button clears the flag and opens the app's Google Play page.
 */
package jp.co.syrodex.secondscreen.receiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import jp.co.syrodex.secondscreen.manager.core.ContextManager;

public class VersionUpNoticeReceiver extends BroadcastReceiver {
	Activity mActivity;
	public VersionUpNoticeReceiver(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// The flag is set before the dialog is built, so a broadcast arriving while the dialog is
		// open does nothing.
		if(!ContextManager.isUpdateDialogShown()) {
			ContextManager.setUpdateDialogShown(true);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Dialog));
			alertDialogBuilder.setTitle("テレ朝アプリ")
					.setMessage("新しいバージョンがあります。Google Playで、アップデートを行なってください。")
					.setPositiveButton("更新する", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						// This is the only place the flag is cleared; the dialog is not
						// cancellable, so pressing this button is the one way out.
						ContextManager.setUpdateDialogShown(false);
						// アップデート画面へ遷移する
						Uri uri = Uri.parse("market://details?id=jp.co.syrodex.secondscreen");
						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						mActivity.startActivity(intent);
					}
				})
				.setCancelable(false);
// 作成
			AlertDialog alertDialog = alertDialogBuilder.create();
// 表示
			alertDialog.show();
		}
	}
}
