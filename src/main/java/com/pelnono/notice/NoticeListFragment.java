/*
 * Shows a notice screen with three tab buttons, each of which loads a different list from the
 * server into this fragment's list view. A tab tap swaps the button images and calls changeList.
 * When the network is reachable, changeList starts NoticeListAsyncTask for the left and right
 * tabs, which differ only by publish type, or TvPushListAsyncTask for the center tab. Each task
 * clears the shared items list, fetches in the background, and on success binds a new
 * NoticeListAdapter with a row listener matched to the result type. Opening a row puts
 * NoticeDetailFragment on the back stack and saves the scroll position, which onResume restores.
 */
package com.pelnono.notice;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnono.dialog.DialogUtil;
import com.pelnono.entity.GetDeliveryListActionResult;
import com.pelnono.entity.GetNoticeActionResult;
import com.pelnono.fragnment.ListFragmentParent;
import com.pelnono.http.HttpApiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.util.LogUtil;

/**
 * お知らせ
 * 
 */
public class NoticeListFragment extends ListFragmentParent<NoticeListItem> {

	/**
	 * Tab identifiers for changeList; each switch case there maps one of them to a task, so only
	 * their distinctness matters.
	 */
	private static final int DEALS = 1;
	private static final int FAVORITE_PROGRAM_PUSH_HISTORY = 2;
	private static final int NOTIS_APP = 3;
	
	/**
	 * The argument bundle is empty, and nothing in this class reads from it.
	 */
	public static NoticeListFragment newInstance() {
		NoticeListFragment fragment = new NoticeListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * First visible row saved just before a detail screen opens; onResume scrolls back to it after
	 * Back, and it starts at 0, the top.
	 */
	private int mPosition = 0;
	
	@Override
	public View onCreateView(LayoutInflater paramLayoutInflater,
			ViewGroup paramViewGroup, Bundle paramBundle) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		mRootLayout = paramLayoutInflater.inflate(
				R.layout.notice_list_fragment, paramViewGroup, false);
		mProgressBar = (ProgressBar) mRootLayout.findViewById(R.id.progressBar);
		mEmptyView = (TextView) mRootLayout.findViewById(android.R.id.empty);
		TextView localTextView = (TextView) mRootLayout
				.findViewById(R.id.titlebar_txt_title);
		localTextView.setText("お知らせ");
		ImageView localButton = (ImageView) mRootLayout
				.findViewById(R.id.titlebar_btn_back);
		// The title bar's back button is hidden on this screen.
		localButton.setVisibility(View.GONE);
		
		final ImageView notice_left_button = (ImageView) mRootLayout.findViewById(R.id.notice_left_button);
		final ImageView notice_center_button = (ImageView) mRootLayout.findViewById(R.id.notice_center_button);
		final ImageView notice_right_button = (ImageView) mRootLayout.findViewById(R.id.notice_right_button);
		
		// The initial images mark the left tab as selected, matching the DEALS list that
		// onViewCreated loads.
		notice_left_button.setImageResource(R.drawable.info_btn_fair_on);
		notice_center_button.setImageResource(R.drawable.info_btn_favorite_off);
		notice_right_button.setImageResource(R.drawable.info_btn_app_off);
		
		// ボタンに対してリスナーを登録
		notice_left_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				// Each handler sets all three images so that only the tapped tab shows its on
				// drawable; the images are set even when changeList returns without starting a
				// load.
				changeList(DEALS);
				notice_left_button.setImageResource(R.drawable.info_btn_fair_on);
				notice_center_button.setImageResource(R.drawable.info_btn_favorite_off);
				notice_right_button.setImageResource(R.drawable.info_btn_app_off);
			}
		});
		
		// ボタンに対してリスナーを登録
		notice_center_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				changeList(FAVORITE_PROGRAM_PUSH_HISTORY);
				notice_left_button.setImageResource(R.drawable.info_btn_fair_off);
				notice_center_button.setImageResource(R.drawable.info_btn_favorite_on);
				notice_right_button.setImageResource(R.drawable.info_btn_app_off);
			}
		});
		
		// ボタンに対してリスナーを登録
		notice_right_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				changeList(NOTIS_APP);
				notice_left_button.setImageResource(R.drawable.info_btn_fair_off);
				notice_center_button.setImageResource(R.drawable.info_btn_favorite_off);
				notice_right_button.setImageResource(R.drawable.info_btn_app_on);
			}
		});
		
		// This lets the fragment receive options menu callbacks from its activity.
		setHasOptionsMenu(true);

		return mRootLayout;
	}

	@Override
	public void onViewCreated(View paramView, Bundle paramBundle) {
		super.onViewCreated(paramView, paramBundle);
		// The first load waits until the view exists, because the tasks use getListView and
		// mProgressBar from the inflated layout.
		changeList(DEALS);
	}
	
	/**
	 * The list backing the current adapter; it is null until the first task's doInBackground runs,
	 * then each task clears it, replaces it and hands the new list to a new adapter.
	 */
	List<NoticeListItem> items;

	@Override
	public synchronized void onListItemClick(ListView listView, View itemView,
			int position, long id) {
				
		NoticeListItem item = (NoticeListItem)listView.getItemAtPosition(position);
		
		LogUtil.d("onListItemRightClick!! ");
		// Only GetNoticeActionResult rows open a detail from a row tap; other rows, such as
		// delivery-list results, return here and open only through the right-click listener.
		if (!(item instanceof GetNoticeActionResult)) {
			return;
		}
		GetNoticeActionResult data = (GetNoticeActionResult)item;

		final FragmentTransaction transaction = getFragmentManager().beginTransaction();
	    // The detail gets the title, the detail text, an empty third argument and the picture URL.
	    final NoticeDetailFragment fr = NoticeDetailFragment.newInstance(data.getTitle(), data.getDetail(), "", data.getPucture_Url()); 

	    // Adding to the back stack lets Back pop the detail and show this fragment again, where
	    // onResume restores mPosition.
	    transaction.addToBackStack(null);
	    transaction.replace(R.id.activity_app_container, fr);
	    transaction.commit();

		mPosition = getListView().getFirstVisiblePosition();
	}

	@Override
	public int getFragmentKind() {
		return 0;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Null-checked before restoring the saved scroll position.
		ListView listView = getListView();
		if(null!=listView) {
			listView.setSelection(mPosition);
		}
	}

	private void changeList(int id) {

		// With no reachable network nothing loads and no onPreExecute runs, so the list already
		// shown stays on screen.
		if (!NetworkManager.checkReachable(getActivity())) {
			return;
		}

			// An id outside the three constants does nothing; execute((String) null) passes one
			// null argument, which doInBackground ignores.
			switch (id) {
			case DEALS:
				new NoticeListAsyncTask(getActivity(), "01").execute((String) null);
				break;
			case FAVORITE_PROGRAM_PUSH_HISTORY:
				new TvPushListAsyncTask(getActivity()).execute((String) null);
				break;
			case NOTIS_APP:
				new NoticeListAsyncTask(getActivity(), "02").execute((String) null);
				break;
			}
	}
	
	/**
	 *お知らせを読み込む非同期クラス
	 *
	 */
	class NoticeListAsyncTask extends AsyncTask<String, String, Boolean> {

		/**
		 * Status strings returned by the request: index 0 is compared with the success code and
		 * index 1 is logged.
		 */
		String[] messages;
		Activity activity;
		String publish_type;
		List<GetNoticeActionResult> resData;
		
		/**
		 * publish_type is sent with the request; changeList passes "01" for the left tab and "02"
		 * for the right.
		 */
		NoticeListAsyncTask(Activity activity, String publish_type) {
			this.activity = activity;
			this.publish_type = publish_type;
		}

		@Override
		protected void onPreExecute() {
			// The dialog opens on the UI thread before the fetch, and onPostExecute closes it
			// whether or not the load succeeded.
			DialogUtil.showProgressDialog(activity, "");
			// Emptying the old list while loading clears the screen; items is null only before the
			// first load.
			if(null != items) {
				items.clear();
				notifyDataSetChanged();
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			
			// A fresh list each run means the adapter built in onPostExecute never shares a list
			// with an earlier adapter.
			items = new ArrayList<NoticeListItem>();
			
			resData = new LinkedList<GetNoticeActionResult>();
			// The request fills resData in place and returns the status strings.
			messages = HttpApiUtils.requestPostGetNoticeAction(resData, publish_type);
			LogUtil.d(messages[1]);
			// Only "S0060" counts as success; any other code drops resData and returns false, so
			// the cleared list stays empty.
			if (messages[0].equals("S0060")) {
				
				long currentTimeStamp = Calendar.getInstance().getTimeInMillis();
				
				int ad_num = resData.size();
				for (int i = 0; i < ad_num; i++) {
					GetNoticeActionResult sdata = resData.get(i);

					// A notice is kept only while now lies strictly between its start and end;
					// with start 1000 and end 2000, now 1500 is kept, but now 1000 or 2000 is
					// dropped.
					if (currentTimeStamp > sdata.getStartMilli() &&
							currentTimeStamp < sdata.getEndMilli()) {

						items.add(resData.get(i));	
					}
				}
				return true;
			} else {
				resData = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// A new adapter is built on each success instead of refilling the old one, and its
				// right-button listener opens notice details.
				mAadapter = new NoticeListAdapter(getActivity(), 0, items);
				((NoticeListAdapter)mAadapter).setListener( mListItemRightClickListener );
				getListView().setAdapter(mAadapter);
				notifyDataSetChanged();
			}
			// The progress bar is hidden whether or not the load succeeded.
			mProgressBar.setVisibility(View.GONE);
			DialogUtil.closeProgressDialog();
		}
	}
	
	/**
	 *テレビ通知履歴を読み込む非同期クラス
	 *
	 */
	class TvPushListAsyncTask extends AsyncTask<String, String, Boolean> {

		String[] messages;
		Activity activity;
		List<GetDeliveryListActionResult> resData;
		
		TvPushListAsyncTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			DialogUtil.showProgressDialog(activity, "");
			if(null != items) {
				items.clear();
				notifyDataSetChanged();
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			
			items = new ArrayList<NoticeListItem>();
			
			resData = new LinkedList<GetDeliveryListActionResult>();
			messages = HttpApiUtils.requestPostGetDeliveryListAction(resData);
			LogUtil.d(messages[1]);
			// This task treats "S0100" as success, and every result is added with no time-window
			// filter.
			if (messages[0].equals("S0100")) {

				items.addAll(resData);
				
				return true;
			} else {
				resData = null;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				mAadapter = new NoticeListAdapter(getActivity(), 0, items);
				((NoticeListAdapter)mAadapter).setListener( mListItemRightClickListenerForTvPushList );
				getListView().setAdapter(mAadapter);
				notifyDataSetChanged();
			}
			mProgressBar.setVisibility(View.GONE);
			DialogUtil.closeProgressDialog();
		}
	}
	
	/**
	 * Expects the tapped view's tag to hold the row's GetNoticeActionResult; the cast throws
	 * otherwise.
	 */
	private final NoticeListAdapter.ListItemRightClickListener mListItemRightClickListener =
			new NoticeListAdapter.ListItemRightClickListener() {

		@Override
		public void onListItemRightClick(View v) {
			LogUtil.d("onListItemRightClick!! ");
			GetNoticeActionResult sOData = (GetNoticeActionResult) v.getTag();

			final FragmentTransaction transaction = getFragmentManager().beginTransaction();
		    final NoticeDetailFragment fr = NoticeDetailFragment.newInstance(sOData.getTitle(), sOData.getDetail(), "", sOData.getPucture_Url());

		    transaction.addToBackStack(null);
		    transaction.replace(R.id.activity_app_container, fr);
		    transaction.commit();

			// The position is saved so that onResume can restore it when Back returns here.
			mPosition = getListView().getFirstVisiblePosition();
		}
	};

	/**
	 * Same flow as the notice listener, but the tag must be a GetDeliveryListActionResult.
	 */
	private final NoticeListAdapter.ListItemRightClickListener mListItemRightClickListenerForTvPushList =
			new NoticeListAdapter.ListItemRightClickListener() {

		@Override
		public void onListItemRightClick(View v) {
			LogUtil.d("onListItemRightClick!! ");
			GetDeliveryListActionResult sOData = (GetDeliveryListActionResult) v.getTag();

			final FragmentTransaction transaction = getFragmentManager().beginTransaction();
		    // Program name goes in the second argument, the delivery URL in the third, and an
		    // empty string in the fourth.
		    final NoticeDetailFragment fr = NoticeDetailFragment.newInstance(sOData.getTitle(), sOData.getProgram_Name(), sOData.getUrl(), "");

		    transaction.addToBackStack(null);
		    transaction.replace(R.id.activity_app_container, fr);
		    transaction.commit();
			
			mPosition = getListView().getFirstVisiblePosition();
		}
	};

}
