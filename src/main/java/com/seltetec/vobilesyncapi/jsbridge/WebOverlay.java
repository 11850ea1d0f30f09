/*
 * Builds a layered overlay inside a host RelativeLayout and drives it afterwards. The layers are a
 * script-enabled WebView, a hidden SurfaceView and CropView sharing one preview frame, a
 * FrameLayout of capture and cancel buttons, and a rotating image spinner. setup must run before
 * any other method, because all of them read the views it creates. Most later UI changes are
 * posted through host.runOnUiThread, so callers may invoke them from other threads. The
 * WebSyncPlugin session is polled for query state and receives start, cancelQuery and disconnect
 * calls. As a FullscreenCallback, the overlay swaps the WebView for a full-screen custom view and
 * back.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.seltetec.vobilesyncapi.JSPlugin;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.utilities.CropView;
import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

final class WebOverlay implements FullscreenCallback {

    /**
     * Supplies the Context for every created view and the UI-thread runner; the once-per-second
     * spinner task stops itself once this host's context becomes null.
     */
    SyncWebView host;
    /**
     * Read by the spinner timer on every tick; when false the spinner stays transparent even while
     * a query is running. Changed only through setSpinnerEnabled.
     */
    boolean spinnerEnabled = true;
    /**
     * Becomes true only when configureButtons finishes both buttons without an exception, and is
     * cleared by either button click; showControls does nothing while it is false.
     */
    boolean captureReady   = false;

    WebSyncPlugin session;
    private RelativeLayout container;
    private WebView webView;
    /**
     * Non-null exactly while a full-screen view has replaced the WebView in container;
     * showCustomView uses it to refuse a second one.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;


    /**
     * surfaceView and preview are added with the same LayoutParams instance, so they always cover
     * the same rectangle; configureButtons later hands that instance to controls too.
     */
    SurfaceView surfaceView;
    CropView preview;
    FrameLayout controls;
    private ImageButton captureButton;
    private ImageButton cancelButton;
    ImageView spinner;

    /**
     * Adds views straight to container rather than posting them, so it must be called on the
     * thread that owns container. Children are added bottom to top: WebView, surface, crop
     * preview, controls, spinner. RelativeLayout draws later children over earlier ones.
     */
    final void setup(SyncWebView webView
            , RelativeLayout container
            , WebSyncPlugin session
            , Rect previewFrame) {
        this.host = webView;
        this.session = session;
        this.container = container;

        WebOverlay overlay = this;
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        WebView w = new WebView(overlay.host.getContext());
        // Appends " mSync/<service version> (<model>,<brand>,<sdk int>)" to the default user
        // agent, so page and server can identify the SDK and device; the last field is the numeric
        // API level, such as 30.
        w.getSettings().setUserAgentString(String.format("%s mSync/%s (%s,%s,%d)", w.getSettings().getUserAgentString(), VobileSyncService.version(), Build.MODEL, Build.BRAND, Build.VERSION.SDK_INT));
        w.getSettings().setJavaScriptEnabled(true);
        // No HTTP cache and no app cache, so each load fetches the page afresh.
        w.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        w.getSettings().setAppCacheEnabled(false);
        w.getSettings().setDomStorageEnabled(true);
        w.getSettings().setLoadWithOverviewMode(true);
        w.getSettings().setUseWideViewPort(true);
        // Each setting is applied only on API levels that provide the method, so older devices
        // skip these calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            w.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page media start playing without a user tap.
            w.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        w.getSettings().setDatabaseEnabled(true);
        // Web database files go under the app's private files directory.
        w.getSettings().setDatabasePath(overlay.host.getContext().getFilesDir() + "/app_database/");

        // The chrome handler is given both the host and this overlay.
        w.setWebChromeClient(new WebChromeHandler(overlay.host, overlay));
        w.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                // Runs after every page load but calls the page's mSyncReady at most once per
                // page. The mSyncReadyCalled flag blocks repeats, and pages without mSyncReady are
                // left alone. handleBack resets the flag so the previous page gets its call again.
                host.runJS("javascript:if(typeof mSyncReady != 'undefined' &&" +
                        " (typeof mSyncReadyCalled == 'undefined' || mSyncReadyCalled == false)" +
                        "){mSyncReadyCalled = true;mSyncReady();}");
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any navigation that passes through here first disconnects the shared service;
                // returning false lets the WebView load the URL itself.
                VobileSyncService.sharedService().disconnect();
                return false;
            }
        });
        // Added first, so the WebView is the bottom layer.
        container.addView(w, params);
        overlay.webView = w;

        overlay.surfaceView = new SurfaceView(overlay.host.getContext());
        // Starts hidden; nothing in setup makes it visible.
        overlay.surfaceView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams surfaceViewParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The dp values are margins measured inward from each container edge, not coordinates. For
        // example, Rect(0,100,0,200) leaves the preview 100dp from the top and 200dp from the
        // bottom. With null, the preview fills the container.
        if (previewFrame != null) {
            surfaceViewParams.setMargins(
                    MediaFileUtils.dpToPx(previewFrame.left),
                    MediaFileUtils.dpToPx(previewFrame.top),
                    MediaFileUtils.dpToPx(previewFrame.right),
                    MediaFileUtils.dpToPx(previewFrame.bottom));
        }
        overlay.container.addView(overlay.surfaceView, surfaceViewParams);
        overlay.preview = new CropView(overlay.host.getContext());
        overlay.preview.setVisibility(View.INVISIBLE);
        // Reuses surfaceViewParams so the crop view overlays the surface exactly.
        overlay.container.addView(overlay.preview, surfaceViewParams);

        RelativeLayout overlayContainer = overlay.container;
        overlay.controls = new FrameLayout(overlay.host.getContext());
        // GONE until showControls runs after a successful configureButtons.
        overlay.controls.setVisibility(View.GONE);
        overlay.captureButton = new ImageButton(overlay.host.getContext());
        overlay.captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the session with argument "0". captureReady is then cleared, so
                // showControls cannot bring the buttons back until configureButtons succeeds
                // again.
                session.start("0");
                captureReady = false;
                controls.setVisibility(View.GONE);
            }
        });
        overlay.cancelButton = new ImageButton(overlay.host.getContext());
        overlay.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the running query and clears captureReady and the controls, the same way
                // the capture button does.
                session.cancelQuery();
                captureReady = false;
                controls.setVisibility(View.GONE);
            }
        });
        overlay.controls.addView(overlay.captureButton);
        overlay.controls.addView(overlay.cancelButton);
        // Added with default params here; configureButtons later gives controls the preview
        // frame's params.
        overlayContainer.addView(overlay.controls);

        // A 30dp square pinned to the bottom-left corner, 10dp in from the left and bottom edges.
        RelativeLayout.LayoutParams spinparams =
                new RelativeLayout.LayoutParams(MediaFileUtils.dpToPx(30), MediaFileUtils.dpToPx(30));
        spinparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        spinparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        spinparams.setMargins(MediaFileUtils.dpToPx(10), 0, 0, MediaFileUtils.dpToPx(10));

        RelativeLayout spinnerContainer = overlay.container;
        // Embedded Base64 image data, decoded to bytes and then to the spinner's Bitmap.
        byte[] imageIn = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAALwAAADBCAYAAAB19dq0AAAACXBIWXMAAAsTAAALEwEAmpwYAAAKTWlDQ1BQaG90b3Nob3AgSUNDIHByb2ZpbGUAAHjanVN3WJP3Fj7f92UPVkLY8LGXbIEAIiOsCMgQWaIQkgBhhBASQMWFiApWFBURnEhVxILVCkidiOKgKLhnQYqIWotVXDjuH9yntX167+3t+9f7vOec5/zOec8PgBESJpHmomoAOVKFPDrYH49PSMTJvYACFUjgBCAQ5svCZwXFAADwA3l4fnSwP/wBr28AAgBw1S4kEsfh/4O6UCZXACCRAOAiEucLAZBSAMguVMgUAMgYALBTs2QKAJQAAGx5fEIiAKoNAOz0ST4FANipk9wXANiiHKkIAI0BAJkoRyQCQLsAYFWBUiwCwMIAoKxAIi4EwK4BgFm2MkcCgL0FAHaOWJAPQGAAgJlCLMwAIDgCAEMeE80DIEwDoDDSv+CpX3CFuEgBAMDLlc2XS9IzFLiV0Bp38vDg4iHiwmyxQmEXKRBmCeQinJebIxNI5wNMzgwAABr50cH+OD+Q5+bk4eZm52zv9MWi/mvwbyI+IfHf/ryMAgQAEE7P79pf5eXWA3DHAbB1v2upWwDaVgBo3/ldM9sJoFoK0Hr5i3k4/EAenqFQyDwdHAoLC+0lYqG9MOOLPv8z4W/gi372/EAe/tt68ABxmkCZrcCjg/1xYW52rlKO58sEQjFu9+cj/seFf/2OKdHiNLFcLBWK8ViJuFAiTcd5uVKRRCHJleIS6X8y8R+W/QmTdw0ArIZPwE62B7XLbMB+7gECiw5Y0nYAQH7zLYwaC5EAEGc0Mnn3AACTv/mPQCsBAM2XpOMAALzoGFyolBdMxggAAESggSqwQQcMwRSswA6cwR28wBcCYQZEQAwkwDwQQgbkgBwKoRiWQRlUwDrYBLWwAxqgEZrhELTBMTgN5+ASXIHrcBcGYBiewhi8hgkEQcgIE2EhOogRYo7YIs4IF5mOBCJhSDSSgKQg6YgUUSLFyHKkAqlCapFdSCPyLXIUOY1cQPqQ28ggMor8irxHMZSBslED1AJ1QLmoHxqKxqBz0XQ0D12AlqJr0Rq0Hj2AtqKn0UvodXQAfYqOY4DRMQ5mjNlhXIyHRWCJWBomxxZj5Vg1Vo81Yx1YN3YVG8CeYe8IJAKLgBPsCF6EEMJsgpCQR1hMWEOoJewjtBK6CFcJg4Qxwicik6hPtCV6EvnEeGI6sZBYRqwm7iEeIZ4lXicOE1+TSCQOyZLkTgohJZAySQtJa0jbSC2kU6Q+0hBpnEwm65Btyd7kCLKArCCXkbeQD5BPkvvJw+S3FDrFiOJMCaIkUqSUEko1ZT/lBKWfMkKZoKpRzame1AiqiDqfWkltoHZQL1OHqRM0dZolzZsWQ8ukLaPV0JppZ2n3aC/pdLoJ3YMeRZfQl9Jr6Afp5+mD9HcMDYYNg8dIYigZaxl7GacYtxkvmUymBdOXmchUMNcyG5lnmA+Yb1VYKvYqfBWRyhKVOpVWlX6V56pUVXNVP9V5qgtUq1UPq15WfaZGVbNQ46kJ1Bar1akdVbupNq7OUndSj1DPUV+jvl/9gvpjDbKGhUaghkijVGO3xhmNIRbGMmXxWELWclYD6yxrmE1iW7L57Ex2Bfsbdi97TFNDc6pmrGaRZp3mcc0BDsax4PA52ZxKziHODc57LQMtPy2x1mqtZq1+rTfaetq+2mLtcu0W7eva73VwnUCdLJ31Om0693UJuja6UbqFutt1z+o+02PreekJ9cr1Dund0Uf1bfSj9Rfq79bv0R83MDQINpAZbDE4Y/DMkGPoa5hpuNHwhOGoEctoupHEaKPRSaMnuCbuh2fjNXgXPmasbxxirDTeZdxrPGFiaTLbpMSkxeS+Kc2Ua5pmutG003TMzMgs3KzYrMnsjjnVnGueYb7ZvNv8jYWlRZzFSos2i8eW2pZ8ywWWTZb3rJhWPlZ5VvVW16xJ1lzrLOtt1ldsUBtXmwybOpvLtqitm63Edptt3xTiFI8p0in1U27aMez87ArsmuwG7Tn2YfYl9m32zx3MHBId1jt0O3xydHXMdmxwvOuk4TTDqcSpw+lXZxtnoXOd8zUXpkuQyxKXdpcXU22niqdun3rLleUa7rrStdP1o5u7m9yt2W3U3cw9xX2r+00umxvJXcM970H08PdY4nHM452nm6fC85DnL152Xlle+70eT7OcJp7WMG3I28Rb4L3Le2A6Pj1l+s7pAz7GPgKfep+Hvqa+It89viN+1n6Zfgf8nvs7+sv9j/i/4XnyFvFOBWABwQHlAb2BGoGzA2sDHwSZBKUHNQWNBbsGLww+FUIMCQ1ZH3KTb8AX8hv5YzPcZyya0RXKCJ0VWhv6MMwmTB7WEY6GzwjfEH5vpvlM6cy2CIjgR2yIuB9pGZkX+X0UKSoyqi7qUbRTdHF09yzWrORZ+2e9jvGPqYy5O9tqtnJ2Z6xqbFJsY+ybuIC4qriBeIf4RfGXEnQTJAntieTE2MQ9ieNzAudsmjOc5JpUlnRjruXcorkX5unOy553PFk1WZB8OIWYEpeyP+WDIEJQLxhP5aduTR0T8oSbhU9FvqKNolGxt7hKPJLmnVaV9jjdO31D+miGT0Z1xjMJT1IreZEZkrkj801WRNberM/ZcdktOZSclJyjUg1plrQr1zC3KLdPZisrkw3keeZtyhuTh8r35CP5c/PbFWyFTNGjtFKuUA4WTC+oK3hbGFt4uEi9SFrUM99m/ur5IwuCFny9kLBQuLCz2Lh4WfHgIr9FuxYji1MXdy4xXVK6ZHhp8NJ9y2jLspb9UOJYUlXyannc8o5Sg9KlpUMrglc0lamUycturvRauWMVYZVkVe9ql9VbVn8qF5VfrHCsqK74sEa45uJXTl/VfPV5bdra3kq3yu3rSOuk626s91m/r0q9akHV0IbwDa0b8Y3lG19tSt50oXpq9Y7NtM3KzQM1YTXtW8y2rNvyoTaj9nqdf13LVv2tq7e+2Sba1r/dd3vzDoMdFTve75TsvLUreFdrvUV99W7S7oLdjxpiG7q/5n7duEd3T8Wej3ulewf2Re/ranRvbNyvv7+yCW1SNo0eSDpw5ZuAb9qb7Zp3tXBaKg7CQeXBJ9+mfHvjUOihzsPcw83fmX+39QjrSHkr0jq/dawto22gPaG97+iMo50dXh1Hvrf/fu8x42N1xzWPV56gnSg98fnkgpPjp2Snnp1OPz3Umdx590z8mWtdUV29Z0PPnj8XdO5Mt1/3yfPe549d8Lxw9CL3Ytslt0utPa49R35w/eFIr1tv62X3y+1XPK509E3rO9Hv03/6asDVc9f41y5dn3m978bsG7duJt0cuCW69fh29u0XdwruTNxdeo94r/y+2v3qB/oP6n+0/rFlwG3g+GDAYM/DWQ/vDgmHnv6U/9OH4dJHzEfVI0YjjY+dHx8bDRq98mTOk+GnsqcTz8p+Vv9563Or59/94vtLz1j82PAL+YvPv655qfNy76uprzrHI8cfvM55PfGm/K3O233vuO+638e9H5ko/ED+UPPR+mPHp9BP9z7nfP78L/eE8/sl0p8zAAAAIGNIUk0AAHolAACAgwAA+f8AAIDpAAB1MAAA6mAAADqYAAAXb5JfxUYAAAsiSURBVHja7J1PctpIG4d/drEfHSBVISsWLEbfgnXkE8Q+QeAEti+Q2LmAyQlMThByAstrFtEsWLAKU5UDaE7gWXT7C0MwakAS6tbzVLnyB2Ej9aPX79vd6j55enoSQFs45RIAwgMgPADCAyA8AMIDIDwAwgMgPADCAyA8AMIDIDwgPADCAyA8AMIDIDwAwgMcg04Z3+Tk5KSUDzPr9SNJsaRE0p+SIvtS135B80lX/p5J+ltSOljMs7J+wCHPYZ+U8RD3IcJbyYeS3lvZIUyW9mb4MljM09YJP+v1u5I+WtmhffLfDhbzSfDC24j+UdIV7Y74kka7RnxvhJ/1+omke/JxWGNsI35etfC19dLMev0bSQ/IDhu4kvQw6/Urr+FqifCzXv+eXB0cyCWdFfXoNDqlKUn2zF4MaD6xfnUnVyJ9Y4XfU/ZM0jeZvtsUf/zE9sIlkt5KOt/xJtgqfSOFn/X6V5Ludvg2E1u4LNElyBtgKNM751rDLSX9b1Mh2zjhbW/Mg+PbU0nXZY7EQaPFv5F06Rjx08FiftZo4W0/+3fHO/l2sJjfoEHrpI9luqdjh8OvB4v5uCzhq+iWvHKUfYTs7cT+Nj+z9VoRH20QLYXTku/crv115SL7hKZvtfS5o/SRShyVLzvCDx1ys1tkhzXp84JDL8uK8qUJbz9QUXRPSWNgg/QXdUX5MiP8uUN0v6aJYYP0qaRpwWHvmyb8u4LXJ3Q9wgHBsFvGXJuyI/zW3J02hS1Rfikz+HiIY/UIbweatpExggoOfCt4/W1TInyR8F9oS3CI8lNt77FJmiL864LXU5oTHEkLsoluE4TvFty5FKueMuv1h3biV138dYhrdRatL0Hu7q/sicycl/sapa/UF4SHl2SPJX1d+a97O+Ub4SFI2R/0+0DinX2ox1sQHjYVhZtkf2bos/QID+sdDEsVD/N7Kz3CwybpRyoe6h/Oev37MueqIzwcU/qxpFGR9DLryUQIDyFIP3GQPvZJ+g7NWmqx1w3w1JYyk7qGDtKfuS6Xh/B+SJ3Yxn1t/wxV8n3wQnqE3y54LDMl9a1KmLjUEul/WOkzhPdH8vdWdKL37kQrkT5D+OaKPpR5JjfmaoQrfQfRd14CDtylP5fb2jMIX1MBekdEr4xJE1eo6LRQ9EhsuVOH7KMmfrBOy2SPZaa8kr5Ux7SpskstGmm1ufp3ZK+UTMUjs0T4GmS/qziFyVeKs6XMZryhUbTEdSaziUGO8MeVvez9pZYyDxo/Slq2YZcSew29lz144UuUPZVZM2XatvV1HK5hLrMadO7D+XQCbqibA2XPZSZNfW7rIlL2GdYi2c98WpWiE2hDDWW6HvcV/bOksS9Rq8JreBeS7EEKb7se7/Z8+0Rmi5XWim6v4bnM8hzbGPm43lCIEb6owHopWl2wTeZ/apZML49Cj+yyeN4RVD+8zdvjPRr3DbL/omA7Gq+3KzoNSPbuHnn7ZLCYn7U9hSmQflXua9+3KwoppbnfQ/YRahdKP5r1+s//Hvt+TkEIb2c+JshemfjBXKtQUppdUpkU2duL98Lb3N01uucq3jEOED6Y6H5BgYrwvnPueNyUrkfwWng7Ihg5Hs4eseB9hH/neNyYXQQhBOFd05nPNDV4LbydJOaSzkyI7hBChE8cj/tGM0MIwrvsypz7OqsPEH6d2OEYZIdghO86HPNIE4P3wtuC1YWUJoYQInzkmL8vaWIIQXiXCJ/RvLCOr/Pho1CEf/UhTQ54+/Lnp4TfYi0Q3qVL8p8apR3K7BqSHOGGSSXd/vyUUK8EnNK4kNck3L3M44XJkc4zkfTw6kN6g87tFj6rQfahyl238hA+vvqQXqF0e4WvRbKmfZ5XH9KIZkH4KqJ7V81baz4SW/gEWbQ2ge6WVMrlYZOX9pfKZTYVKKpB3r+QTiViwA3ha8Spx+TVh/Ra0sOGlyY/PyVTh5+T2hpinbc0ASlNneQHvv8fLiHCAyA8QFty+C8qnvq7pHkhCOF9X8EWEB4ajF13vygI3SA8hILLiLIXwlO0QqtA+P3JJI0b+LlymgbhqyC2f16oGUP5uaRb+wUIXwlXMnPhH6340yOKPpKZVnBHs1C0Vklki7pcZgOwrMaffWF//uVKYZnSJAhfl/hXMkv71SXdPnvSIjwcreg92/D/yx1vMkB4b4reTdODb+VJnzZFKwDCg8/YXRKLWCI8hEJQwpPDl190ZjUWrZven5d8nkEVxgi/Jz8/JbkO6H489P32e6Q1nGrscEzuS7uR0kARfzoc8xfCQygQ4aEd2B4al6I1Q3gIgWSHAhzhwXtcdjrPB4s5KQ14n85EctvpPPXpvBAeXmLoeNwjwkMIXDoeR4QH79OZoRynFAwW8wzhwXdcN3qY+nZiCA/r0f1G7hs9fEF48Fn2eIfcPfMtnUF4WGeXZ2Q/+3iCCA/P0f1e7vtDLX1d0BbhQbNe/0q7bb/p7WJPnYAbMZZZlOjCp6HvI1ynoXZbvGnp83Llp4E2YiKzIkAi6cEOk8Pv1+nO5u27MPL5nDsBNuJwrRGfI/0Ixf9/jSJ7jc53fOt0sJinPp/7aeCyPzO0RRmym99+3/eQPQ8haJy2QPZV6YctFj2yKcyD9ttBPIhaqNMS2SVp0sa9oWz6ciUzoLRvLXPreyoTjPA7yD5qmehdK/lQhy21MfFl/6bghUf2365HLNMz9V7ug0itunYdjxv3SsX9x8HKvvKAdSKzlEaichdNCvLadTxt7Hu5jQx2Z73+Q2BtFqv61cCCDRSdgGWX3J+6h19cDxbzcagn1wlYdtiNXKbrMQ35JE+RHWT2pnoTuuzeRHhkr4zMpjBpW06444HsEbl46SxlBpMmbTvxxqc0djj7QuwwXQappNFgMX/TRtm9SWkGi3k26/XPZOaBRHi7czSfSvo8WMyXbb8Y3vTSIL0zuY3kj5JSHx+0Rnikf6ngzG0E/9v+OyOKByT8ivQX2rzH6Sqjtuap4HHR+oL0qYofRrhv8/x3CEh4K/0E6aGJwidID03wpbYIX+WqAY7S39m54tB8/vBB+Mdj3rVW+m0FauRQ5IIHEf7QaRBlCb8seP1d1VfJzt/eJv01LjUb+1BLfIBntQlfdNed11TIbpI+l3RGF6UXnB/oWT3C28GObXdfVFfhuCb9s+wpLnlB0VLdj40Q3jIteP1jXVfNSj+2smd45EU6M1TxejnTQ3/OydPT08Ef9uTk5PmJ+e8Fh96GtOQDlCZ7JOmHtk8XmQ4W8wtJOsTZ0iK8jaRFqcMl3YOwgTsVz40qZQOGsvvhi9YNj2QGgiLaGFZSmaL6Li2rDitVePuhij5YLJawBjkvpOUSSI8W4V0/HNIju6vsaZm9bKULbz/c2FH6H7Ne/5zmb1eBah/Kd5E9V8lLdFc1l+ZW5oGEIiJJX2e9/lc7ygbhR/Ufcl+B4rrsB1pK65bccHJdmW7KXdKWiaRvg8V8ih7BSN6VGUG91G7r0o8Hi/nG6SCHOFuZ8PZkY+3/OF6qXyNrS5UwjwJqIbbt/VpmItg+v7m3rm3ZWOFLkB7aR+FCro0YeNpSxGaSzsS6MlCC7E0tWjdJ/0YlzHaDIMllHrqvfInuylOaDSnOlcxEMlIceK7VRrv0xjQ6h39B+khm/sSQ9m4tS5lux+mub/RO+BXxuzLdVed7VvPgH1NJXw7pevZW+DX5E5lHAWOxWnBokTyT9E1mmsDy0G8YhPAbboCYPN97sio2Mz668AC+cMolAIQHQHgAhAdAeACEB0B4AIQHQHgAhAdAeACEB0B4QHgAhAdAeAAP+XcATGspGLMKim8AAAAASUVORK5CYII=",
                Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(imageIn, 0, imageIn.length);
        overlay.spinner = new ImageView(overlay.host.getContext());
        overlay.spinner.setImageBitmap(decodedByte);
        // Starts fully transparent; the timer below sets its visible alpha.
        overlay.spinner.setAlpha(0.0f);
        // One full turn about the view's own centre every 3000 ms, repeated without end.
        RotateAnimation anim =
                new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f
                        , Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(3000l);
        anim.setRepeatCount(Animation.INFINITE);
        overlay.spinner.startAnimation(anim);

        // Shows the spinner while a query is running; stops once the host has no context
        final Timer timer = new Timer();
        // Delay 0 and period 1000 ms give an immediate first check, then one check every second.
        // Timer tasks run on a background thread, so the alpha change is posted to the UI thread.
        // The result is alpha 0.5 while the session is querying and spinnerEnabled is true, and 0
        // otherwise.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (host.getContext() != null) {
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (session.isQuerying() && spinnerEnabled) {
                                spinner.setAlpha(0.5f);
                            } else {
                                spinner.setAlpha(0.0f);
                            }
                        }
                    });
                } else {
                    // The only place this timer is cancelled; after that the spinner keeps
                    // whatever alpha it last had.
                    timer.cancel();
                }
            }
        }, 0l, 1000l);
        // Added last so the spinner draws above the WebView, preview and controls.
        spinnerContainer.addView(overlay.spinner, spinparams);
    }

    /**
     * Posts the load to the UI thread for callers on other threads; loadUrl below calls the
     * WebView directly and needs the UI thread.
     */
    final void loadUrlOnUiThread(final String url) {
        WebOverlay overlay = this;
        overlay.host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlay.webView.loadUrl(url);
            }
        });
    }

    /**
     * Exposes the plugin to page JavaScript as a global named plugin.name(); WebView makes
     * injected objects visible only after the next page load.
     */
    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    final void addPlugin(JSPlugin plugin) {
        webView.addJavascriptInterface(plugin, plugin.name());
    }

    final void loadUrl(String url) {
        webView.loadUrl(url);
    }

    final WebView getWebView() {
        return webView;
    }

    /**
     * Returns false and changes nothing when no custom view is shown. Otherwise it removes that
     * view and puts the WebView back at index 0, then notifies the stored callback. A true result
     * tells the caller the event was handled.
     */
    final boolean hideCustomViewIfShown() {
        if (customView == null) {
            return false;
        }
        container.removeView(customView);
        customView = null;
        // Index 0 restores the WebView as the bottom layer beneath surface, preview, controls and
        // spinner.
        container.addView(webView, 0);
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        return true;
    }

    /**
     * Acts only while the spinner is showing, meaning the timer has set alpha above 0. It flashes
     * to full opacity, and a fresh one-shot Timer sets it back to 0.5 after 500 ms. If the query
     * has ended by then, the next one-second tick returns alpha to 0.
     */
    final void pulseSpinner() {
        if (spinner.getAlpha() > 0.0f) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    spinner.setAlpha(1.0f);
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            host.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    spinner.setAlpha(0.5f);
                                }
                            });
                        }
                    }, 500l);
                }
            });
        }
    }

    /**
     * Expects "capture" and/or "cancel" objects, each with "rect" as "x,y,width,height" in dp and
     * "image" as an asset path. For example, "20,40,64,64" places a 64x64dp button 20dp right and
     * 40dp down. An absent key hides that button. An IOException or JSONException stops the run
     * and leaves captureReady at its previous value.
     */
    final void configureButtons(final JSONObject config) {
        WebOverlay overlay = this;
        overlay.host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (config.has("capture")) {
                        ImageButton button = overlay.captureButton;
                        JSONObject buttonConfig = config.getJSONObject("capture");
                        // The rect must have at least four comma-separated parts; the third and
                        // fourth are width and height, not right and bottom edges.
                        String[] rect = buttonConfig.getString("rect").split(",");
                        int l  = MediaFileUtils.dpToPx(MediaFileUtils.parseAbsInt(rect[0]));
                        int t  = MediaFileUtils.dpToPx(MediaFileUtils.parseAbsInt(rect[1]));
                        int rl = MediaFileUtils.dpToPx(MediaFileUtils.parseAbsInt(rect[2]));
                        int rb = MediaFileUtils.dpToPx(MediaFileUtils.parseAbsInt(rect[3]));
                        FrameLayout.LayoutParams params =
                                new FrameLayout.LayoutParams(rl,rb);
                        button.setLayoutParams(params);
                        button.setX(l);
                        button.setY(t);
                        // The image is read from the app's assets; the stream is closed once the
                        // Drawable has been built from it.
                        InputStream ims = overlay.host.getContext().getAssets().open(buttonConfig.getString("image"));
                        Drawable d = Drawable.createFromStream(ims, null);
                        ims.close();
                        button.setImageDrawable(d);
                        button.setScaleType(ImageView.ScaleType.FIT_XY);
                        // A transparent background means only the asset image is drawn, stretched
                        // to the button bounds by FIT_XY.
                        button.setBackgroundColor(Color.TRANSPARENT);
                        button.setVisibility(View.VISIBLE);
                    } else {
                        overlay.captureButton.setVisibility(View.GONE);
                    }

                    if (config.has("cancel")) {
                        ImageButton button = overlay.cancelButton;
                        JSONObject buttonConfig = config.getJSONObject("cancel");
                        String[] rect = buttonConfig.getString("rect").split(",");
                        int l  = MediaFileUtils.dpToPx(MediaFileUtils.parseAbsInt(rect[0]));
                        int t  = MediaFileUtils.dpToPx(MediaFileUtils.parseAbsInt(rect[1]));
                        int rl = MediaFileUtils.dpToPx(MediaFileUtils.parseAbsInt(rect[2]));
                        int rb = MediaFileUtils.dpToPx(MediaFileUtils.parseAbsInt(rect[3]));
                        FrameLayout.LayoutParams params =
                                new FrameLayout.LayoutParams(rl,rb);
                        button.setLayoutParams(params);
                        button.setX(l);
                        button.setY(t);
                        InputStream ims = overlay.host.getContext().getAssets().open(buttonConfig.getString("image"));
                        Drawable d = Drawable.createFromStream(ims, null);
                        ims.close();
                        button.setImageDrawable(d);
                        button.setScaleType(ImageView.ScaleType.FIT_XY);
                        button.setBackgroundColor(Color.TRANSPARENT);
                        button.setVisibility(View.VISIBLE);
                    } else {
                        overlay.cancelButton.setVisibility(View.GONE);
                    }
                    // Controls take the surface's own params instance, so the button coordinates
                    // are measured from the preview frame's top-left corner.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)overlay.surfaceView.getLayoutParams();
                    overlay.controls.setLayoutParams(params);
                    // Set only after both buttons are configured, which is what allows
                    // showControls to display them.
                    overlay.captureReady = true;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted to the UI thread, and ignored until configureButtons has succeeded since the last
     * button click.
     */
    final void showControls() {
        WebOverlay overlay = this;
        overlay.host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (overlay.captureReady) {
                    overlay.controls.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Hides without touching captureReady, so a later showControls can bring the buttons back.
     */
    final void hideControls() {
        WebOverlay overlay = this;
        overlay.host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlay.controls.setVisibility(View.GONE);
            }
        });
    }

    /**
     * When the WebView has history, it clears mSyncReadyCalled in the current page so the previous
     * page's onPageFinished calls mSyncReady again. It then disconnects the session and goes back.
     * Returns true when the back press was handled here, false when there was no history.
     */
    final boolean handleBack() {
        if (webView.canGoBack()) {
            loadUrl("javascript:mSyncReadyCalled = false;");
            session.disconnect();
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * The Boolean is unboxed into the field, so a null argument throws a NullPointerException.
     */
    final void setSpinnerEnabled(Boolean state) {
        spinnerEnabled = state;
    }

    @Override
    public final void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        container.removeView(webView);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        container.addView(view, params);
        customViewCallback = callback;
        customView = view;
    }

    @Override
    public final void hideCustomView() {
        hideCustomViewIfShown();
    }
}
