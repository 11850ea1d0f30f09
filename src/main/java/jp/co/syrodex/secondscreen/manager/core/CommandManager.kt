/*
 * Turns app-scheme URLs from pages into screen actions on an AppActivity. handleUrl first checks
 * the URL's prefix with canHandleUrl. It then joins the URI's host and path into a route key,
 * copies the query into a map with dictionaryFromQueryString, and passes both to one private
 * handler per route. Each handler returns true. Unknown routes and any exception thrown along the
 * way give false.
 */
package jp.co.syrodex.secondscreen.manager.core

import android.content.Intent
import android.net.Uri
import android.util.Log
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager
import jp.co.syrodex.secondscreen.ui.activity.AppActivity
import jp.co.syrodex.secondscreen.util.LogUtil

object CommandManager {
    /** The app's URL scheme, which pages use for its commands. */
    const val SCHEME = "jp.co.tv-asahi.secondscreen"

    @JvmStatic
    fun canHandleUrl(url: String?): Boolean {
        // The scheme must be followed directly by "://". A null URL or a bare "scheme:" form
        // returns false.
        return url != null && url.startsWith("$SCHEME://")
    }

    @JvmStatic
    fun handleUrl(url: String, activity: AppActivity): Boolean {
        if (!canHandleUrl(url)) return false
        try {
            val uri = Uri.parse(url)
            val path = uri.host!! + uri.path!!
            val param = dictionaryFromQueryString(uri)
            Log.d("CommandManager", path)
            return when (path) {
                "open/web" -> commandOpenWeb(param, activity)
                "open/2016_summer/mstation" -> commandOpen2016SummerMStation(param, activity)
                "open/2016_summer/qr" -> commandOpen2016SummerQr(param, activity)
                "command/audiocatch/linkage/" -> commandAudioCatchLinkage(param, activity)
                "command/2019_figure/msync/" -> commandFigureSync(param, activity)
                "command/tadaya/post/" -> commandTadaya(param, activity)
                else -> false
            }
        } catch (e: Exception) {
            // Every exception, including one thrown by a handler, is logged and reported as not
            // handled.
            LogUtil.e(e)
            return false
        }

    }

    @JvmStatic
    fun dictionaryFromQueryString(uri: Uri): Map<String, String> {
        val param = HashMap<String, String>()
        for (key in uri.queryParameterNames) {
            // When a key repeats, getQueryParameter returns only its first value, so the later
            // duplicates are dropped.
            val value = uri.getQueryParameter(key)
            param[key] = value!!
        }
        return param
    }

    /**
     * コマンド: open/web
     */
    private fun commandOpenWeb(param: Map<String, String>, activity: AppActivity): Boolean {
        val openUrl = param["url"]
        val target = param["target"]
        var url = openUrl
        // Only the exact string "true" triggers the rewrite. With auth on and no url parameter,
        // the !! throws and handleUrl returns false. With auth off, a missing url is passed on as
        // null.
        if ("true" == param["auth"]) {
            url = BrowserManager.getSecureURL(openUrl!!)
        }
        // Any target other than the two named ones, including none at all, goes to the else
        // branch: the web view fragment, then setSelectedIndex(-1).
        if ("external_browser" == target) {
            val openBrowserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(openBrowserIntent)
        } else if ("inapp_browser" == target) {
            activity.showBrowser(url)
        } else {
            activity.showWebViewFragment(url, null, null)
            activity.setSelectedIndex(-1)
        }
        return true
    }

    /**
     * コマンド: open/2016_summer/mstation
     */
    private fun commandOpen2016SummerMStation(param: Map<String, String>, activity: AppActivity): Boolean {
        activity.showMStation()
        return true
    }

    /**
     * コマンド: open/2016_summer/qr
     */
    private fun commandOpen2016SummerQr(param: Map<String, String>, activity: AppActivity): Boolean {
        activity.showQr()
        return true
    }

    /**
     * コマンド: command/audiocatch/linkage/
     */
    private fun commandAudioCatchLinkage(param: Map<String, String>, activity: AppActivity): Boolean {
        val action = param["action"]
        // Only action "open" shows anything, and prev or next may be null. Any other action still
        // returns true.
        if ("open" == action) {
            val prev = param["prev"]
            val next = param["next"]
            activity.showAudioCatchLinkage(prev, next)
        }
        return true
    }

    /**
     * コマンド: command/2019_figure/msync/
     */
    private fun commandFigureSync(param: Map<String, String>, activity: AppActivity): Boolean {
        activity.showFigureSync()
        return true
    }

    /**
     * コマンド: command/tadaya/post/
     */
    private fun commandTadaya(param: Map<String, String>, activity: AppActivity): Boolean {
        activity.showTadaya()
        return true
    }
}
