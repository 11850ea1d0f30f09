/*
 * Holds the same four views by the same ids as NoticeListVH_01_02, looked up once from a row view
 * for an adapter to reuse across binds of this row type.
 */
package com.pelnono.notice;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnono.list.vh.ViewHolder;

import jp.co.syrodex.secondscreen.R;

public class NoticeListVH_03 implements ViewHolder {

	public TextView				mTitle;
	public TextView				mMessage;
	public ImageView			mBtnIcon;
	public RelativeLayout		mBtnIconArea;

	public NoticeListVH_03( View v ) {
		mTitle			= (TextView) v.findViewById(R.id.list_title);
		mMessage		= (TextView) v.findViewById(R.id.list_msg);
		mBtnIcon		= (ImageView) v.findViewById(R.id.list_right_img);
		mBtnIconArea	= (RelativeLayout) v.findViewById(R.id.list_right_img_area);
	}

}
