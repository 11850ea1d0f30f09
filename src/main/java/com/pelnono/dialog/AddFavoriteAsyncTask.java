/*
 * Registers one TV guide entry as a favourite. A progress dialog is shown first, and the HTTP call
 * runs on a background thread. A custom alert then reports success or failure before the progress
 * dialog is closed. DialogUtil starts this task from the positive button of the add-favourite
 * confirmation.
 */
package com.pelnono.dialog;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelnono.entity.AddTvPrgActionResult;
import com.pelnono.entity.GetTvGuideActionResult;
import com.pelnono.http.HttpApiUtils;

import java.util.LinkedList;
import java.util.List;

import jp.co.syrodex.secondscreen.util.LogUtil;

/**
 * お気に入り登録を行い、結果をダイアログで表示するAsyncTask
 *
 */
class AddFavoriteAsyncTask extends AsyncTask<String, String, Boolean> {

	List<AddTvPrgActionResult> resData;
	String[] messages;
	Activity act;
	GetTvGuideActionResult data;

	AddFavoriteAsyncTask(Activity act, GetTvGuideActionResult data) {
		this.act = act;
		this.data = data;
	}

    @Override
    protected void onPreExecute() {
        DialogUtil.showProgressDialog(act, "お気に入り登録中...");
    }

    @Override
    protected Boolean doInBackground(String... args) {
    	// パラメータを生成
    	// リクエストを送信。返り値を取得
    	resData = new LinkedList<AddTvPrgActionResult>();
    	// The entry's site ID is what gets sent as the program ID.
    	String prgId = data.getSite_Id();

    	messages = HttpApiUtils.requestPostAddTvPrgAction(resData, prgId,"20141031","20141031","20141031","20141031" );
    	LogUtil.d(messages[1]);

    	Boolean flg = false;

    	// "S0030" is the only code treated as success; anything else makes onPostExecute show the
    	// failure message.
    	if(messages[0].equals("S0030")){
    		flg = true;
    	}else{
    		flg = false;
    		resData = null;
    	}

    	// 結果を返す
        return flg;
    }
    @Override
    protected void onPostExecute(final Boolean result) {
    	 super.onPostExecute(result);
         if (result) {
             DialogUtil.showCustomAlertDialog(act, "お気に入り登録しました",null);
         }else{
         	DialogUtil.showCustomAlertDialog(act, "お気に入り登録失敗しました",null);
         }
         // The progress dialog is closed on both paths, after the result dialog has been
         // requested.
         DialogUtil.closeProgressDialog();

    }
}
