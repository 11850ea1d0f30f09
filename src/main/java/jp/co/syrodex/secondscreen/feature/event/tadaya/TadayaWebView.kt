/*
 * A WebView that adds no behaviour: its three constructors pass their arguments unchanged to
 * WebView's, so layout XML can inflate it with or without a style attribute.
 */
package jp.co.syrodex.secondscreen.feature.event.tadaya

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * Terms page inside the registration form.
 */
class TadayaWebView : WebView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

}
