/*
 * Shows a dialog-styled activity built from the CustomDialogInfo passed in the starting intent.
 * The message is always shown. A non-null positive text swaps the lone close button for yes/no
 * buttons, and a non-null check box text shows a check box tied to the stored catch-alert setting.
 * Button callbacks do not travel in the intent; the launcher sets them beforehand in static
 * listener fields on CustomDialogInfo, and finish clears them so one dialog's callback cannot fire
 * from the next. While resumed, the activity listens for version-up broadcasts.
 */
package com.pelnono.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.receiver.VersionUpNoticeReceiver;
import jp.co.syrodex.secondscreen.util.LocalBroadcastUtil;

public class CustomDialog extends Activity{


    TextView message; //コンテンツ表示エリア
    ImageView positive_button; // yesボタンエリア
    ImageView negative_button; // noボタンエリア
    ImageView close_button; // closeエリア
    ImageView check_box; // checkboxエリア
    TextView check_box_text; //checkboxtextエリア

    BroadcastReceiver mVersionUpReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);

        // create view objects
        android.view.View custom_d_layout=findViewById(R.id.custom_dialog_outside);
        message  = (TextView)findViewById(R.id.message);
        positive_button = (ImageView)findViewById(R.id.positive_button);
        close_button = (ImageView)findViewById(R.id.close_button);
        negative_button = (ImageView)findViewById(R.id.negative_button);
        check_box = (ImageView)findViewById(R.id.check_box);
        check_box_text =(TextView)findViewById(R.id.check_box_text);

        // set value from intent

        CustomDialogInfo info = getIntent().getExtras().getParcelable(CustomDialogInfo.BUNDLE_KEY);
        String msg = info.getMsg();
        String posiText = info.getPosiText();
        info.getNegaText();
        String checkBoxText = info.getCheckBoxText();
        Boolean checkBoxEnabled = info.getCheckBoxEnabled();

        // A tap that reaches the outer layout closes the dialog without calling any listener.
        custom_d_layout.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View view) {
                finish();
            }
        });
        // setting view
        message.setText(msg);
        // Only posiText decides the button set. When it is present, both yes and no buttons appear
        // even if negaText is null; when it is absent, only the close button shows. GONE removes
        // the close button from the layout, while INVISIBLE keeps the other buttons' space.
        if(posiText == null){
            positive_button.setVisibility(View.INVISIBLE);
            negative_button.setVisibility(View.INVISIBLE);
            close_button.setVisibility(View.VISIBLE);
        }else{
            positive_button.setVisibility(View.VISIBLE);
            negative_button.setVisibility(View.VISIBLE);
            close_button.setVisibility(View.GONE);
        }

        // DialogUtil never sets a check box text, so dialogs opened through it hide the check box.
        if(checkBoxText==null){
            check_box_text.setVisibility(View.GONE);
            check_box.setVisibility(View.GONE);
        }else{
            check_box_text.setVisibility(View.VISIBLE);
            check_box.setVisibility(View.VISIBLE);
            check_box_text.setText(checkBoxText);
            check_box.setEnabled(checkBoxEnabled);
        }

        //add action
        close_button.setOnClickListener(new android.view.View.OnClickListener(){

            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });

        positive_button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // The listener is read from the static field at tap time, so it is whichever
                // listener was last assigned before the tap, including one set by a later launch.
                if(CustomDialogInfo.mOnPositiveButtonClickListener != null){
                    CustomDialogInfo.mOnPositiveButtonClickListener.onPositiveButtonClick(view);
                }
                // Because finish nulls the static listeners right after the callback runs, a
                // second tap finds no listener, and each assigned callback fires at most once.
                finish();
            }
        });

        negative_button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                if(CustomDialogInfo.mOnNegativeButtonClickListener != null){
                    CustomDialogInfo.mOnNegativeButtonClickListener.onNegativeButtonClick(view);
                }
                finish();
            }
        });
        // The check box uses its selected state, not its enabled state, to show the stored flag.
        // Each tap flips both the view and the persisted value.
        check_box.setSelected(PersistentManager.isCatchAlertEnabled());
        check_box.setOnClickListener(new android.view.View.OnClickListener(){

            @Override
            public void onClick(android.view.View view) {
                if(check_box.isSelected()){
                    check_box.setSelected(false);
                    PersistentManager.setCatchAlertEnabled(false);
                }else{
                    check_box.setSelected(true);
                    PersistentManager.setCatchAlertEnabled(true);
                }

            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is created on each resume and unregistered in onPause, so registrations
        // stay paired across pause/resume cycles.
        this.mVersionUpReceiver = new VersionUpNoticeReceiver(this);
        LocalBroadcastUtil.register(mVersionUpReceiver, "notificationVersionUp");
        ContextManager.updateStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastUtil.unregister(mVersionUpReceiver);
    }

    @Override
    public void finish() {
        // The close button, both answer buttons, the outside tap and dismiss all end here, so the
        // static callbacks are dropped whenever the dialog closes through them.
        CustomDialogInfo.mOnPositiveButtonClickListener = null;
        CustomDialogInfo.mOnNegativeButtonClickListener = null;
        CustomDialogInfo.mOnCheckboxClickListener = null;

        super.finish();
    }

    public void dismiss(){
        finish();
    }

}
