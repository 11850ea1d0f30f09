/*
 * Wraps ApiManager's helpers for two form-encoded POST calls and a JSON config download, each
 * returned as a Bolts Task. The POST methods build name/value pairs, then create the request,
 * attach the body, log it and execute it, all in that order. The config is fetched as text through
 * NewResourceManager and parsed afterwards.
 */
package jp.co.syrodex.secondscreen.manager.network

import bolts.Task
import com.google.gson.Gson
import com.koushikdutta.async.http.BasicNameValuePair
import com.koushikdutta.async.http.NameValuePair
import com.koushikdutta.async.http.body.UrlEncodedFormBody
import jp.co.syrodex.secondscreen.feature.event.tadaya.TadayaConfig

object NewApiManager : ApiManager() {

    fun tadayaRegist(nickname: String, number: Long?): Task<Map<String, Any>> {
        val param = ArrayList<NameValuePair>()
        param.add(BasicNameValuePair("nickname", nickname))
        // A null number leaves the field out of the form entirely; it is not sent as empty.
        if (number != null) {
            param.add(BasicNameValuePair("number", number.toString()))
        }
        val body = UrlEncodedFormBody(param)
        val request = ApiManager.createPostRequest("mps/api/fridaynight_app/regist.php", true)
        request.setBody(body)
        ApiManager.printRequest(request, param, true)
        return ApiManager.executeRequest(request, true)
    }

    fun tadayaApply(fid: String, nickname: String, email: String, number: Long): Task<Map<String, Any>> {
        val param = ArrayList<NameValuePair>()
        param.add(BasicNameValuePair("nickname", nickname))
        param.add(BasicNameValuePair("mailaddress", email))
        param.add(BasicNameValuePair("number", number.toString()))
        val body = UrlEncodedFormBody(param)
        // fid is inserted into the query string as is, while the other values travel in the form
        // body.
        val request = ApiManager.createPostRequest("mps/api/fridaynight_app/apply.php?fid=$fid", true)
        request.setBody(body)
        ApiManager.printRequest(request, param, true)
        return ApiManager.executeRequest(request, true)
    }

    fun tadayaConfig(): Task<TadayaConfig> {
        return NewResourceManager.getText("tmc/config/tadaya_data.json")
                .onSuccessTask { task ->
                    Task.callInBackground {
                        // Gson parsing runs on a background thread, not on the thread that
                        // finished the download.
                        Gson().fromJson(task.result, TadayaConfig::class.java)
                    }
                }
    }
}
