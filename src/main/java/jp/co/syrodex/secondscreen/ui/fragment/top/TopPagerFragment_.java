/*
 * Subclass of TopPagerFragment that supplies its view, binds its header widgets and click
 * handlers, and injects its TVProgram argument. onCreate registers this fragment with its own
 * OnViewChangedNotifier and reads the arguments before the parent's onCreate runs. onCreateView
 * then supplies the view, and onViewCreated fires the notifier, so onViewChanged looks up the
 * widgets, wires their clicks and finally calls afterViews. onDestroyView clears those references
 * and raises viewDestroyed_, which applyData and updateState check before running the parent's
 * code on the UI thread.
 */
package jp.co.syrodex.secondscreen.ui.fragment.top;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.model.TVProgram;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TopPagerFragment_
		extends jp.co.syrodex.secondscreen.ui.fragment.top.TopPagerFragment
		implements HasViews, OnViewChangedListener {
	/**
	 * Bundle key for the program; the builder and injectFragmentArguments_ both use this same
	 * string as a literal.
	 */
	public static final String M_TV_PROGRAM_ARG = "tv_program";

	/**
	 * Per-fragment notifier; listeners registered while it is the current static notifier are
	 * called from onViewCreated.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private View contentView_;
	/**
	 * Starts true so tasks posted before onCreateView are skipped; volatile because lifecycle
	 * methods write it and posted runnables read it.
	 */
	private volatile boolean viewDestroyed_ = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Makes this notifier current so the registration inside init_ attaches to it; the
		// previous one is restored afterwards so later registrations elsewhere are not captured.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
		// Runs before super.onCreate, so mTvProgram is already set when the parent's onCreate
		// executes.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	/**
	 * The mechanism by which the caller can get a view by given id.
	 * 
	 * @param id
	 *            The id of the view to get.
	 * @return The view of the given id from the corresponding XML file of
	 *         its containing class.
	 */
	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Yields null before onCreateView or after onDestroyView, so lookups in onViewChanged
		// return null and its null checks skip the listeners.
		return (this.contentView_ == null) ? null : ((T) this.contentView_.findViewById(id));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view from the parent wins; fragment_top_pager is inflated only when the parent returns
		// null.
		this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (this.contentView_ == null) {
			this.contentView_ = inflater.inflate(R.layout.fragment_top_pager, container, false);
		}
		// From here on, applyData and updateState tasks reach the parent.
		this.viewDestroyed_ = false;
		return this.contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping every view reference lets the old hierarchy be freed while the fragment
		// instance outlives its view.
		this.contentView_ = null;
		this.mHeaderImageThumb = null;
		this.mHeaderTextNowOnAir = null;
		this.mHeaderTextTime = null;
		this.mHeaderTextOnAirTime = null;
		this.mHeaderTextTitle = null;
		this.mHeaderButtonBookmark = null;
		this.mButtonDetail = null;
		this.mButtonBack = null;
		this.viewDestroyed_ = true;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		injectFragmentArguments_();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Calls onViewChanged on each registered listener, here this fragment, now that the view
		// exists.
		this.onViewChangedNotifier_.notifyViewChanged(this);
	}

	/**
	 * A static factory method for building the fragment with parameters. Use
	 * this method to instantiate the fragment despite the required parameters
	 * are passed to the {@link #setArguments(android.os.Bundle)}.
	 */
	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	public void onViewChanged(HasViews hasViews) {
		this.mHeaderImageThumb = ((ImageView) hasViews.internalFindViewById(R.id.fragment_top_pager_header_img_thumb));
		this.mHeaderTextNowOnAir = ((TextView) hasViews.internalFindViewById(R.id.fragment_top_pager_header_txt_now_onair));
		this.mHeaderTextTime = ((TextView) hasViews.internalFindViewById(R.id.fragment_top_pager_header_txt_time));
		this.mHeaderTextOnAirTime = ((TextView) hasViews.internalFindViewById(R.id.fragment_top_pager_header_txt_onair_time));
		this.mHeaderTextTitle = ((TextView) hasViews.internalFindViewById(R.id.fragment_top_pager_header_txt_title));
		this.mHeaderButtonBookmark = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_top_pager_header_btn_bookmark));
		this.mButtonDetail = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_top_pager_header_btn_detail));
		this.mButtonBack = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_top_pager_header_btn_back));
		// Each listener is attached only if its widget was found in the layout.
		if (this.mHeaderButtonBookmark != null) {
			this.mHeaderButtonBookmark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TopPagerFragment_.this.headerButtonBookmarkPressed();
				}
			});
		}
		if (this.mButtonDetail != null) {
			this.mButtonDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TopPagerFragment_.this.headerButtonDetailPressed();
				}
			});
		}
		if (this.mButtonBack != null) {
			this.mButtonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TopPagerFragment_.this.headerButtonBackPressed();
				}
			});
		}
		if (this.mHeaderImageThumb != null) {
			this.mHeaderImageThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TopPagerFragment_.this.headerThumbPressed();
				}
			});
		}
		// Called last, after every field is bound and every listener set.
		this.afterViews();
	}

	private void injectFragmentArguments_() {
		// With no bundle or no key, mTvProgram keeps its current value.
		Bundle args = this.getArguments();
		if (args != null) {
			if (args.containsKey("tv_program")) {
				this.mTvProgram = ((TVProgram) args.getParcelable("tv_program"));
			}
		}
	}

	@Override
	public void applyData() {
		// Posts with zero delay to the UI thread; the destroyed check runs when the task runs, so
		// a call made just before onDestroyView is dropped.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				if (!TopPagerFragment_.this.viewDestroyed_) {
					TopPagerFragment_.super.applyData();
				}
			}
		}, 0L);
	}

	@Override
	public void updateState() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				if (!TopPagerFragment_.this.viewDestroyed_) {
					TopPagerFragment_.super.updateState();
				}
			}
		}, 0L);
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<FragmentBuilder_, TopPagerFragment> {
		@Override
		public TopPagerFragment build() {
			// Creates this subclass so the lifecycle hooks above apply, while callers see only the
			// TopPagerFragment type.
			TopPagerFragment_ fragment_ = new TopPagerFragment_();
			fragment_.setArguments(this.args);
			return fragment_;
		}

		public FragmentBuilder_ mTvProgram(TVProgram tvProgram) {
			// Writes into the builder's bundle, which build passes to setArguments.
			this.args.putParcelable("tv_program", tvProgram);
			return this;
		}
	}

}
