/*
 * Fetches the member's meta ID list in a background AsyncTask and then signals a CountDownLatch
 * supplied by the caller. The latch lets other code wait for this request together with others;
 * for example, a latch created with count 2 opens once this task and one other have each counted
 * down.
 */
package com.pelnono.async;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelnono.entity.GetMemberMetaIdActionResult;
import com.pelnono.http.HttpApiUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.syrodex.secondscreen.util.LogUtil;

public class MetaIdListAsync {
	CountDownLatch signal;
	Activity activity;

	public MetaIdListAsync(Activity activity, CountDownLatch signal) {
		this.activity = activity;
		this.signal = signal;
	}
	public void asyncStart(){
		new MetaIdListAsyncTask().execute("");
	}
    class MetaIdListAsyncTask extends AsyncTask<String, String, Boolean> {

    	List<GetMemberMetaIdActionResult> resData;
    	String[] messages;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(String... args) {
        	// リクエストを送信。返り値を取得
        	resData = new LinkedList<GetMemberMetaIdActionResult>();

        	messages = HttpApiUtils.requestPostGetMemberMetaIdAction(resData);
        	LogUtil.d(messages[1]);

        	Boolean flg = false;

	    	// Only "S0150" counts as success; any other code gives false.
	    	if(messages[0].equals("S0150")){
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
            // This runs on the main thread after doInBackground and counts down whether or not the
            // request succeeded, so a waiter is released even on failure.
            signal.countDown();
        }
    }
}
