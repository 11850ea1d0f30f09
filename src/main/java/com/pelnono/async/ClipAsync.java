/*
 * Posts add or delete requests for one meta ID on AsyncTask background threads. The constructor
 * fixes the ID, and each call to addAsyncStart or delAsyncStart builds a fresh task, because an
 * AsyncTask instance can execute only once. Each task sends one request through HttpApiUtils, logs
 * the second returned string, and turns the first returned string into a success flag. No result
 * is handed back to the caller.
 */
package com.pelnono.async;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelnono.entity.AddMemberMetaActionResult;
import com.pelnono.entity.DelMemberMetaActionResult;
import com.pelnono.http.HttpApiUtils;

import java.util.LinkedList;
import java.util.List;

import jp.co.syrodex.secondscreen.util.LogUtil;

public class ClipAsync {
	Activity activity;
	String mMetaId;

	public ClipAsync(Activity activity, String metaId) {
		this.activity = activity;
		mMetaId = metaId;
	}
	public void addAsyncStart(){
		new ClipAddAsyncTask().execute("");
	}
	public void delAsyncStart(){
		new ClipDelAsyncTask().execute("");
	}
	
    class ClipDelAsyncTask extends AsyncTask<String, String, Boolean> {

    	List<DelMemberMetaActionResult> resData;
    	String[] messages;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... args) {
        	// リクエストを送信。返り値を取得
        	resData = new LinkedList<DelMemberMetaActionResult>();
        	// The returned array must hold at least two elements: index 0 is the result code
        	// compared below, and index 1 is the text that gets logged.
        	messages = HttpApiUtils.requestPostDelMemberMetaAction(resData, mMetaId);
        	LogUtil.d(messages[1]);

        	Boolean flg = false;

	    	// Deletion counts as successful only when the code is exactly "S0180"; any other code
	    	// yields false.
	    	if(messages[0].equals("S0180")){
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
            result.booleanValue();
        }
    }

    class ClipAddAsyncTask extends AsyncTask<String, String, Boolean> {

    	List<AddMemberMetaActionResult> resData;
    	String[] messages;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... args) {
        	// リクエストを送信。返り値を取得
        	resData = new LinkedList<AddMemberMetaActionResult>();
        	messages = HttpApiUtils.requestPostAddMemberMetaAction(resData, mMetaId);
        	LogUtil.d(messages[1]);

        	Boolean flg = false;

	    	// Adding counts as successful only on "S0170", which differs from the delete code.
	    	if(messages[0].equals("S0170")){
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
            result.booleanValue();
        }
    }
}
