/*
 * Shows a title and message passed as intent extras on a dialog-style screen and closes when its
 * close button is tapped; the fields are filled by annotation-driven injection before afterViews
 * runs.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import android.app.Activity;
import android.widget.TextView;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * A push message received while the app is in front, shown as a dialog over it.
 */
@EActivity(R.layout.activity_call_dialog)
public class CallDialogActivity extends Activity {

    @Extra
    String title;

    @Extra
    String message;

    @ViewById(R.id.activity_call_dialog_txt_title)
    TextView mTextTitle;

    @ViewById(R.id.activity_call_dialog_txt_message)
    TextView mTextMessage;

    @AfterViews
    protected void afterViews() {
        // Either text may be null when its extra was absent, which leaves that view empty.
        mTextTitle.setText(title);
        mTextMessage.setText(message);
    }

    @Click(R.id.activity_call_dialog_btn_close)
    protected void buttonClosePressed() {
        finish();
    }
}
