/*
 * Subclass of TVGuideFragment that supplies the TV guide view, binds its tab buttons, scrolling
 * headers and table, and keeps the parent's drawing work off a destroyed view. onCreate only
 * registers this fragment with its own notifier, since no arguments are read. After onCreateView
 * supplies the view, onViewCreated fires the notifier, so onViewChanged binds the widgets,
 * collects the week tabs into mTabButtons, wires the clicks and then calls afterViews.
 * onDestroyView clears every reference and raises viewDestroyed_. loadTvGuide and the cell methods
 * test that flag on the calling thread, while updateTvGuide first posts itself to the UI thread.
 */
package jp.co.syrodex.secondscreen.ui.fragment.tvguide;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.model.TVProgram;
import jp.co.syrodex.secondscreen.ui.view.HeaderDiagonalScrollView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TVGuideFragment_
		extends TVGuideFragment
		implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private View contentView_;
	/**
	 * Starts true so work requested before onCreateView is skipped; volatile because the posted
	 * runnable in updateTvGuide reads it.
	 */
	private volatile boolean viewDestroyed_ = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Makes this notifier current only while init_ registers the listener, then restores the
		// previous one.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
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
		// Null when no view exists, which makes every lookup in onViewChanged return null.
		return (this.contentView_ == null) ? null : ((T) this.contentView_.findViewById(id));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates fragment_tvguide only if the parent's onCreateView returns null.
		this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (this.contentView_ == null) {
			this.contentView_ = inflater.inflate(R.layout.fragment_tvguide, container, false);
		}
		this.viewDestroyed_ = false;
		return this.contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releasing the view references lets the old hierarchy be freed while the fragment
		// instance is kept.
		this.contentView_ = null;
		this.mButtonLastWeek = null;
		this.mButtonThisWeek = null;
		this.mButtonNextWeek = null;
		this.mCurrentTimeIndicator = null;
		this.mLeftHeader = null;
		this.mTopHeader = null;
		this.mLeftHeaderInner = null;
		this.mTopHeaderInner = null;
		this.mTableInner = null;
		this.mTableContainer = null;
		this.viewDestroyed_ = true;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Triggers onViewChanged on this fragment once the view exists.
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
		this.mButtonLastWeek = ((Button) hasViews.internalFindViewById(R.id.fragment_tvguide_btn_last_week));
		this.mButtonThisWeek = ((Button) hasViews.internalFindViewById(R.id.fragment_tvguide_btn_this_week));
		this.mButtonNextWeek = ((Button) hasViews.internalFindViewById(R.id.fragment_tvguide_btn_next_week));
		// Bound as a plain View with no cast, so any widget type in the layout is accepted.
		this.mCurrentTimeIndicator = hasViews.internalFindViewById(R.id.fragment_tvguide_table_current_time_indicator);
		this.mLeftHeader = ((ScrollView) hasViews.internalFindViewById(R.id.fragment_tvguide_table_header_left));
		this.mTopHeader = ((HorizontalScrollView) hasViews.internalFindViewById(R.id.fragment_tvguide_table_header_top));
		this.mLeftHeaderInner = ((LinearLayout) hasViews.internalFindViewById(R.id.fragment_tvguide_table_header_left_inner));
		this.mTopHeaderInner = ((LinearLayout) hasViews.internalFindViewById(R.id.fragment_tvguide_table_header_top_inner));
		this.mTableInner = ((HeaderDiagonalScrollView) hasViews.internalFindViewById(R.id.fragment_tvguide_table_inner));
		this.mTableContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.fragment_tvguide_table_container));

		// Collects the found tab buttons in last, this, next week order, skipping missing ones; a
		// layout without the next-week button would give a list of two.
		ArrayList<TextView> list = new ArrayList<TextView>();
		// The alarm list button is only looked up to attach its click handler and is not kept in a
		// field.
		View view = hasViews.internalFindViewById(R.id.fragment_tvguide_btn_alarm_list);

		if (this.mButtonLastWeek != null) {
			list.add(this.mButtonLastWeek);
			this.mButtonLastWeek.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TVGuideFragment_.this.buttonTabLastWeekPressed();
				}
			});
		}
		if (this.mButtonThisWeek != null) {
			list.add(this.mButtonThisWeek);
			this.mButtonThisWeek.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TVGuideFragment_.this.buttonTabThisWeekPressed();
				}
			});
		}
		if (this.mButtonNextWeek != null) {
			list.add(this.mButtonNextWeek);
			this.mButtonNextWeek.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TVGuideFragment_.this.buttonTabNextWeekPressed();
				}
			});
		}
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TVGuideFragment_.this.buttonAlarmListPressed();
				}
			});
		}

		// Set even when empty, replacing any list from an earlier view, before afterViews can use
		// it.
		this.mTabButtons = list;
		// Runs last, after every field, the tab list and the listeners are in place.
		this.afterViews();
	}

	@Override
	protected void loadTvGuide(final TVGuideFragment.Week week) {
		// Checked on the calling thread without posting, so a call after onDestroyView does
		// nothing.
		if (!this.viewDestroyed_) {
			super.loadTvGuide(week);
		}
	}

	@Override
	@SuppressLint("InflateParams")
	protected void updateTvGuide(final List<TVProgram> tvPrograms) {
		// The list is captured and handed to the parent on the UI thread with zero delay; the flag
		// is read when the task runs, so a view destroyed in between makes the update a no-op.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				if (!TVGuideFragment_.this.viewDestroyed_) {
					TVGuideFragment_.super.updateTvGuide(tvPrograms);
				}
			}
		}, 0L);
	}

	@Override
	protected void configureCell(View cell, TVProgram tvProgram) {
		// Cell configuration and state updates silently skip once the view is gone, since the cell
		// widgets belong to the destroyed hierarchy.
		if (!this.viewDestroyed_) {
			super.configureCell(cell, tvProgram);
		}
	}

	@Override
	protected void updateCellState(View cell, TVProgram tvProgram) {
		if (!this.viewDestroyed_) {
			super.updateCellState(cell, tvProgram);
		}
	}

	@Override
	protected void updateCells() {
		// Same guard for the bulk refresh of all cells.
		if (!this.viewDestroyed_) {
			super.updateCells();
		}
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<FragmentBuilder_, TVGuideFragment> {
		@Override
		public TVGuideFragment build() {
			// Creates this subclass with the builder's bundle; no setters are defined, so the
			// bundle holds only what the base builder provides.
			TVGuideFragment_ fragment_ = new TVGuideFragment_();
			fragment_.setArguments(this.args);
			return fragment_;
		}
	}

}
