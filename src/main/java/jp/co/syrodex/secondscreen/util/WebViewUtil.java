package jp.co.syrodex.secondscreen.util;

import android.annotation.SuppressLint;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewUtil {

	/**
	 * Setup WebView
	 * Appends " SecondScreen Android" to the user agent and enables JavaScript.
	 * 
	 * @param webView webView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void setupWebView(WebView webView) {
		String defaultUserAgent = webView.getSettings().getUserAgentString();
		WebSettings settings = webView.getSettings();
		// Each call appends the suffix again, so setting up one WebView twice repeats it.
		settings.setUserAgentString(defaultUserAgent + " SecondScreen Android");

		settings.setJavaScriptEnabled(true);
	}

	/**
	 * Load Html
	 * 
	 * @param webView webView
	 * @param html String
	 */
	public static void loadHtml(WebView webView, String html) {
		// No history URL is given, and the content is declared as UTF-8 text/html.
		webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
		
	}
	
	/**
	 * linkify
	 * Adds links to the text and converts it to HTML.
	 * 
	 * @param url text
	 * @return linkify
	 */
	public static String linkify(String url) {
		SpannableString linkifyString = new SpannableString(url);
		// Linkify.ALL also marks email addresses, phone numbers and map addresses. Html.toHtml
		// escapes the text and wraps it in a paragraph.
		Linkify.addLinks(linkifyString, Linkify.ALL);
		String ret = Html.toHtml(linkifyString);
		return ret;
	}
	
}
