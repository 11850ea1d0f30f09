/*
 * Extends AudioCatchResultFragment to copy its arguments into the parent's fields, bind its views
 * and click handlers once the view exists, and skip animation calls after the view is gone. In
 * onCreate, the fragment installs its own notifier so that init_ registers it as the view listener
 * and injects the arguments before the parent's onCreate runs. onCreateView supplies the layout
 * and clears viewDestroyed_, and onViewCreated fires the notifier. That call reaches
 * onViewChanged, which looks up the views, attaches the button handlers and finally calls
 * afterView. onDestroyView nulls every view field and sets viewDestroyed_ back to true, which
 * makes the five guarded start*Animation overrides return without doing anything. FragmentBuilder_
 * fills the argument Bundle with the same keys that injectFragmentArguments_ reads.
 */
package jp.co.syrodex.secondscreen.ui.fragment.audiocatch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AudioCatchResultFragment_
    extends AudioCatchResultFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Bundle keys read in injectFragmentArguments_. The builder writes the same strings as
     * literals, so renaming a key here means changing the matching builder method too.
     */
    public final static String SOUND_LINKAGE_ID_ARG = "sound_linkage_id";
    public final static String IS_DUPLICATE_ARG = "is_duplicate";
    public final static String M_SIGNED_IN_ARG = "signed_in";
    public final static String IS_LINKAGE_ARG = "is_linkage";
    public final static String M_ON_AIR_DATE_ARG = "onair_date";
    public final static String M_PROGRAM_NAME_ARG = "program_name";
    public final static String M_IMAGE_URL_ARG = "image_url";
    public final static String M_EVENT_ID_ARG = "event_id";
    public final static String M_MILE_ARG = "mile";
    /**
     * Holds the listeners registered while it is installed in onCreate, and is fired from
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Starts true, so animation calls made before onCreateView or after onDestroyView are dropped.
     * Volatile makes the latest write visible to a read on any thread.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was installed, so it can be restored
        // afterwards. The registration in init_ goes into this fragment's notifier only because it
        // is installed during that call.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the parent's fields already hold the argument values when
        // its onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the earlier notifier, so later registrations by other objects do not land in
        // this fragment's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null when no view exists, either before onCreateView or after onDestroyView. The
     * cast is unchecked, so asking for the wrong view type fails with ClassCastException at the
     * caller's assignment.
     */
    public<T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the parent's onCreateView wins. The layout below is inflated only
        // when the parent returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_audio_catch_result, container, false);
        }
        // Cleared here, so the animation overrides run from this point until onDestroyView.
        viewDestroyed_ = false;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every view reference so that none outlives the destroyed view. The flag is set
        // last, which blocks the animation overrides from then on.
        contentView_ = null;
        mImageBg1 = null;
        mImageBg2 = null;
        mProgramArea = null;
        mImageTitle = null;
        mTextProgramName = null;
        mFadeInArea = null;
        mMileArea = null;
        mTextMile1 = null;
        mTextMile2 = null;
        mTextMile3 = null;
        mActionArea = null;
        mButtonRegister = null;
        mShareArea = null;
        mGochanArea = null;
        mImageGochan = null;
        mPopup = null;
        mWebView = null;
        viewDestroyed_ = true;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on each registered listener, which here is this fragment, passing
        // this as the HasViews source.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AudioCatchResultFragment_ .FragmentBuilder_ builder() {
        return new AudioCatchResultFragment_ .FragmentBuilder_();
    }

    /**
     * A lookup yields null if the layout lacks the id or no view exists. The clickable views are
     * therefore null-checked before a handler is attached, while the other fields are simply left
     * null. afterView runs last, after every field has been assigned.
     */
    public void onViewChanged(HasViews hasViews) {
        mImageBg1 = ((ImageView) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_img_bg1));
        mImageBg2 = ((ImageView) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_img_bg2));
        mProgramArea = ((View) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_program_area));
        mImageTitle = ((ImageView) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_img_title));
        mTextProgramName = ((TextView) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_txt_program_name));
        mFadeInArea = ((View) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_fade_in_area));
        mMileArea = ((View) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_mile_area));
        mTextMile1 = ((TextView) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_txt_mile1));
        mTextMile2 = ((TextView) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_txt_mile2));
        mTextMile3 = ((TextView) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_txt_mile3));
        mActionArea = ((View) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_action_area));
        mButtonRegister = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_btn_register));
        mShareArea = ((View) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_share_area));
        mGochanArea = ((View) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_gochan_area));
        mImageGochan = ((ImageView) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_img_gochan));
        mPopup = ((View) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_popup));
        mWebView = ((WebView) hasViews.internalFindViewById(R.id.fragment_audio_catch_result_popup_webview));
        // These four views are kept only as locals; they need a click handler and nothing more.
        View view_btn_twitter = hasViews.internalFindViewById(R.id.fragment_audio_catch_result_btn_twitter);
        View view_btn_facebook = hasViews.internalFindViewById(R.id.fragment_audio_catch_result_btn_facebook);
        View view_btn_line = hasViews.internalFindViewById(R.id.fragment_audio_catch_result_btn_line);
        View view_popup_btn_close = hasViews.internalFindViewById(R.id.fragment_audio_catch_result_popup_close);
        if (mButtonRegister!= null) {
            mButtonRegister.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    AudioCatchResultFragment_ .this.buttonRegisterPressed();
                }

            }
            );
        }
        if (view_btn_twitter!= null) {
            view_btn_twitter.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    AudioCatchResultFragment_ .this.buttonTwitterPressed();
                }

            }
            );
        }
        if (view_btn_facebook!= null) {
            view_btn_facebook.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    AudioCatchResultFragment_ .this.buttonFacebookPressed();
                }

            }
            );
        }
        if (view_btn_line!= null) {
            view_btn_line.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    AudioCatchResultFragment_ .this.buttonLinePressed();
                }

            }
            );
        }
        if (view_popup_btn_close!= null) {
            view_popup_btn_close.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    AudioCatchResultFragment_ .this.buttonClosePressed();
                }

            }
            );
        }
        afterView();
    }

    /**
     * A field is overwritten only when its key is present, so a missing key, or a null Bundle,
     * leaves the parent's current value in place. For example, arguments {signed_in: true,
     * event_id: "e1"} set mSignedIn to true and mEventId to "e1" and touch nothing else.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(M_SIGNED_IN_ARG)) {
                mSignedIn = args_.getBoolean(M_SIGNED_IN_ARG);
            }
            if (args_.containsKey(M_EVENT_ID_ARG)) {
                mEventId = args_.getString(M_EVENT_ID_ARG);
            }
            if (args_.containsKey(M_ON_AIR_DATE_ARG)) {
                mOnAirDate = args_.getString(M_ON_AIR_DATE_ARG);
            }
            if (args_.containsKey(M_IMAGE_URL_ARG)) {
                mImageUrl = args_.getString(M_IMAGE_URL_ARG);
            }
            if (args_.containsKey(M_PROGRAM_NAME_ARG)) {
                mProgramName = args_.getString(M_PROGRAM_NAME_ARG);
            }
            if (args_.containsKey(M_MILE_ARG)) {
                mMile = args_.getString(M_MILE_ARG);
            }
            if (args_.containsKey(IS_LINKAGE_ARG)) {
                isLinkage = args_.getBoolean(IS_LINKAGE_ARG);
            }
            if (args_.containsKey(SOUND_LINKAGE_ID_ARG)) {
                soundLinkageId = args_.getString(SOUND_LINKAGE_ID_ARG);
            }
            if (args_.containsKey(IS_DUPLICATE_ARG)) {
                isDuplicate = args_.getBoolean(IS_DUPLICATE_ARG);
            }
        }
    }

    @Override
    protected void startAnimation() {
        // Same guard as in the other start*Animation overrides: once the view is destroyed, the
        // call is ignored instead of reaching the parent.
        if (viewDestroyed_) {
            return ;
        }
        super.startAnimation();
    }

    @Override
    protected void startBackgroundAnimation(final int from, final int to) {
        if (viewDestroyed_) {
            return ;
        }
        super.startBackgroundAnimation(from, to);
    }

    @Override
    protected void startZoomAnimation(final int from, final int to, final int scale) {
        if (viewDestroyed_) {
            return ;
        }
        super.startZoomAnimation(from, to, scale);
    }

    @Override
    protected void startFadeInAnimation(final int from, final int to) {
        if (viewDestroyed_) {
            return ;
        }
        super.startFadeInAnimation(from, to);
    }

    @Override
    protected void startGochanAnimation(final int from, final int to) {
        if (viewDestroyed_) {
            return ;
        }
        super.startGochanAnimation(from, to);
    }

    /**
     * Each setter writes one key into the inherited args Bundle and returns this for chaining. For
     * example, builder().mSignedIn(true).mEventId("e1").build() yields a fragment whose arguments
     * hold those two entries, and injectFragmentArguments_ copies them into fields during
     * onCreate.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<AudioCatchResultFragment_ .FragmentBuilder_, AudioCatchResultFragment>
    {


        @Override
        public AudioCatchResultFragment build() {
            // Every build call creates a new fragment that is handed the same args Bundle.
            AudioCatchResultFragment_ fragment_ = new AudioCatchResultFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public AudioCatchResultFragment_ .FragmentBuilder_ mSignedIn(boolean mSignedIn) {
            args.putBoolean("signed_in", mSignedIn);
            return this;
        }

        public AudioCatchResultFragment_ .FragmentBuilder_ mEventId(String mEventId) {
            args.putString("event_id", mEventId);
            return this;
        }

        public AudioCatchResultFragment_ .FragmentBuilder_ mOnAirDate(String mOnAirDate) {
            args.putString("onair_date", mOnAirDate);
            return this;
        }

        public AudioCatchResultFragment_ .FragmentBuilder_ mImageUrl(String mImageUrl) {
            args.putString("image_url", mImageUrl);
            return this;
        }

        public AudioCatchResultFragment_ .FragmentBuilder_ mProgramName(String mProgramName) {
            args.putString("program_name", mProgramName);
            return this;
        }

        public AudioCatchResultFragment_ .FragmentBuilder_ mMile(String mMile) {
            args.putString("mile", mMile);
            return this;
        }

        public AudioCatchResultFragment_ .FragmentBuilder_ isLinkage(boolean isLinkage) {
            args.putBoolean("is_linkage", isLinkage);
            return this;
        }

        public AudioCatchResultFragment_ .FragmentBuilder_ soundLinkageId(String soundLinkageId) {
            args.putString("sound_linkage_id", soundLinkageId);
            return this;
        }

        public AudioCatchResultFragment_ .FragmentBuilder_ isDuplicate(boolean isDuplicate) {
            args.putBoolean("is_duplicate", isDuplicate);
            return this;
        }

    }

}
