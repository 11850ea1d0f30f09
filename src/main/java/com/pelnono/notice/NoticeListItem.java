/*
 * Base type for the notice list's rows: each row subclass must override getItemType, and rows stay
 * enabled until setEnable clears the flag.
 */
package com.pelnono.notice;

public class NoticeListItem {

	public static final int ITEM_TYPE_01_02 = 0;
	public static final int ITEM_TYPE_03 = 1;

	protected boolean mIsEnabled = true;


	public int getItemType() {
		// Override of the method is required!!
		throw new RuntimeException("Override of the method is required.");
	}

	public boolean isEnabled() {
		return mIsEnabled;
	}

	public void setEnable(boolean enable) {
		mIsEnabled = enable;
	}

	public void onListItemClick() {}

}
