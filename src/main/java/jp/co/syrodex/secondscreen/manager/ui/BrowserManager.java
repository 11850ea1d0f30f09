/*
 * Builds the URLs the app opens in a WebView by joining AppConst endpoints with fixed paths and
 * query strings. Most pages on the secure endpoint end with getSecureParams, which adds the uuid
 * and confirmKey read from shared preferences; pages on API_ENDPOINT carry no such parameters. The
 * news and post methods pick a URL from a TVMeta's category and flags, and return null when no
 * page applies. Parameter values are appended as they are, without URL encoding.
 */
package jp.co.syrodex.secondscreen.manager.ui;

import com.google.common.base.Strings;
import com.pelnono.util.SharedpreferencesManager;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.model.TVMeta;

/**
 * WebViewで開くURL管理
 *
 */
public class BrowserManager {

    /**
     * ヘルプ
     */
    public static String getURLForHelp() {
        String url = AppConst.API_SECURE_ENDPOINT + "tmc/webSupport/help?" + getSecureParams();
        return url;
    }

    /**
     * 利用規約、会員規約
     */
    public static String getURLForTerms() {
        String url = AppConst.API_ENDPOINT + "tmc/webSupport/terms";
        return url;
    }

    /**
     * プライバシーポリシー
     */
    public static String getURLForPrivacy() {
        String url = AppConst.API_ENDPOINT + "tmc/webSupport/privacy";
        return url;
    }

    /**
     * 新規会員登録
     */
    public static String getURLForRegister() {
        String url = AppConst.API_SECURE_ENDPOINT + "tmc/webMember/newPolicyAction?" + getSecureParams();
        return url;
    }

    /**
     * 新規会員登録(プレゼント応募サインイン)
     *
     * @param eventId
     * @param onairDate
     * @param mile
     */
    public static String getURLForRegister(String eventId, String onairDate, String mile) {
        // A null becomes an empty parameter; for example, a null mile gives "&mile=&" before the
        // secure parameters.
        String url = AppConst.API_SECURE_ENDPOINT + "tmc/webMember/newPolicyAction?"
                + "event_id=" + Strings.nullToEmpty(eventId)
                + "&onair_date=" + Strings.nullToEmpty(onairDate)
                + "&mile=" + Strings.nullToEmpty(mile) + "&"
                + getSecureParams();
        return url;
    }

    /**
     * ポイント交換
     */
    public static String getURLForExchange() {
        String url = AppConst.API_SECURE_ENDPOINT + "tmc/webMile/listPresentAction?" + getSecureParams();
        return url;
    }

    /**
     * ブックマーク
     */
    public static String getURLForBookmarks() {
        String url = AppConst.API_SECURE_ENDPOINT + "tmc/webBookMark/tvPrgAction?"
                + "confirmKey=" + Strings.nullToEmpty(PersistentManager.getConfirmKey())
                + "&uuid=" + Strings.nullToEmpty(PersistentManager.getUuid())
                + "&project_id=" + AppConst.GCM_PROJECT_ID
                + "&regid=" + Strings.nullToEmpty(PersistentManager.getRegId())
                + "&" + getSecureParams();
        return url;
    }

    /**
     * 視聴歴
     */
    public static String getURLForHistory() {
        String url = AppConst.API_SECURE_ENDPOINT + "tmc/webMile/addHistoryAction?" + getSecureParams();
        return url;
    }

    /**
     * 免責事項
     */
    public static String getURLForDisclaimers() {
        String url = AppConst.API_ENDPOINT + "tmc/webSupport/excuse";
        return url;
    }

    /**
     * 番組詳細
     *
     * @param tvDate
     * @param episodeNo
     */
    public static String getURLForProgramDetail(String tvDate, String episodeNo) {
        // episodeNo must be a decimal integer string, or parseInt throws NumberFormatException.
        // Example: tvDate "abc" with episodeNo "42" gives "tmc/program/abc_00042.html".
        int episodeNoInt = Integer.parseInt(episodeNo);
        String program = String.format("tmc/program/%s_%05d.html", tvDate, episodeNoInt);
        String url = AppConst.API_ENDPOINT + program;
        return url;
    }


    /**
     * ポイント獲得したら表示するモーダルページ
     */
    public static String getURLForSoundSuccess(String soundLinkageId) {
        String url = AppConst.API_SECURE_ENDPOINT + "tmc/webSound/successAction?"
                + "sound_linkage_id=" + soundLinkageId
                + "&" + getSecureParams();
        return url;
    }

    /**
     * サウンド連動結果のモーダルページ
     *
     * @param path
     * @param isFailure 失敗したかどうか
     * @param soundLinkageId 連動ID
     */
    public static String getURLForSoundLinkageResult(String path, boolean isFailure, String soundLinkageId) {
        String url = AppConst.API_SECURE_ENDPOINT + path + "?"
                + "failure=" + (isFailure ? "1" : "")
                + "&sound_linkage_id=" + Strings.nullToEmpty(soundLinkageId)
                + "&" + getSecureParams();
        return url;
    }

    /**
     * サウンド連動トップ
     *
     * @param path
     */
    public static String getURLForSoundLinkageTop(String path) {
        String url = AppConst.API_SECURE_ENDPOINT + path + "?" + getSecureParams();
        return url;
    }

    /**
     * ニュースの詳細ページ
     *
     * @param tvaPost
     */
    public static String getURLForNewsDetail(TVMeta tvaPost) {
        // Meta items and official posts have no news page; posts are handled by
        // getURLForTvaPostDetail.
        if (tvaPost.isMeta() || tvaPost.isTvaPost()) {
            return null;
        }

        // 芸能
        String categoryId = tvaPost.getValue("category_id");
        // Category "6" goes to the entertainment site, with article_no passed through unchanged.
        if ("6".equals(categoryId)) {
            String path = String.format("smt/f/geinou_tokuho/hot/?id=%s", tvaPost.getValue("article_no"));
            String url = AppConst.WEB_GEINOU_ENDPOINT + path;
            return url;
        }

        // ニュース
        int articleNo = Integer.parseInt(tvaPost.getValue("article_no"));
        String sectionKey = null;
        if ("1".equals(categoryId)) {
            sectionKey = "politics"; // 政治
        } else if ("2".equals(categoryId)) {
            sectionKey = "economy"; // 経済
        } else if ("3".equals(categoryId)) {
            sectionKey = "society"; // 社会
        } else if ("4".equals(categoryId)) {
            sectionKey = "international"; // 国際
        } else if ("5".equals(categoryId)) {
            sectionKey = "sports"; // スポーツ
        } else {
            return null;
        }

        // URLの取得
        String path = String.format("sphone/news_%s/articles/%09d.html", sectionKey, articleNo);
        String url = AppConst.WEB_NEWS_ENDPOINT + path;
        return url;
    }

    /**
     * 各公式ツイート等の詳細ページ
     *
     * @param tvaPost
     */
    public static String getURLForTvaPostDetail(TVMeta tvaPost) {
        if (!tvaPost.isTvaPost()) {
            return null;
        }
        // A post carries its own full URL, which is returned unchanged.
        String url = tvaPost.getValue("url");
        return url;
    }

    /**
     * FES QRコードデータ取得成功後のURL
     *
     * @param eventId
     * @param onAirDate
     * @param fesId
     * @param fesName
     */
    public static String getURLForQRSuccess(String eventId, String onAirDate, String fesId, String fesName) {
        String url = AppConst.API_SECURE_ENDPOINT + "tmc/webFesqr/?"
                + "id=" + Strings.nullToEmpty(eventId)
                + "&date=" + Strings.nullToEmpty(onAirDate)
                + "&type=" + Strings.nullToEmpty(fesId)
                + "&kind=" + Strings.nullToEmpty(fesName)
                + "&" + getSecureParams();
        return url;
    }

    /**
     * URL引数にuuidとconfirmKeyをセット
     *
     * @param url リンク
     * @return セット後のURL
     */
    public static String getSecureURL(String url) {
        // A '?' already in the URL means it has parameters, so the secure ones are joined with '&'
        // instead.
        if (url.contains("?")) {
            return url + "&" + getSecureParams();
        } else {
            return url + "?" + getSecureParams();
        }
    }

    //セキュアのパラメータを作成する
    private static String getSecureParams() {
        // The values are read on every call, so the latest stored uuid and confirm key are always
        // used.
        String params = "uuid=" + SharedpreferencesManager.getIncetance().getUuid()
                + "&confirmKey=" + SharedpreferencesManager.getIncetance().getConfirmKey();
        return params;
    }

}
