/*
 * Holds a row's title, message, right-hand icon and icon area, found once from the row view so
 * that an adapter can reuse them instead of calling findViewById on every bind.
 */
package com.pelnono.notice;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnono.list.vh.ViewHolder;

import jp.co.syrodex.secondscreen.R;

public class NoticeListVH_01_02 implements ViewHolder {

	public TextView				mTitle;
	public TextView				mMessage;
	public ImageView			mBtnIcon;
	public RelativeLayout		mBtnIconArea;

	public NoticeListVH_01_02( View v ) {
		mTitle = (TextView) v.findViewById(R.id.list_title);
		mMessage = (TextView) v.findViewById(R.id.list_msg);
		mBtnIcon	= (ImageView) v.findViewById(R.id.list_right_img);
		mBtnIconArea = (RelativeLayout) v.findViewById(R.id.list_right_img_area);
	}

}
