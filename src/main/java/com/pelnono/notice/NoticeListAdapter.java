/*
 * Adapter for a notice list mixing two row kinds, notices and deliveries, each shown with a title
 * and a formatted date line. getView inflates a row and its holder per item type, or reuses the
 * holder stored in the recycled view's tag, then binds the item's fields. The icon area of each
 * row carries its item as a tag and forwards clicks to an optional external listener.
 */
package com.pelnono.notice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelnono.entity.GetDeliveryListActionResult;
import com.pelnono.entity.GetNoticeActionResult;
import com.pelnono.list.vh.ViewHolder;
import com.pelnono.util.SSUtil;

import java.util.Calendar;
import java.util.List;

import jp.co.syrodex.secondscreen.R;

public class NoticeListAdapter extends ArrayAdapter<NoticeListItem>
{
    // Context の保持
    Context mContext;
    /**
     * May stay null; icon clicks are then ignored.
     */
    ListItemRightClickListener mListener;

    public void setListener(ListItemRightClickListener listener)
    {
        mListener = listener;
    }

    public NoticeListAdapter(Context context, int resource, List<NoticeListItem> items)
    {
        super(context, resource, items);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Row lookups by position use this list, so it must match what the adapter displays.
        mItems = items;
        mContext = context;
    }

    private final LayoutInflater mInflater;
    private final List<NoticeListItem> mItems;

    // どれくらいの種類のViewを表示するかを指定する
    @Override
    public int getViewTypeCount()
    {
        // getItemType must return a value from 0 to 1; the list view uses it to hand back only
        // recycled rows of the same type.
        return 2;
    }

    // 要素の種類を返す　今回は２種類しかないので 0 or 1 のどっちか
    @Override
    public int getItemViewType(int position)
    {
        NoticeListItem item = mItems.get(position);
        return item.getItemType();
    }

    // 要素が有効かを返す
    @Override
    public boolean isEnabled(int position)
    {
        NoticeListItem item = mItems.get(position);
        // Rows reporting false are not clickable or selectable in the list.
        return item.isEnabled();
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final View view;

        // 表示すべきアイテムを得る
        NoticeListItem item = mItems.get(position);

        // Row の ViewHolder が初めて作られたなら通常の処理を
        ViewHolder holder;
        int itemType = item.getItemType();
        // A recycled convertView already holds a holder of the matching type, because recycling is
        // keyed by getItemViewType.
        if (convertView == null) {
            holder = null;
            switch (itemType) {
                case NoticeListItem.ITEM_TYPE_01_02:
                    // Both types inflate the same layout but get different holder classes; passing
                    // no parent lets the list set the layout params.
                    convertView = mInflater.inflate(R.layout.notice_list_item_text, null);
                    holder = new NoticeListVH_01_02(convertView);
                    break;
                case NoticeListItem.ITEM_TYPE_03:
                    convertView = mInflater.inflate(R.layout.notice_list_item_text, null);
                    holder = new NoticeListVH_03(convertView);
                    break;
                default:
                    break;
            }
            if (holder != null)
                convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        view = convertView;

        switch (itemType) {
            case NoticeListItem.ITEM_TYPE_01_02:
                // Rows of this type must be GetNoticeActionResult instances, or the cast throws.
                GetNoticeActionResult resultInfo = (GetNoticeActionResult) item;
                NoticeListVH_01_02 viewHolder01_02 = (NoticeListVH_01_02) holder;

                // メインのテキストの設定
                String title = resultInfo.getTitle();

                String message;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(resultInfo.getPublish_dateMilli());
                // MONTH is zero-based, hence +1; a publish time of 9:05 on 5 March gives "3月5日(…)
                // 9：05", with only minutes zero-padded.
                message = String.format("%s月%s日(%s) %s：%02d", cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH), SSUtil.getDayOfTheWeek(cal),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

                viewHolder01_02.mTitle.setText(title);
                viewHolder01_02.mMessage.setText(message);
                viewHolder01_02.mBtnIconArea.setOnClickListener(mOnListItemRightClickListener);
                // The item rides on the button's tag so the click listener can get it back with
                // v.getTag().
                viewHolder01_02.mBtnIconArea.setTag(resultInfo);
                break;
            case NoticeListItem.ITEM_TYPE_03:
                // Rows of this type must be GetDeliveryListActionResult instances; their date
                // comes from the notice time rather than a publish time.
                GetDeliveryListActionResult resultDelivery = (GetDeliveryListActionResult) item;
                NoticeListVH_03 viewHolder03 = (NoticeListVH_03) holder;

                // メインのテキストの設定
                title = resultDelivery.getTitle();

                cal = Calendar.getInstance();
                cal.setTimeInMillis(resultDelivery.getNotice_date_Milli());
                message = String.format("%s月%s日(%s) %s：%02d", cal.get(Calendar.MONTH) + 1,
                        cal.get(Calendar.DAY_OF_MONTH), SSUtil.getDayOfTheWeek(cal),
                        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

                viewHolder03.mTitle.setText(title);
                viewHolder03.mMessage.setText(message);
                viewHolder03.mBtnIconArea.setOnClickListener(mOnListItemRightClickListener);
                viewHolder03.mBtnIconArea.setTag(resultDelivery);
                break;
            default:
                break;
        }

        return view;
    }

    /**
     * One listener instance serves every row; it passes the clicked icon view, whose tag holds
     * that row's item.
     */
    private final View.OnClickListener mOnListItemRightClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mListener != null) {
                mListener.onListItemRightClick(v);
            }
        }
    };

    public interface ListItemRightClickListener
    {
        void onListItemRightClick(View v);

    }
}
