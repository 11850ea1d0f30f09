/*
 * Builds rows for a list of TV metadata and news items and lets the user clip, unclip or remove
 * each one. getView picks a layout branch on whether the item is meta or news, then sets the
 * image, labels, category badge and button state. Clipping and unclipping go through
 * ClippingManager tasks whose continuations run on the UI thread and update the button. The shared
 * mIsProcessing flag blocks a second clipping request until the first finishes. In delete mode, a
 * confirmation dialog's positive button removes the item from the backing list once the server
 * call succeeds.
 */
package jp.co.syrodex.secondscreen.ui.fragment.timeline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnono.dialog.CustomDialog;
import com.pelnono.dialog.CustomDialogInfo;

import java.util.Date;
import java.util.List;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.manager.tv.ClippingManager;
import jp.co.syrodex.secondscreen.model.MetaCategory;
import jp.co.syrodex.secondscreen.model.TVMeta;
import jp.co.syrodex.secondscreen.util.DateFormatUtil;

public class MetaListAdapter extends ArrayAdapter<TVMeta> {

	public static final int MODE_CLIPPING = 0;
	public static final int MODE_DELETE = 1;
	/**
	 * Only MODE_DELETE is tested; any other value, including MODE_CLIPPING, shows the clipping
	 * button instead of the delete button.
	 */
	int mMode;

	boolean mIsAnimationEnabled;
	
	LayoutInflater mInflater;

	List<MetaCategory> mMetaCategories;
	boolean mIsAnnNews;
	boolean mIsGeinouNews;

	/**
	 * Adapter-wide rather than per row, so one pending clipping request ignores clipping taps on
	 * every row until its continuation clears the flag.
	 */
	boolean mIsProcessing;  // 処理中フラグ
	
	Context mContext;
	/**
	 * The same list handed to ArrayAdapter, so removing from it changes what the adapter shows
	 * once notifyDataSetChanged is called.
	 */
	List<TVMeta> mItems;

	/**
	 * The row layout is always inflated in getView, so textViewResourceId only reaches the
	 * superclass. The context must be an Activity, because the click handlers cast getContext() to
	 * Activity.
	 */
	public MetaListAdapter(Context context, int textViewResourceId,	List<TVMeta> objects, int mode) {
		super(context, textViewResourceId, objects);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = objects;
		mMode = mode;

		mIsProcessing = false;

		mContext = context;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TVMeta tvMeta = getItem(position);

		ViewHolder viewHolder = null;
		// A recycled row reuses the ViewHolder stored as its tag, which skips the findViewById
		// lookups.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.common_meta_list_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final ViewHolder vh = viewHolder;

		String url = null;

		if( tvMeta.isMeta() ) {
			// meta
			url = tvMeta.getValue("img_url");
			if( Strings.isNullOrEmpty(url) ) {
				// When the item has no image URL, a category icon URL is built instead; a
				// view_category_id of 12 gives API_ENDPOINT + "tmc/image/category/12.png".
				url = AppConst.API_ENDPOINT + "tmc/image/category/" + tvMeta.getValue("view_category_id") + ".png";
			}
			
			vh.labelWordname.setText(tvMeta.getValue("word_name"));
			vh.labelWordname.setMaxLines(1);

			vh.labelComment.setText(tvMeta.getValue("comment"));
			vh.labelComment.setVisibility(View.VISIBLE);

			// The pattern drops leading zeros on month, day and hour but keeps two-digit minutes.
			String date = DateFormatUtil.format("M/d H:mm", tvMeta.getParagraphStartTime());
			vh.labelDatetime.setText(date + "  " + tvMeta.getValue("program_name"));
			
			// Cleared first because the view may be recycled from a row that had a category label.
			vh.labelCategory.setText(null);
			if( mMetaCategories != null ) {
				// The label is the category whose key is the meta's view_category_id.
				MetaCategory mC = null;
				// There is no break, so if several categories share the key, the last match wins;
				// a null view_category_id matches none.
				for (MetaCategory category : mMetaCategories) {
					if (category.key.equals(tvMeta.getValue("view_category_id")))
						mC = category;
				}
				if( mC != null )
					vh.labelCategory.setText(mC.name);
			}
		} else {
			// news

			Date date;
			String datetime;

			url = tvMeta.getValue("thumbnail");

			String title = tvMeta.getValue("title");
			// Only a null title falls back to short_title; an empty title is shown as is.
			if( title == null )
				title = tvMeta.getValue("short_title");

			vh.labelWordname.setText(title);
			vh.labelWordname.setMaxLines(2);
			
			vh.labelComment.setText(null);
			vh.labelComment.setVisibility(View.GONE);

			// 日時
			date = DateFormatUtil.parse("yyyyMMddHHmmss", tvMeta.getValue("update_time"));
			datetime = DateFormatUtil.format("M/d H:mm", date);
			vh.labelDatetime.setText(datetime);
		}

		// Clears the recycled row's old picture so it does not show while the new image loads.
		vh.imagePicture.setImageBitmap(null);
		ImageLoader.getInstance().displayImage(url, vh.imagePicture);

		// カテゴリ背景色
		vh.labelCategory.setBackgroundColor(0xFFFFE2E0);
		// The colours are reset to the default badge on every bind; the three checks below then
		// override text and colours in order, so a later match replaces an earlier one.
		vh.labelCategory.setTextColor(0xFFBD185A);

		if(tvMeta.isAnn()) {
			String category = "ANNニュース";
			vh.labelCategory.setText(category);
			vh.labelCategory.setBackgroundColor(0xFFC0D8F6);
			vh.labelCategory.setTextColor(0xFF166CD8);
		}
		if(tvMeta.isGeinou()) {
			String category = "芸能ニュース";
			vh.labelCategory.setText(category);
			vh.labelCategory.setBackgroundColor(0xFFFFE6CA);
			vh.labelCategory.setTextColor(0xFFED8332);
		}
		if(tvMeta.isTvaPost()) {
			String category = "テレ朝POST";
			vh.labelCategory.setText(category);
			vh.labelCategory.setBackgroundColor(0xFFB2E2EE);
			vh.labelCategory.setTextColor(0xFF00A0C6);
		}

		if (mMode != MODE_DELETE) {
			vh.buttonClipping.setVisibility(View.VISIBLE);
			vh.buttonDelete.setVisibility(View.GONE);
		} else {
			vh.buttonClipping.setVisibility(View.GONE);
			vh.buttonDelete.setVisibility(View.VISIBLE);
		}

		// TV Asahi POST items are looked up in their own clipped store by article_no; other items
		// use the general store, keyed by id for meta and by article_no for news.
		if(tvMeta.isTvaPost()){
			vh.buttonClipping.setSelected(ClippingManager.isTvaPostClipped(tvMeta.getValue("article_no")));
		}else{
			vh.buttonClipping.setSelected(ClippingManager.isClipped(tvMeta.getValue(tvMeta.isMeta() ? "id" : "article_no")));
		}

		// クリッピングボタン
		vh.buttonClipping.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if( mIsProcessing )
					return;
				// The request is skipped if the network is not reachable, before the flag is set,
				// so nothing is left locked.
				if( ! NetworkManager.checkReachable((Activity) getContext()) )
					return;

				// Set before the async call; every continuation clears it whether the task
				// succeeded, faulted or was cancelled, but the button's selected state changes
				// only on success.
				mIsProcessing = true;

				if( tvMeta.isMeta() ) {
					// メタ削除
					if( ClippingManager.isClipped(tvMeta.getValue("id")) ) {
						ClippingManager.delClipping(tvMeta.getValue("id")).continueWith(new Continuation<Void, Void>() {
							@Override
							public Void then(Task<Void> task) throws Exception {

								// Runs on the UI thread via UI_THREAD_EXECUTOR, so touching vh
								// here is allowed; vh may by then be bound to a different item if
								// the row was recycled.
								mIsProcessing = false;

								if(!task.isFaulted() && !task.isCancelled()){
									vh.buttonClipping.setSelected(false);
								}
								return null;
							}
						}, Task.UI_THREAD_EXECUTOR);
					} else {
						// メタ追加
						ClippingManager.addClipping(tvMeta.getValue("id")).continueWith(new Continuation<Void, Void>() {
							@Override
							public Void then(Task<Void> task) throws Exception {

								mIsProcessing = false;

								if(!task.isFaulted() && !task.isCancelled()){
									vh.buttonClipping.setSelected(true);
								}
								return null;
							}
						}, Task.UI_THREAD_EXECUTOR);
					}
				} else if( tvMeta.isAnn() || tvMeta.isGeinou() ) {
					// ニュース削除
					if( ClippingManager.isClipped(tvMeta.getValue("article_no")) ) {
						// News clipping needs the category_id as well as the article number.
						ClippingManager.delClipping(tvMeta.getValue("article_no"), tvMeta.getValue("category_id")).continueWith(new Continuation<Void, Void>() {
							@Override
							public Void then(Task<Void> task) throws Exception {

								mIsProcessing = false;

								if(!task.isFaulted() && !task.isCancelled()){
									vh.buttonClipping.setSelected(false);
								}
								return null;
							}
						}, Task.UI_THREAD_EXECUTOR);
					} else {
						// ニュース追加
						ClippingManager.addClipping(tvMeta.getValue("article_no"), tvMeta.getValue("category_id")).continueWith(new Continuation<Void, Void>() {
							@Override
							public Void then(Task<Void> task) throws Exception {

								mIsProcessing = false;

								if(!task.isFaulted() && !task.isCancelled()){
									vh.buttonClipping.setSelected(true);
								}
								return null;
							}
						}, Task.UI_THREAD_EXECUTOR);
					}
				}else{
					// Any item that is neither meta nor ANN/Geinou news falls into this branch and
					// is handled as a TV Asahi POST item.
					if( ClippingManager.isTvaPostClipped(tvMeta.getValue("article_no")) ) {
						// テレ朝POST削除
						ClippingManager.delTvaPostClipping(tvMeta.getValue("article_no")).continueWith(new Continuation<Void, Void>() {
							@Override
							public Void then(Task<Void> task) throws Exception {

								mIsProcessing = false;

								if(!task.isFaulted() && !task.isCancelled()){
									vh.buttonClipping.setSelected(false);
								}
								return null;
							}
						}, Task.UI_THREAD_EXECUTOR);
					} else {
						// テレ朝POST 追加
						ClippingManager.addTvaPostClipping(tvMeta.getValue("article_no")).continueWith(new Continuation<Void, Void>() {
							@Override
							public Void then(Task<Void> task) throws Exception {

								mIsProcessing = false;

								if(!task.isFaulted() && !task.isCancelled()){
									vh.buttonClipping.setSelected(true);
								}
								return null;
							}
						}, Task.UI_THREAD_EXECUTOR);
					}
				}
			}
		});

		// 削除ボタン
		vh.buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), CustomDialog.class);
				Bundle bundle = new Bundle();
				CustomDialogInfo customDialogInfo = new CustomDialogInfo();

				if(tvMeta.isMeta()) {
					// The dialog message names the item by word_name for meta and by title for
					// news.
					customDialogInfo.setMsg(String.format("「%s」のクリッピングを解除しますか？", tvMeta.getValue("word_name")));
				} else {
					customDialogInfo.setMsg(String.format("「%s」のお気に入りを解除しますか？",  tvMeta.getValue("title")));
				}
				customDialogInfo.setPosiText("閉じる");
				// Assigned to a static field, so the listener from the most recently opened dialog
				// replaces any earlier one.
				CustomDialogInfo.mOnPositiveButtonClickListener = new CustomDialogInfo.OnPositiveButtonClickListener() {
					@Override
					public void onPositiveButtonClick(View v) {
						// The processing flag is checked but not set here, so removal requests are
						// not serialised against each other.
						if( mIsProcessing )
							return;
						if( ! NetworkManager.checkReachable((Activity) getContext()) )
							return;

						if(tvMeta.isMeta()) {
							// An unclipped meta item makes no server call, so its row stays in the
							// list.
							if (ClippingManager.isClipped(tvMeta.getValue("id"))) {
								// メタ削除
								ClippingManager.delClipping(tvMeta.getValue("id")).continueWith(new Continuation<Void, Void>() {
									@Override
									public Void then(Task<Void> task) throws Exception {

										if (!task.isFaulted() && !task.isCancelled()) {
											// The row is removed only after the server deletion
											// succeeds; notifyDataSetChanged then redraws the list
											// without it.
											mItems.remove(tvMeta);
											notifyDataSetChanged();
										}
										return null;
									}
								}, Task.UI_THREAD_EXECUTOR);
							}

						}else if( tvMeta.isAnn() || tvMeta.isGeinou() ){
							ClippingManager.delClipping(tvMeta.getValue("article_no"), tvMeta.getValue("category_id")).continueWith(new Continuation<Void, Void>() {
								@Override
								public Void then(Task<Void> task) throws Exception {

									if (!task.isFaulted() && !task.isCancelled()) {
										mItems.remove(tvMeta);
										notifyDataSetChanged();
									}
									return null;
								}
							}, Task.UI_THREAD_EXECUTOR);
						}else{
							// Items that are not meta, ANN or Geinou are deleted through the TV
							// Asahi POST store.
							ClippingManager.delTvaPostClipping(tvMeta.getValue("article_no")).continueWith(new Continuation<Void, Void>() {
								@Override
								public Void then(Task<Void> task) throws Exception {

									if (!task.isFaulted() && !task.isCancelled()) {
										mItems.remove(tvMeta);
										notifyDataSetChanged();
									}
									return null;
								}
							}, Task.UI_THREAD_EXECUTOR);
						}
					}
				};
				// The dialog info travels as a Parcelable extra, while the listener travels
				// through the static field set above.
				bundle.putParcelable(CustomDialogInfo.BUNDLE_KEY, customDialogInfo);
				intent.putExtras(bundle);
				getContext().startActivity(intent);
			}
		});

		// アニメーション起動
		if( mIsAnimationEnabled )
			convertView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anime_meta_list));

		return convertView;
	}

	/**
	 * Redraws the list so rows already shown pick up their category names.
	 */
	public void setMetaCategories(List<MetaCategory> cats) {
		mMetaCategories = cats;
		notifyDataSetChanged();
	}

	public void setAnnNews(boolean isAnnNews) {
		mIsAnnNews = isAnnNews;
	}

	public void setGeinouNews(boolean isGeinouNews) {
		mIsGeinouNews = isGeinouNews;
	}

	public void setAnimation(boolean enable) {
		mIsAnimationEnabled = enable;
	}

	// ビューホルダ
	class ViewHolder {
		public View view;
		public ImageView imagePicture;
		public TextView labelCategory;
		public TextView labelWordname;
		public TextView labelComment;
		public TextView labelDatetime;
		public ImageButton buttonClipping;
		public ImageButton buttonDelete;

		public ViewHolder(View v) {
			this.view = v;
			this.imagePicture = (ImageView) v.findViewById(R.id.common_meta_list_item_img_picture);
			this.labelCategory = (TextView) v.findViewById(R.id.common_meta_list_item_lbl_category);
			this.labelWordname = (TextView) v.findViewById(R.id.common_meta_list_item_lbl_wordname);
			this.labelComment = (TextView) v.findViewById(R.id.common_meta_list_item_lbl_comment);
			this.labelDatetime = (TextView) v.findViewById(R.id.common_meta_list_item_lbl_datetime);
			this.buttonClipping = (ImageButton) v.findViewById(R.id.common_meta_list_item_btn_clipping);
			this.buttonDelete = (ImageButton) v.findViewById(R.id.common_meta_list_item_btn_delete);
		}
	}
}
