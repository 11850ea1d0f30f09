/*
 * Turns each endpoint method into a form POST through post(), which pairs its varargs into
 * name/value fields, builds the request under tmc/api/, logs it and runs it through
 * executeRequest. getTimeLine sends a GET with a hand-built query string instead, and the
 * static-file methods call inherited fetch helpers directly. Each returned task passes through
 * onMainThread, which moves later continuations to the UI executor without changing the result,
 * failure or cancellation. Replies are not checked here; callers read them with helpers such as
 * isSuccess and getData, as getTvaPostMapListData does with getData.
 */
package jp.co.syrodex.secondscreen.manager.network;

import android.content.Context;
import android.net.Uri;

import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Strings;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's API calls. Each one posts its parameters as a form to tmc/api/{name} on the secure
 * endpoint and yields the parsed reply ({status, code, data, messages}). The tasks complete on the
 * main thread, because many callers touch views in their continuations.
 */
public class ApiManager extends ResourceManager {

    /**
     * Prefix of every API path; post() and getTimeLine append the endpoint name, so addMember
     * posts to tmc/api/addMember.
     */
    private static final String API_PATH = "tmc/api/";

    /**
     * isSecure does not change what is printed; the params go to the inherited two-argument
     * printRequest as a fresh ArrayList copy, or as null for a GET that has no form fields.
     */
    protected static void printRequest(AsyncHttpRequest request, List<NameValuePair> params, boolean isSecure) {
        printRequest(request, params != null ? new ArrayList<NameValuePair>(params) : null);
    }

    /**
     * The reply is handed on as it is, without isSuccess: some replies carry their own keys
     * instead of the status/code envelope.
     */
    protected static Task<Map<String, Object>> executeRequest(AsyncHttpRequest request, boolean isSecure) {
        // isSecure does not reach the inherited one-argument executeRequest; this wrapper only
        // adds the hop to the main thread.
        return onMainThread(executeRequest(request));
    }

    /**
     * Generic, so the map replies and the File and byte[] tasks of the static-file methods can
     * share the same hop.
     */
    private static <T> Task<T> onMainThread(Task<T> task) {
        // A continuation that returns the very task it is given hands on its result, error or
        // cancellation untouched. Only the executor changes, so continuations that callers chain
        // on with the default executor then run on the UI thread.
        return task.continueWithTask(new Continuation<T, Task<T>>() {
            @Override
            public Task<T> then(Task<T> task) throws Exception {
                return task;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Takes name/value pairs in turn; a null value is sent as "".
     */
    private static Task<Map<String, Object>> post(String name, String... params) {
        // Arguments are read two at a time: post("x", "a", "1", "b", null) sends a=1 and an empty
        // b. With an odd count the last name has no value and is skipped, because the loop needs i
        // + 1 inside the array. With no params the form body is empty.
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        for (int i = 0; i + 1 < params.length; i += 2) {
            list.add(new BasicNameValuePair(params[i], Strings.nullToEmpty(params[i + 1])));
        }
        AsyncHttpPost request = createPostRequest(API_PATH + name, true);
        // The body is URL-encoded form data, so callers pass raw values, unlike the keyword in
        // getTimeLine's query string.
        request.setBody(new UrlEncodedFormBody(list));
        printRequest(request, list, true);
        return executeRequest(request, true);
    }

    /**
     * The POST bookmark reply holds its list under data.item.
     */
    public static List<Map<String, Object>> getTvaPostMapListData(Map<String, Object> response) {
        // A null response, or data that is missing or not a map (a list, say), yields null instead
        // of throwing; otherwise getMapListData takes the list out of the data map.
        Object data = response != null ? getData(response) : null;
        return data instanceof Map ? getMapListData((Map<String, Object>) data) : null;
    }

    // ================
    // Member and miles
    // ================

    public static Task<Map<String, Object>> addMember(String uuid, String gender, String yearOfBirth, String addressCode) {
        // The year and address code travel as birth_year and address; any null argument is posted
        // as an empty field.
        return post("addMember", "uuid", uuid, "gender", gender, "birth_year", yearOfBirth, "address", addressCode);
    }

    public static Task<Map<String, Object>> getTotalMile(String uuid) {
        return post("getTotalMile", "uuid", uuid);
    }

    public static Task<Map<String, Object>> getDelReason() {
        return post("getDelReason");
    }

    public static Task<Map<String, Object>> delMember(String uuid, String reason, String details, String projectId, String regId) {
        // Sends the same project_id/regid pair as addGcm and delGcm, next to the member's uuid and
        // the chosen reason and details.
        return post("delMember", "uuid", uuid, "reason", reason, "details", details, "project_id", projectId, "regid", regId);
    }

    public static Task<Map<String, Object>> getOnAir() {
        return post("getOnAir");
    }

    public static Task<Map<String, Object>> addMile(String uuid, String eventId, String onAirDate, String mile) {
        // mile is posted as the string given. The programme is named by event_id plus onair_date,
        // the same pair that isInterlocking and getPushedTimeLine send.
        return post("addMile", "uuid", uuid, "event_id", eventId, "onair_date", onAirDate, "mile", mile);
    }

    public static Task<Map<String, Object>> addHistory(String uuid, String soundLinkageId) {
        return post("addHistory", "uuid", uuid, "sound_linkage_id", soundLinkageId);
    }

    // ================
    // Programmes
    // ================

    public static Task<Map<String, Object>> getTopPage() {
        return post("getTopPage");
    }

    /**
     * from and to are yyyyMMdd TV dates; "" leaves that end open.
     */
    public static Task<Map<String, Object>> getTvGuide(String from, String to) {
        // Because post() turns null into "", a null from or to also leaves that end open.
        return post("getTvGuide", "from", from, "to", to);
    }

    /**
     * Data {isInterlocking}: whether the programme is synced with the broadcast now.
     */
    public static Task<Map<String, Object>> isInterlocking(String eventId, String onAirDate) {
        // TVProgram.updateInterlocking reads the isInterlocking boolean out of this reply's data
        // map.
        return post("isInterlocking", "event_id", eventId, "onair_date", onAirDate);
    }

    public static Task<Map<String, Object>> getHeader() {
        return post("getHeader");
    }

    public static Task<Map<String, Object>> getNewsTicker() {
        return post("getNewsTicker");
    }

    public static Task<Map<String, Object>> getCaption() {
        return post("getCaption");
    }

    public static Task<Map<String, Object>> getTvPrg(String uuid) {
        return post("getTvPrg", "uuid", uuid);
    }

    public static Task<Map<String, Object>> addTvPrg(String uuid, String siteId, String projectId, String regId) {
        // addTvPrg and delTvPrg send identical fields; only the endpoint name differs.
        return post("addTvPrg", "uuid", uuid, "site_id", siteId, "project_id", projectId, "regid", regId);
    }

    public static Task<Map<String, Object>> delTvPrg(String uuid, String siteId, String projectId, String regId) {
        return post("delTvPrg", "uuid", uuid, "site_id", siteId, "project_id", projectId, "regid", regId);
    }

    // ================
    // Metas, news and posts
    // ================

    /**
     * The keyword arrives URL-encoded, so it goes into the query string as it is.
     */
    public static Task<Map<String, Object>> getTimeLine(String type, String encodedKeyword, String order, int page) {
        // Unlike post(), type and order are escaped with Uri.encode here, while the keyword is
        // appended as it is, with null becoming empty. For type t, keyword null, order o and page
        // 2 the path is tmc/api/getTimeLine?type=t&keyword=&order=o&page=2.
        AsyncHttpGet request = createGetRequest(API_PATH + "getTimeLine?type=" + Uri.encode(type)
                + "&keyword=" + Strings.nullToEmpty(encodedKeyword) + "&order=" + Uri.encode(order) + "&page=" + page, true);
        // There is no form body, so the parameter list is printed as null.
        printRequest(request, null, true);
        return executeRequest(request, true);
    }

    public static Task<Map<String, Object>> getPushedTimeLine(String eventId, String onAirDate) {
        return post("getPushedTimeLine", "event_id", eventId, "onair_date", onAirDate);
    }

    public static Task<Map<String, Object>> getCategory() {
        return post("getCategory");
    }

    /**
     * categoryType "0" all news, "1" ANN, "2" entertainment.
     */
    public static Task<Map<String, Object>> searchNewsList(String categoryType, String keyword, int page) {
        // page is sent as its decimal string, so page 3 posts page=3.
        return post("searchNewsList", "type", categoryType, "keyword", keyword, "page", String.valueOf(page));
    }

    public static Task<Map<String, Object>> getAnnNewsList(int page) {
        // Calls searchNewsList with category "1" and an empty keyword; getGeinouNewsList does the
        // same with "2", and getTvaPostList calls searchTvaPostList with an empty keyword.
        return searchNewsList("1", "", page);
    }

    public static Task<Map<String, Object>> getGeinouNewsList(int page) {
        return searchNewsList("2", "", page);
    }

    public static Task<Map<String, Object>> searchTvaPostList(String keyword, int page) {
        return post("searchTvaPostList", "keyword", keyword, "page", String.valueOf(page));
    }

    public static Task<Map<String, Object>> getTvaPostList(int page) {
        return searchTvaPostList("", page);
    }

    // ================
    // Clippings and bookmarks
    // ================

    public static Task<Map<String, Object>> getMemberMetaId(String uuid) {
        return post("getMemberMetaId", "uuid", uuid);
    }

    public static Task<Map<String, Object>> getMemberMetaList(String uuid) {
        return post("getMemberMetaList", "uuid", uuid);
    }

    public static Task<Map<String, Object>> addMemberMeta(String uuid, String metaId) {
        return post("addMemberMeta", "uuid", uuid, "meta_id", metaId);
    }

    public static Task<Map<String, Object>> delMemberMeta(String uuid, String metaId) {
        return post("delMemberMeta", "uuid", uuid, "meta_id", metaId);
    }

    public static Task<Map<String, Object>> getNewsBookmark(String uuid, String type) {
        // type is posted as given next to uuid; addNewsBookmark and removeNewsBookmark send a type
        // too, together with an article_no.
        return post("getNewsBookmark", "uuid", uuid, "type", type);
    }

    public static Task<Map<String, Object>> addNewsBookmark(String uuid, String articleNo, String type) {
        return post("addNewsBookmark", "uuid", uuid, "article_no", articleNo, "type", type);
    }

    public static Task<Map<String, Object>> removeNewsBookmark(String uuid, String articleNo, String type) {
        return post("removeNewsBookmark", "uuid", uuid, "article_no", articleNo, "type", type);
    }

    public static Task<Map<String, Object>> getTvaPostBookmark(String uuid) {
        return post("getTvaPostBookmark", "uuid", uuid);
    }

    public static Task<Map<String, Object>> addTvaPostBookmark(String uuid, String articleNo) {
        return post("addTvaPostBookmark", "uuid", uuid, "article_no", articleNo);
    }

    public static Task<Map<String, Object>> removeTvaPostBookmark(String uuid, String articleNo) {
        return post("removeTvaPostBookmark", "uuid", uuid, "article_no", articleNo);
    }

    // ================
    // Notices and push
    // ================

    /**
     * publishType "01" fair, "02" app update.
     */
    public static Task<Map<String, Object>> getNotice(String publishType) {
        return post("getNotice", "publish_type", publishType);
    }

    public static Task<Map<String, Object>> getDeliveryList(String uuid) {
        return post("getDeliveryList", "uuid", uuid);
    }

    public static Task<Void> registerRegistrationId(String projectId, String token) {
        // makeVoid discards the reply map, but a failed or cancelled post still fails or cancels
        // the returned task.
        return post("registerRegistrationId", "project_id", projectId, "regid", token).makeVoid();
    }

    public static Task<Map<String, Object>> addGcm(String uuid, String projectId, String regId) {
        return post("addGcm", "uuid", uuid, "project_id", projectId, "regid", regId);
    }

    public static Task<Map<String, Object>> delGcm(String uuid, String projectId, String regId) {
        return post("delGcm", "uuid", uuid, "project_id", projectId, "regid", regId);
    }

    public static Task<Map<String, Object>> registerDisasterPush(String projectId, String regId) {
        // Unlike addGcm, the disaster and night delivery calls send no uuid, only the
        // project_id/regid pair.
        return post("registerDisasterPush", "project_id", projectId, "regid", regId);
    }

    public static Task<Map<String, Object>> unregisterDisasterPush(String projectId, String regId) {
        return post("unregisterDisasterPush", "project_id", projectId, "regid", regId);
    }

    public static Task<Map<String, Object>> registerDeliveryNight(String projectId, String regId) {
        return post("registerDeliveryNight", "project_id", projectId, "regid", regId);
    }

    public static Task<Map<String, Object>> deleteDeliveryNight(String projectId, String regId) {
        return post("deleteDeliveryNight", "project_id", projectId, "regid", regId);
    }

    public static Task<Map<String, Object>> postAdId(String advertisingId) {
        return post("postAdId", "ad_id", advertisingId);
    }

    // ================
    // Static files
    // ================

    /**
     * The audio-catch sync config, saved as vobile_default_config.xml in the cache directory.
     */
    public static Task<File> defaultVobileConfig(Context context) {
        // The static-file methods go through inherited helpers rather than executeRequest, so each
        // one adds the main-thread hop itself; mStationGetData and mStationGetImage wrap theirs
        // the same way.
        return onMainThread(getVobileConfig(context, "tmc/config/vobile_default_config.xml", "vobile_default_config"));
    }

    /**
     * A static JSON in the {meta, data} shape.
     */
    public static Task<Map<String, Object>> mStationGetData() {
        return onMainThread(getJson("tmc/config/mstation_data.json"));
    }

    /**
     * url is a path relative to the API endpoint, as mStationGetData gives it.
     */
    public static Task<byte[]> mStationGetImage(String url) {
        return onMainThread(getImage(url));
    }
}
