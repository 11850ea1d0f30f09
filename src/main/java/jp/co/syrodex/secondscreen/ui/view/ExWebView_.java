/*
 * Subclass of ExWebView that exposes the AndroidAnnotations view-lookup hooks. Each build factory
 * constructs an instance and calls onFinishInflate itself, since code-created views do not get
 * that call from inflation. alreadyInflated_ makes the change notification fire once per instance.
 */
package jp.co.syrodex.secondscreen.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ExWebView_
    extends ExWebView
    implements HasViews
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ExWebView_(Context context) {
        super(context);
        init_();
    }

    public ExWebView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ExWebView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static ExWebView build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        ExWebView_ instance = new ExWebView_(context, attrs, defStyleAttr, defStyleRes);
        // Created in code rather than inflated, so onFinishInflate is invoked here to fire the
        // notification.
        instance.onFinishInflate();
        return instance;
    }

    public ExWebView_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    @Override
    public void onFinishInflate() {
        // Guards against a second notification if onFinishInflate is called again, e.g. by both a
        // factory and inflation.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier.replaceNotifier(OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_));
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches this view and its descendants by id.
        return ((T)findViewById(id));
    }

    public static ExWebView build(Context context, AttributeSet attrs, int defStyleAttr) {
        ExWebView_ instance = new ExWebView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static ExWebView build(Context context, AttributeSet attrs) {
        ExWebView_ instance = new ExWebView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ExWebView build(Context context) {
        ExWebView_ instance = new ExWebView_(context);
        instance.onFinishInflate();
        return instance;
    }

}
