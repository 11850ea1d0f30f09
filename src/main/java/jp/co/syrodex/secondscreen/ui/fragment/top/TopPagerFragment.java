/*
 * Shows the header for one TV program inside the top pager: its thumbnail, title, air time,
 * bookmark button, on-air badge and detail/back buttons. The program comes from the "tv_program"
 * fragment argument. afterViews calls applyData to fill the fixed content. updateState refreshes
 * bookmark selection, the on-air badge and the detail buttons on each resume and whenever a local
 * broadcast reports a bookmark or interlocking change. The receivers exist only between onResume
 * and onPause. isDetailVisible is static, so every page shares one detail/back state.
 */
package jp.co.syrodex.secondscreen.ui.fragment.top;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.manager.tv.BookmarkManager;
import jp.co.syrodex.secondscreen.manager.tv.DateTimeManager;
import jp.co.syrodex.secondscreen.model.TVProgram;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.util.DateFormatUtil;
import jp.co.syrodex.secondscreen.util.LocalBroadcastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_top_pager)
public class TopPagerFragment extends Fragment {
	
	/**
	 * The same key names the program extra read from interlocking broadcasts in onResume.
	 */
	public static final String TOP_PAGER_FRAGMENT_ARG_TV_PROGRAM = "tv_program";
	
	public static final String TOP_PAGER_FRAGMENT_ARG_LEFT_EDGE = "left_edge";
	public static final String TOP_PAGER_FRAGMENT_ARG_RIGHT_EDGE = "right_edge";

	/**
	 * Static, so it is shared by every instance: toggling detail on one page makes the others show
	 * the back button the next time they apply or update.
	 */
	public static boolean isDetailVisible = false;

	@ViewById(R.id.fragment_top_pager_header_img_thumb)
	ImageView mHeaderImageThumb;

	@ViewById(R.id.fragment_top_pager_header_txt_title)
	TextView mHeaderTextTitle;

	@ViewById(R.id.fragment_top_pager_header_txt_onair_time)
	TextView mHeaderTextOnAirTime;

	@ViewById(R.id.fragment_top_pager_header_btn_bookmark)
	ImageButton mHeaderButtonBookmark;

	@ViewById(R.id.fragment_top_pager_header_txt_now_onair)
	TextView mHeaderTextNowOnAir;

	@ViewById(R.id.fragment_top_pager_header_txt_time)
	TextView mHeaderTextTime;

	@ViewById(R.id.fragment_top_pager_header_btn_detail)
	ImageButton mButtonDetail;

	@ViewById(R.id.fragment_top_pager_header_btn_back)
	ImageButton mButtonBack;
	
	@FragmentArg(TOP_PAGER_FRAGMENT_ARG_TV_PROGRAM)
	TVProgram mTvProgram;

	BroadcastReceiver mBookmarkUpdateReceiver;
	
	BroadcastReceiver mInterlockingUpdateReceiver;

	/**
	 * Set from the broadcast's "interlocking" extra, falling back to false when the extra is
	 * absent.
	 */
	boolean mInterlocking;

	@AfterViews
	protected void afterViews() {
		applyData();
	}

	@Override
	public void onResume() {
		super.onResume();

		// register returns the receiver, and it is stored so onPause can unregister that same
		// instance.
		mBookmarkUpdateReceiver = LocalBroadcastUtil.register(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				updateState();
			}

		}, "notificationBookmarkUpdated");
		
		mInterlockingUpdateReceiver = LocalBroadcastUtil.register(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				TVProgram tvProgram = intent.getParcelableExtra("tv_program");
				// A broadcast is applied only when its program has the same event_id as this
				// page's program; a broadcast without a program, or for another program, is
				// ignored.
				if (tvProgram != null && mTvProgram.getValue("event_id").equals(tvProgram.getValue("event_id"))) {
					mInterlocking = intent.getBooleanExtra("interlocking", false);
					updateState();
				}
			}

		}, "notificationInterlockingUpdated");

		// Broadcasts sent while paused were missed, so the state is refreshed once on every
		// resume.
		updateState();
	}

	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastUtil.unregister(mBookmarkUpdateReceiver);
		LocalBroadcastUtil.unregister(mInterlockingUpdateReceiver);
	}

	/**
	 * The annotations make this run on the UI thread and skip it once the view is destroyed, so it
	 * may be called from any thread.
	 */
	@IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
	@UiThread
	public void applyData() {

		/* Thumbnail */
		String imgUrl = mTvProgram.getValue("img_url");
		if (!Strings.isNullOrEmpty(imgUrl)) {
			mHeaderImageThumb.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(imgUrl, mHeaderImageThumb);
		} else {
			mHeaderImageThumb.setVisibility(View.GONE);
		}

		/* On Air Time */
		Date onAirDateTimeStart = mTvProgram.getOnAirStartDateTime();
		Date onAirDateTimeEnd = mTvProgram.getOnAirEndDateTime();
		// H gives hours without a leading zero, so a program running from 9:05 to 10:30 shows
		// "9:05 〜 10:30".
		String onAirTime = DateFormatUtil.format("H:mm", onAirDateTimeStart) + " \u301c " + DateFormatUtil.format("H:mm", onAirDateTimeEnd);
		mHeaderTextOnAirTime.setText(onAirTime);

		/* Title */
		String title = mTvProgram.getValue("program_name");
		mHeaderTextTitle.setText(title);

		/* Bookmark Button Visible */
		if (Strings.isNullOrEmpty(mTvProgram.getValue("site_id"))) {
			mHeaderButtonBookmark.setVisibility(View.GONE);
		} else {
			mHeaderButtonBookmark.setVisibility(View.VISIBLE);
		}

		/* Detail Button Visible */
		if (isDetailVisible) {
			mButtonDetail.setVisibility(View.GONE);
			mButtonBack.setVisibility(View.VISIBLE);
		} else {
			mButtonDetail.setVisibility(View.VISIBLE);
			mButtonBack.setVisibility(View.GONE);
		}
	}

	@IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
	@UiThread
	public void updateState() {

		/* Bookmark State */
		String siteId = mTvProgram.getValue("site_id");
		if (!Strings.isNullOrEmpty(siteId)) {
			// When site_id is null or empty, the selected state is left untouched; the button is
			// hidden in that case anyway.
			if (BookmarkManager.isBookmarked(siteId)) {
				mHeaderButtonBookmark.setSelected(true);
			} else {
				mHeaderButtonBookmark.setSelected(false);
			}
		}

		/* Now-on-air State */
		if (DateTimeManager.isBetween(mTvProgram.getOnAirStartDateTime(), mTvProgram.getOnAirEndDateTime(), DateTimeManager.getCurrentDateTime())) {
			mHeaderTextNowOnAir.setVisibility(View.VISIBLE);
			mHeaderTextTime.setVisibility(View.GONE);
		} else {
			mHeaderTextNowOnAir.setVisibility(View.GONE);
			mHeaderTextTime.setVisibility(View.VISIBLE);
		}

		/* Detail Button Visible */
		if (isDetailVisible) {
			mButtonDetail.setVisibility(View.GONE);
			mButtonBack.setVisibility(View.VISIBLE);
		} else {
			mButtonDetail.setVisibility(View.VISIBLE);
			mButtonBack.setVisibility(View.GONE);
		}
	}

	@Click(R.id.fragment_top_pager_header_btn_bookmark)
	protected void headerButtonBookmarkPressed() {
		// Offline, the tap is ignored without any feedback.
		if (!NetworkManager.checkReachable(getActivity())) {
			return;
		}
		
		String siteId = mTvProgram.getValue("site_id");
		if (Strings.isNullOrEmpty(siteId)) {
			return;
		}
		
		// Toggles the bookmark only; in this class, only updateState changes the button's selected
		// state.
		if (BookmarkManager.isBookmarked(siteId)) {
			BookmarkManager.delBookmark(siteId);
		} else {
			BookmarkManager.addBookmark(siteId);
		}
	}

	@Click(R.id.fragment_top_pager_header_btn_detail)
	void headerButtonDetailPressed() {

		// The broadcast goes out first; the static flag is set last, so other pages follow it on
		// their next applyData or updateState.
		LocalBroadcastUtil.send("notificationProgramDetail");

		/* view */
		mButtonDetail.setVisibility(View.GONE);
		mButtonBack.setVisibility(View.VISIBLE);

		isDetailVisible = true;
	}

	@Click(R.id.fragment_top_pager_header_btn_back)
	void headerButtonBackPressed() {

		// Mirrors headerButtonDetailPressed: it notifies listeners, restores the detail button and
		// clears the shared flag.
		LocalBroadcastUtil.send("notificationProgramDetailClose");

		/* view */
		mButtonDetail.setVisibility(View.VISIBLE);
		mButtonBack.setVisibility(View.GONE);

		isDetailVisible = false;
	}

	@Click(R.id.fragment_top_pager_header_img_thumb)
	void headerThumbPressed() {
		String url = mTvProgram.getValue("site_url");
		// Null or empty URLs are skipped; the cast requires the host activity to be an
		// AppActivity.
		if (url != null && url.length() > 0) {
			((AppActivity) getActivity()).showBrowser(url);
		}
	}
	

}
