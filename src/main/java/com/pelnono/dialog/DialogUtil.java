/*
 * Opens the app's dialogs from any Activity. Alert and confirmation dialogs are started as
 * CustomDialog activities: each method packs a CustomDialogInfo into the intent under BUNDLE_KEY.
 * Confirmation methods also store the positive-button callback in the static field on
 * CustomDialogInfo before startActivity, because it cannot go in the intent. A single static
 * ProgressDialog is shared by showProgressDialog and closeProgressDialog, which are called in
 * pairs around requests such as AddFavoriteAsyncTask.
 */
package com.pelnono.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelnono.entity.GetTvGuideActionResult;

/**
 * ダイアログ表示を行うメソッドを実装したクラス
 *
 */
public class DialogUtil {

    // ============================================================
    // public static
    // ============================================================

    /**
     * システムの標準アラートダイアログを表示する
     *
     * @param activity
     *            表示元のActivity
     * @param message
     *            アラートダイアログのメッセージ
     */
    public static void showNotCustomAlertDialog(Activity activity,
            String message) {
        AlertDialog.Builder d = new AlertDialog.Builder(activity);
        d.setMessage(message);
        d.setCancelable(true);
        // With a null listener, the close button only dismisses the dialog.
        d.setPositiveButton("close", null);
        d.setTitle("title");
        AlertDialog ad = d.create();
        ad.show();
    }

    /**
     * A null posiText makes CustomDialog show only its close button, and no listener is assigned
     * here.
     */
    public static void showCustomAlertDialog(Activity activity,String msg, String posiText){

        Intent intent = new Intent(activity,CustomDialog.class);
        Bundle bundle = new Bundle();
        CustomDialogInfo cuttomDialogInfo = new CustomDialogInfo();
        cuttomDialogInfo.setMsg(msg);
        cuttomDialogInfo.setPosiText(posiText);
        bundle.putParcelable(CustomDialogInfo.BUNDLE_KEY, cuttomDialogInfo);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }


    /**
     * デザインされたアラートダイアログを表示する
     *
     * @param activity
     *            表示元のActivity
     * @param msg
     *            ダイアログのメッセージ
     * @param posiTxt
     *            positiveボタンのテキスト
     * @param negaTxt
     *            negativeボタンのテキスト
     */

    public static void showCustomConfirmDialog(Activity activity, String msg, String posiTxt,String negaTxt,CustomDialogInfo.OnPositiveButtonClickListener onPositiveButtonClickListener){
        Intent intent = new Intent(activity,CustomDialog.class);
        Bundle bundle = new Bundle();
        CustomDialogInfo cuttomDialogInfo = new CustomDialogInfo();
        cuttomDialogInfo.setMsg(msg);
        cuttomDialogInfo.setPosiText(posiTxt);
        cuttomDialogInfo.setNegaText(negaTxt);

        // The listener is assigned before startActivity, so it is in place by the first possible
        // tap. It replaces any listener left by a dialog that is still open.
        CustomDialogInfo.mOnPositiveButtonClickListener = onPositiveButtonClickListener;

        bundle.putParcelable(CustomDialogInfo.BUNDLE_KEY, cuttomDialogInfo);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }


    /**
     * Being static, there is at most one progress dialog at a time, and its dismiss listener
     * resets this field to null.
     */
    private static ProgressDialog sProgressDialog;

    /**
     * ProgressBarを表示する.<br>
     * 表示中に複数回呼び出された場合は、1度しか反映されない
     *
     * @param activity
     *            表示元のActivity
     * @param message
     *            プログレスダイアログのメッセージ
     */
    public static void showProgressDialog(Activity activity, String message) {
        // A null activity is ignored, and a call while a dialog already exists changes nothing,
        // not even the message. For example, showing "A" and then "B" keeps "A" visible until
        // closeProgressDialog runs.
        if(activity == null){
            return;
        }else if (sProgressDialog == null) {
            sProgressDialog = new ProgressDialog(activity);
            sProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            sProgressDialog.setMessage(message);
            // Because the dialog is not cancelable, the back key does not remove it;
            // closeProgressDialog does.
            sProgressDialog.setCancelable(false);
            sProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Clearing the field on dismiss lets the next showProgressDialog call create a
                    // fresh dialog.
                    sProgressDialog = null;
                }
            });
            sProgressDialog.show();
        }
    }

    /**
     * ProgressDialogを閉じる
     */
    public static void closeProgressDialog() {
        // Nothing happens when no dialog exists or it is not showing.
        if (sProgressDialog != null && sProgressDialog.isShowing()) {
            sProgressDialog.dismiss();
        }
    }

    public static void showDelFavoriteConfirmDialog(Activity activity, final GetTvGuideActionResult data){
        Intent intent = new Intent(activity,CustomDialog.class);
        Bundle bundle = new Bundle();
        CustomDialogInfo cuttomDialogInfo = new CustomDialogInfo();
        // The program name is embedded in the prompt between corner brackets.
        cuttomDialogInfo.setMsg("「"+data.getProgram_Name()+"」のお気に入り登録を解除しますか？");
        cuttomDialogInfo.setPosiText("はい");
        cuttomDialogInfo.setNegaText("いいえ");

        CustomDialogInfo.mOnPositiveButtonClickListener = new CustomDialogInfo.OnPositiveButtonClickListener() {

            @Override
            public void onPositiveButtonClick(View view) {
            	}

        };

        bundle.putParcelable(CustomDialogInfo.BUNDLE_KEY, cuttomDialogInfo);
        intent.putExtras(bundle);
        activity.startActivity(intent);
	}

    public static void showAddFavoriteConfirmDialog(final Activity act, final GetTvGuideActionResult data){
        Intent intent = new Intent(act,CustomDialog.class);
        Bundle bundle = new Bundle();
        CustomDialogInfo cuttomDialogInfo = new CustomDialogInfo();
        cuttomDialogInfo.setMsg("「"+data.getProgram_Name()+"」をお気に入り登録しますか？");
        cuttomDialogInfo.setPosiText("はい");
        cuttomDialogInfo.setNegaText("いいえ");

        CustomDialogInfo.mOnPositiveButtonClickListener = new CustomDialogInfo.OnPositiveButtonClickListener() {

            @Override
            public void onPositiveButtonClick(View view) {
                // The confirming activity and the entry are captured as finals, so the task
                // reports its result on the same Activity that opened the confirmation.
                new AddFavoriteAsyncTask(act, data).execute("");
            	}

        };

        bundle.putParcelable(CustomDialogInfo.BUNDLE_KEY, cuttomDialogInfo);
        intent.putExtras(bundle);
        act.startActivity(intent);
	}

}
