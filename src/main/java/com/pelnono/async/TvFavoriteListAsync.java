/*
 * Requests the TV favourites list in a background AsyncTask and counts down a CountDownLatch
 * supplied by the caller when done. This lets waiting code learn that this request has finished,
 * while the list and the success flag stay inside the task.
 */
package com.pelnono.async;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelnono.http.HttpApiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.syrodex.secondscreen.util.LogUtil;

public class TvFavoriteListAsync {
	CountDownLatch signal;
	Activity activity;

	public TvFavoriteListAsync(Activity activity, CountDownLatch signal) {
		this.activity = activity;
		this.signal = signal;
	}
	public void asyncStart(){
		new TvFavoriteListAsyncTask().execute("");
	}
    class TvFavoriteListAsyncTask extends AsyncTask<String, String, Boolean> {

    	List<String> resData;
    	String[] messages;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(String... args) {
        	// リクエストを送信。返り値を取得
        	resData = new ArrayList<String>();

        	// The call fills resData with strings and returns messages; index 0 is checked against
        	// "S0230" and index 1 is logged.
        	messages = HttpApiUtils.requestPostGetTvPrgAction(resData);
        	LogUtil.d(messages[1]);

        	Boolean flg = false;

	    	if(messages[0].equals("S0230")){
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
            // The latch is counted down for success and failure alike.
            signal.countDown();
        }
    }
}
