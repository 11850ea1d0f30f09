/*
 * Subclass of AppActivity that wires its views and background work. onCreate registers this
 * instance for view-change callbacks, lets AppActivity run its own onCreate, then sets the
 * activity_app layout, whose setContentView fires onViewChanged. That callback looks up header and
 * footer views into the inherited fields, attaches click handlers that forward to AppActivity's
 * press methods, and calls afterViews last. registerGcm is moved onto a background thread, and
 * IntentBuilder_ builds intents that start this activity from a context or from either fragment
 * type.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.SecondScreenApplication_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppActivity_
		extends AppActivity
		implements HasViews, OnViewChangedListener {

	/**
	 * onViewChanged is reached through this per-instance notifier each time one of the
	 * setContentView variants below runs.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Installing this notifier before init_ makes the listener registration in init_ attach to
		// it; the previous notifier is restored right after super.onCreate, before the layout is
		// set.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		// init_ runs before super.onCreate, so application is already assigned when AppActivity's
		// onCreate runs.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// The layout is set only after super.onCreate, so the view fields are still null during
		// AppActivity's onCreate and are filled by the onViewChanged this call triggers.
		setContentView(R.layout.activity_app);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Unchecked cast to whatever type the caller expects; a mismatch surfaces as a
		// ClassCastException at the caller's assignment.
		return (T) findViewById(id);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		application = SecondScreenApplication_.getInstance();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Every setContentView variant notifies, so replacing the content re-binds the view
		// fields, re-attaches listeners and runs afterViews again.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static AppActivity_.IntentBuilder_ intent(Context context) {
		return new AppActivity_.IntentBuilder_(context);
	}

	public static AppActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
		return new AppActivity_.IntentBuilder_(supportFragment);
	}

	public static AppActivity_.IntentBuilder_ intent(Fragment fragment) {
		return new AppActivity_.IntentBuilder_(fragment);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		header = hasViews.internalFindViewById(R.id.activity_app_header);
		footer = hasViews.internalFindViewById(R.id.activity_app_footer);
		headerButtonHelp = hasViews.internalFindViewById(R.id.header_btn_help);
		headerViewMember = hasViews.internalFindViewById(R.id.header_view_member);
		headerViewNonMember = hasViews.internalFindViewById(R.id.header_view_non_member);
		headerButtonSignup = ((ImageButton) hasViews.internalFindViewById(R.id.header_btn_signup));
		headerButtonExchange = ((ImageButton) hasViews.internalFindViewById(R.id.header_btn_exchange));
		headerTextMile = ((TextView) hasViews.internalFindViewById(R.id.header_txt_mile));
		// footerButtons holds only the footer views found in the layout, in the order timeline, my
		// page, audio catch, TV guide, info; a layout lacking the audio-catch button, for example,
		// yields a four-element list and that button gets no listener.
		ArrayList<View> _footerButtons = new ArrayList<>();
		View _footerBtnTimeline = hasViews.internalFindViewById(R.id.footer_btn_timeline);
		View _footerBtnMypage = hasViews.internalFindViewById(R.id.footer_btn_mypage);
		View _footerBtnAudioCatch = hasViews.internalFindViewById(R.id.footer_btn_audio_catch);
		View _footerBtnTvGuide = hasViews.internalFindViewById(R.id.footer_btn_tv_guide);
		View _footerBtnInfo = hasViews.internalFindViewById(R.id.footer_btn_info);
		if (_footerBtnTimeline != null) {
			_footerButtons.add(_footerBtnTimeline);
			_footerBtnTimeline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppActivity_.this.footerButtonTimelinePressed();
				}
			});
		}
		if (_footerBtnMypage != null) {
			_footerButtons.add(_footerBtnMypage);
			_footerBtnMypage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppActivity_.this.footerButtonMyPagePressed();
				}
			});
		}
		if (_footerBtnAudioCatch != null) {
			_footerButtons.add(_footerBtnAudioCatch);
			_footerBtnAudioCatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppActivity_.this.footerButtonAudioCatchPressed();
				}
			});
		}
		if (_footerBtnTvGuide != null) {
			_footerButtons.add(_footerBtnTvGuide);
			_footerBtnTvGuide.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppActivity_.this.footerButtonTvGuidePressed();
				}
			});
		}
		if (_footerBtnInfo != null) {
			_footerButtons.add(_footerBtnInfo);
			_footerBtnInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppActivity_.this.footerButtonInfoPressed();
				}
			});
		}
		// Header buttons are null-checked like the footer ones but are not collected into any
		// list.
		if (headerButtonHelp != null) {
			headerButtonHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppActivity_.this.headerButtonHelpPressed();
				}
			});
		}
		if (headerButtonSignup != null) {
			headerButtonSignup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppActivity_.this.headerButtonSignupPressed();
				}
			});
		}
		if (headerButtonExchange != null) {
			headerButtonExchange.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppActivity_.this.headerButtonExchangePressed();
				}
			});
		}
		// Assigned after every listener is attached and just before afterViews, so afterViews sees
		// the complete list and all header fields.
		footerButtons = _footerButtons;
		afterViews();
	}

	@Override
	protected void registerGcm() {
		// Runs AppActivity's registerGcm on a background thread with no delay, so the caller
		// returns immediately.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					AppActivity_.super.registerGcm();
				} catch (Throwable e) {
					// Any Throwable from registration is passed to the default uncaught-exception
					// handler rather than being swallowed by the executor.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public static class IntentBuilder_
			extends ActivityIntentBuilder<IntentBuilder_> {

		/**
		 * At most one of these two fields is set, depending on which constructor was used;
		 * startForResult checks them to choose who starts the activity.
		 */
		private Fragment fragment_;
		private android.support.v4.app.Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, AppActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			super(fragment.getActivity(), AppActivity_.class);
			fragment_ = fragment;
		}

		public IntentBuilder_(android.support.v4.app.Fragment fragment) {
			super(fragment.getActivity(), AppActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// Precedence is support fragment, then platform fragment, then an Activity context; a
			// fragment that starts the activity receives the result in its own onActivityResult.
			if (fragmentSupport_!= null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else {
				if (fragment_!= null) {
					fragment_.startActivityForResult(intent, requestCode, lastOptions);
				} else {
					if ((context instanceof Activity)) {
						ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
					} else {
						// With a non-Activity context there is nothing to return a result to, so
						// the activity is started plainly and requestCode is ignored.
						context.startActivity(intent, lastOptions);
					}
				}
			}
			return new PostActivityStarter(context);
		}
	}

}
