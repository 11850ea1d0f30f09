/*
 * Static HTTP helpers that send GET or POST requests through one shared Apache client and can
 * parse the response body into a JSONObject. The JSON methods chain request, then
 * convertHttpresToJson. Every public method is static synchronized, so calls on any thread run one
 * at a time on the shared client. Failures are logged and surface only as a null return, never as
 * a thrown exception.
 */
package com.pelnono.http;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.pelnono.SecondScreenApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.co.syrodex.secondscreen.util.LogUtil;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    public static final String PROTCOL_HHTP = "http";
    public static final String PROTCOL_HHTPS = "https";

    /**
     * Shared by every request; the class-level lock on the public methods keeps concurrent calls
     * from overlapping on it.
     */
    public static DefaultHttpClient mHttpClient = new DefaultHttpClient();

    /**
     * Returns null when the request fails or the body is not JSON: a null response makes getEntity
     * throw inside convertHttpresToJson, the text stays empty, and parsing that fails.
     */
    public static synchronized JSONObject requestPostResJsonObj(Header[] header, List<NameValuePair> postParams, String urlBase, String endPoint, String apiMethod, String protocol) {
        Log.d("HttpUtils", "" + urlBase);
        Log.d("HttpUtils", "" + header);
        Log.d("HttpUtils", "" + postParams);

        HttpResponse httpRes = requestPostResHttpRes(header, postParams, urlBase, endPoint, apiMethod, protocol);
        JSONObject resJson = convertHttpresToJson(httpRes);
        return resJson;
    }

    /**
     * Builds the URL from urlBase and the encoded parameters only, then parses the body as JSON;
     * returns null the same way as the POST variant.
     */
    public static synchronized JSONObject requestGetResJsonObj(List<NameValuePair> getParams, String urlBase, String endPoint, String apiMethod, String protocol) {
        Log.d("HttpUtils", "" + urlBase);
        Log.d("HttpUtils", "" + getParams);

        HttpResponse httpRes = requestGetResHttpRes(getParams, urlBase, endPoint, apiMethod, protocol);
        JSONObject resJson = convertHttpresToJson(httpRes);
        return resJson;
    }

    public static synchronized HttpResponse requestPostResHttpRes(Header[] header, List<NameValuePair> postParams, String urlBase, String endPoint, String apiMethod, String protocol) {
        HttpResponse res = requestPost(header, postParams, urlBase, endPoint, apiMethod, protocol);
        return res;
    }

    public static synchronized HttpResponse requestGetResHttpRes(List<NameValuePair> getParams, String urlBase, String endPoint, String apiMethod, String protocol) {
        HttpResponse res = requestGet(getParams, urlBase, endPoint, apiMethod, protocol);
        return res;
    }

    private static HttpResponse requestGet(List<NameValuePair> getParams, String urlBase, String endPoint, String apiMethod, String protocol) {
        // For params a=1 and b="x y" this gives "a=1&b=x+y", so the URL becomes urlBase +
        // "?a=1&b=x+y"; an empty list adds no "?".
        String paramStr = URLEncodedUtils.format(getParams, "UTF-8");      // パラメータを１つの文字列にする
        if (!paramStr.equals("")) {
            paramStr = "?" + paramStr;                              // パラメータ１つの文字列だったら頭に"?"をつける
        }
        String url = urlBase + paramStr;                                // ベースURLとパラメータを合わせる
        HttpGet httpGet = new HttpGet(url);                             // HttpGetを用意(コンストラクタにFullURLを渡す)

        HttpResponse httpRes = null;
        try {
            // Any exception, including a malformed URL, is logged and leaves httpRes null.
            httpRes = mHttpClient.execute(httpGet);
        } catch (Exception e) {
            LogUtil.e("error", e);
        }

        return httpRes;
    }

    private static HttpResponse requestPost(Header[] header, List<NameValuePair> postParams, String urlBase, String endPoint, String apiMethod, String protocol) {
        // Port -1 tells the client to use the default port of the given scheme, 80 for http or 443
        // for https.
        HttpHost host = new HttpHost(endPoint, -1, protocol);           // ホスト定義にコンストラクタに渡す(プロトコル"http"、転送先のホスト名、ポート番号。Portが使われていない場合は-1 を渡す)

        // --- POST時にtarget定義に必要なPATH(API)の組み立て
        // URIクラスを返してくれるBuilderクラスを用意する
        Uri.Builder b = new Uri.Builder();
        // Only the path is set, so the request line carries a relative target and the host comes
        // from the HttpHost passed to execute.
        b.path(apiMethod);                                              // URIにメソッド名(パス)をつける

        HttpPost httpPost = new HttpPost(b.build().toString());         // HttpPostを用意(コンストラクタにメソッド名を渡す)

        // header must be non-null; an empty array adds no headers.
        for(Header h : header) {
            httpPost.addHeader(h);                                      // HttpPostにヘッダーを追加
        }

        HttpResponse httpRes = null;
        try {
            // The form body is encoded as Shift-JIS, unlike GET parameters, which are encoded as
            // UTF-8.
            HttpEntity entity = new UrlEncodedFormEntity(postParams, "Shift-JIS");  // パラメータを指定文字コードで処理を行う
            httpPost.setEntity(entity);                                 // HttpPostにパラメータを設定
            httpRes = mHttpClient.execute(host, httpPost);              // 失敗する場合はここで例外が発生する('execute'の引数がおかしい場合など)
        } catch (Exception e) {
            LogUtil.e("error", e);
        }

        return httpRes;
    }

    /**
     * Reads the body as UTF-8 text and parses it; returns null when reading or parsing fails.
     */
    private static JSONObject convertHttpresToJson(HttpResponse httpRes) {

        String respstring = "";
        HttpEntity httpEntity = null;
        JSONObject json = null;
        try {
            httpEntity = httpRes.getEntity();         // HttpResponseにgetEntity()をしてResponseのbodyを取得
            respstring = EntityUtils.toString(httpEntity, "utf-8"); // さらにEntityUtilsクラスを使ってhttpEntityを文字列にする
        } catch (Exception e) {
            LogUtil.e("error", e);
        } finally {
            try {
                if (httpEntity != null) {
                    // Consuming the entity releases the underlying connection so the shared client
                    // can reuse it for the next request.
                    httpEntity.consumeContent();
                }
            } catch (IOException e) {
            }
        }
        Log.d("convertHttpresToJson", respstring);

        try {
            json = new JSONObject(respstring);            // JSON形式にする(JSONObjectのコンストラクタにjson文字列を渡す)
        } catch (JSONException e) {
            LogUtil.e("error", e);
        }

        return json;
    }

    private static void checkStatesCode(int statesCode) throws Exception {
        if (statesCode == 200) {
            // nothing
        } else if (statesCode == 400) {
            new RuntimeException("error : 400  Bad Request　クライアントのリクエストに文法エラー(syntax error)があります。");
        }

    }

    /**
     * Builds a timestamp used only in the log line, ensures a Json folder exists on external
     * storage when it is writable, and writes the text through the application context; any
     * failure is logged.
     */
    private static void outputJsonString(String outJson) {
        Date now = new Date();
        String nowStr = new SimpleDateFormat("yyyyMMHHmmss").format(now);
        File sdCardPath = Environment.getExternalStorageDirectory();
        if (sdCardPath.exists()) {
            File fileCheck = new File(sdCardPath.getAbsolutePath() + "/Json");
            // The folder is created only when storage exists, the folder is missing and storage is
            // writable; mkdir's result is not checked.
            if (!fileCheck.exists()) {
                if (sdCardPath.canWrite()) {
                    fileCheck.mkdir();
                }
            }
        }

        String outText = outJson;
        String fileName = sdCardPath.getAbsolutePath() + "/SampleDir/Sample.txt";

        FileOutputStream out;
        try {
            out = SecondScreenApplication.getStaticApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(outText.getBytes());
            out.close();
            Log.d("", "Output Json Text!! filename=" + nowStr);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

}
