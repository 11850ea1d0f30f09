/*
 * First step of the quit flow: shows one radio button per reason fetched from the API, enables
 * Next only once a reason is chosen, and passes the chosen reason key plus the free text to the
 * activity's second page. mAnswers and mCurrentAnswer are instance fields, so when the view is
 * rebuilt on the same instance, afterViews redraws from the cached answers instead of calling the
 * API again. loadAnswers builds the buttons on the UI thread after a successful fetch, and each
 * button click stores its key and refreshes the Next button.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings.quit;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Strings;

import java.util.Map;
import java.util.Set;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;
import jp.co.syrodex.secondscreen.util.ToastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_quit_page1)
public class QuitPage1Fragment extends BaseFragment {
    @ViewById(R.id.fragment_settings_quit_page1_radio_area)
    RadioGroup mRadioArea;
    @ViewById(R.id.fragment_settings_quit_page1_txt_details)
    EditText mTextDetails;
    @ViewById(R.id.fragment_settings_quit_page1_btn_next)
    Button mButtonNext;

    /**
     * Key stored in the selected button's tag, not its label text; null or empty means no reason
     * has been chosen.
     */
    String mCurrentAnswer;
    String mDetails;
    /**
     * Reason key to label text from the API; null until loaded, which is what makes afterViews
     * fetch it.
     */
    Map<String, String> mAnswers;

    @AfterViews
    protected void afterViews() {
        setupTitlebar("退会", true);

        // The first view creation fetches; later ones only rebuild the buttons from the cached
        // map.
        if (mAnswers == null) {
            loadAnswers();
        } else {
            buildAnswerButtons();
            mTextDetails.setText(mDetails);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard the details field may have opened before the fragment leaves the
        // screen.
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void loadAnswers() {
        // With no reachable network nothing is fetched and no message is shown, so no reason
        // buttons are added.
        if (!NetworkManager.checkReachable(getActivity())) {
            return;
        }

        // The continuation runs on the UI thread executor so it may touch views; a non-success
        // response is ignored silently, while a faulted or cancelled task shows a toast.
        ApiManager.getDelReason().continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                if (!task.isFaulted() && !task.isCancelled()) {
                    Map<String, Object> result = task.getResult();

                    if (ApiManager.isSuccess(result)) {
                        // Unchecked cast: the data payload is taken to map string keys to string
                        // labels.
                        mAnswers = (Map<String, String>) ApiManager.getData(result);
                        buildAnswerButtons();
                    }
                } else {
                    ToastUtil.showShortToast("通信に失敗しました");
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void buildAnswerButtons() {
        // Called both from afterViews and from the fetch callback, so either may run before the
        // other's input exists; each returns here until both are present.
        if ((mRadioArea == null) || (mAnswers == null)) {
            return;
        }

        // Clearing first keeps a rebuild from duplicating buttons.
        mRadioArea.removeAllViews();

        Set<String> keys = mAnswers.keySet();

        // Button order follows the key set's iteration order of whatever map the API returned.
        for (String key : keys) {
            RadioButton button = new RadioButton(getActivity());
            // A generated unique id is needed so that RadioGroup.check can target this button.
            button.setId(View.generateViewId());
            button.setTag(key);
            button.setText(mAnswers.get(key));
            button.setTextColor(getResources().getColor(R.color.text_default));
            button.setButtonDrawable(R.drawable.appholotheme_btn_radio_holo_light);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag, not the label, is kept as the answer, and updateView enables Next
                    // right away.
                    mCurrentAnswer = (String) v.getTag();
                    updateView();
                }
            });

            mRadioArea.addView(button, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));

            // Restores the earlier choice after a rebuild; for example, with mCurrentAnswer "2"
            // only the button tagged "2" is checked.
            if (!Strings.isNullOrEmpty(mCurrentAnswer) && key.equals(mCurrentAnswer)) {
                mRadioArea.check(button.getId());
            }
        }
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void updateView() {
        // Next stays disabled and half transparent until a reason key exists.
        if (Strings.isNullOrEmpty(mCurrentAnswer)) {
            mButtonNext.setEnabled(false);
            mButtonNext.setAlpha(0.5f);
        } else {
            mButtonNext.setEnabled(true);
            mButtonNext.setAlpha(1.0f);
        }
    }

    @Click(R.id.fragment_settings_quit_page1_btn_back)
    protected void buttonBackPressed() {
        getFragmentManager().popBackStack();
    }

    @Click(R.id.fragment_settings_quit_page1_btn_next)
    protected void buttonNextPressed() {
        // Details may be empty; only the reason gates the Next button.
        String reason = mCurrentAnswer;
        String details = mTextDetails.getText().toString();

        ((AppActivity) getActivity()).showQuitPage2(reason, details);
    }
}
