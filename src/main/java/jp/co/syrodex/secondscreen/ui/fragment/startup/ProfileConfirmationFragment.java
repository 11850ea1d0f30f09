/*
 * Startup screen that shows the chosen profile for confirmation and registers it with the server
 * when Yes is pressed. The labels come from the fragment arguments, but the values it submits are
 * read from ProfileInputFragment's static fields, so the input screen must have set them first. A
 * successful registration saves the confirm key, turns on both push settings and moves on to the
 * tutorial. Any other result shows a toast and re-enables Yes. The isSecond flag blocks repeat
 * submissions and keeps No inactive while a request is running.
 */
package jp.co.syrodex.secondscreen.ui.fragment.startup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.pelnono.util.SharedpreferencesManager;

import java.util.Map;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.ui.activity.StartupActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;
import jp.co.syrodex.secondscreen.util.DeviceUtil;
import jp.co.syrodex.secondscreen.util.MapUtil;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment
public class ProfileConfirmationFragment extends BaseFragment {

    /*-----------------------------------------------------
        public methods
    -----------------------------------------------------*/
    public ProfileConfirmationFragment() {
    }

    /*-----------------------------------------------------
        protected methods
    -----------------------------------------------------*/
    /*-----------------------------------------------------
        UIEvent
    -----------------------------------------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated here instead of through the annotation, so every view lookup
        // below is done by hand.
        mRootLayout = inflater.inflate(R.layout.fragment_startup_profile_confirmation, container, false);

        titleText = (TextView) mRootLayout.findViewById(R.id.titlebar_txt_title);

        ImageButton backImageBtn = (ImageButton) mRootLayout.findViewById(R.id.titlebar_btn_back);
        // The back button is hidden, so leaving this screen happens only through the No button.
        backImageBtn.setVisibility(View.GONE);
        titleText.setText("プロフィール確認");

        profile_confirm_gender = (TextView) mRootLayout.findViewById(R.id.fragment_startup_profile_confirmation_lbl_gender);
        profile_confirm_year_of_birth = (TextView) mRootLayout.findViewById(R.id.fragment_startup_profile_confirmation_lbl_birth_year);
        profile_confirm_address = (TextView) mRootLayout.findViewById(R.id.fragment_startup_profile_confirmation_lbl_prefecture);
        profile_confirm_positive_button = (ImageView) mRootLayout.findViewById(R.id.fragment_startup_profile_confirmation_btn_yes);
        profile_confirm_negative_button = (ImageView) mRootLayout.findViewById(R.id.fragment_startup_profile_confirmation_btn_no);


        // The arguments must be non-null and hold these three label keys, or the setText calls
        // throw or show empty text.
        Bundle args = getArguments();
        profile_confirm_gender.setText(args.getString("gender_label"));
        profile_confirm_year_of_birth.setText(args.getString("year_label"));
        profile_confirm_address.setText(args.getString("prefecture_label"));




        return mRootLayout;
    }

    @Click(R.id.fragment_startup_profile_confirmation_btn_yes)
    protected void buttonYesPressed() {
        // isSecond is true while a registration is in flight, which prevents duplicate requests
        // from repeated taps.
        if (isSecond) {
            return;
        }

        // if it is offline, stop request
        if (! NetworkManager.checkReachable(getActivity())) {
            // When offline, nothing is disabled or flagged, so the user can tap again once
            // connected.
            return;
        }

        // disable button
        profile_confirm_positive_button.setEnabled(false);
        // An alpha of 127 out of 255 dims the button to about half opacity as a visual sign that
        // it is disabled.
        profile_confirm_positive_button.setImageAlpha(127);
        isSecond = true;

        // show HUD
        ContextManager.showHUD(getActivity(), "読み込み中");

        // request to set profile
        String gender = Integer.toString(ProfileInputFragment.selectGender);
        // Keeps only the first four characters, so a value such as "1985xx" becomes "1985". A
        // value shorter than four characters throws StringIndexOutOfBoundsException.
        String yearOfBirth = ProfileInputFragment.selectYearOfBirth.substring(0, 4);
        // These static fields are shared with ProfileInputFragment, and their values reflect the
        // most recent selection made there.
        String address = Integer.toString(ProfileInputFragment.selectAddress_code);

        // A UUID is stored before the request and read back from storage, so the stored value is
        // the one sent as the member ID.
        PersistentManager.setUuid(DeviceUtil.getUuid());
        // Task.UI_THREAD_EXECUTOR runs the continuation on the main thread, which lets it touch
        // views and show toasts directly.
        ApiManager.addMember(PersistentManager.getUuid(), gender, yearOfBirth, address).continueWith(
                new Continuation<Map<String, Object>, Void>() {
                    @Override
                    public Void then(Task<Map<String, Object>> task) throws Exception {
                        // The HUD is dismissed before the result is checked, so it closes on both
                        // the success and the failure paths.
                        ContextManager.dismissHUD(getActivity());

                        if (task.isCompleted()) {
                            Map data = (Map<String, Object>) task.getResult();

                            // Only a completed task whose data counts as a success takes this
                            // branch, and every other outcome falls through to the failure
                            // handling.
                            if (ApiManager.isSuccess(data)) {
                                // set confirmation key to shared preferences
                                Map map1 = (Map) ApiManager.getData(data);
                                String confirm_key = MapUtil.getStringValue(map1, "confirm_key");
                                // The confirm_key value from the response data is stored in shared
                                // preferences.
                                SharedpreferencesManager.getIncetance().setConfirmKey(confirm_key);

                                // set push notification status to shared preferences
                                SharedpreferencesManager.getIncetance().setPushNotificationEnabled(true);
                                SharedpreferencesManager.getIncetance().setDisasterPushNotificationEnabled(true);

                                // show tutorial
                                ((StartupActivity) getActivity()).showTutorial();
                                // Returning here skips the failure handling below, so the button
                                // stays disabled while the tutorial is shown.
                                return null;
                            }
                        }

                        Toast.makeText(getActivity(), "プロフィールの登録に失敗しました", Toast.LENGTH_SHORT).show();

                        // reenable button
                        isSecond = false;
                        profile_confirm_positive_button.setEnabled(true);
                        profile_confirm_positive_button.setImageAlpha(255);

                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    @Click(R.id.fragment_startup_profile_confirmation_btn_no)
    protected void buttonNoPressed() {
        if (isSecond) {
            return;
        }

        // A No tap is ignored while the Yes button is held down.
        if (profile_confirm_positive_button.isPressed()) {
            return;
        }


        // Behaves like the system back button and returns to the previous startup screen.
        getActivity().onBackPressed();
}

    /**
     * The views are looked up in onCreateView and remain set after the view is destroyed.
     */
    TextView profile_confirm_gender;
    TextView profile_confirm_year_of_birth;
    TextView profile_confirm_address;
    ImageView profile_confirm_positive_button;
    ImageView profile_confirm_negative_button;
    TextView titleText;

    View mRootLayout;
    /**
     * Set when a registration request starts and cleared only on failure.
     */
    boolean isSecond;

}
