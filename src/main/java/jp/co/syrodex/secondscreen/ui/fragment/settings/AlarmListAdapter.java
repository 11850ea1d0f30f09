/*
 * Builds one list row per TVAlarm, showing the program name, a formatted start time and a delete
 * button. Rows are recycled through a ViewHolder kept in each view's tag. The delete button starts
 * the CustomDialog activity with a confirmation message. The action is carried out by a static
 * listener on CustomDialogInfo: it cancels the alarm through TVAlarmManager, removes it from the
 * list the adapter was built on, and refreshes the rows.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelnono.dialog.CustomDialog;
import com.pelnono.dialog.CustomDialogInfo;

import java.util.List;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.tv.alarm.TVAlarmManager;
import jp.co.syrodex.secondscreen.model.TVAlarm;
import jp.co.syrodex.secondscreen.util.DateFormatUtil;

/**
 * The Class AlarmListAdapter.
 */
public class AlarmListAdapter extends ArrayAdapter<TVAlarm> {

    /** The m inflater. */
    LayoutInflater mInflater;

    /** The m items. */
    List<TVAlarm> mItems;
    Context mContext;

    /**
     * The Class ViewHolder.
     */
    class ViewHolder {

        /** The view. */
        View view;

        /** The label_wordname. */
        TextView labelWordname;

        /** The label_datetime. */
        TextView labelDatetime;

        /** The button_delete. */
        ImageButton buttonDelete;

        /**
         * Instantiates a new view holder.
         *
         * @param view
         *            the view
         */
        public ViewHolder(View view) {
            // Looks up the three child views once per inflated row, so that recycled rows skip
            // findViewById.
            this.view = view;
            this.labelWordname =
                    (TextView) view.findViewById(R.id.fragment_settings_alarm_list_item_lbl_wordname);
            this.labelDatetime =
                    (TextView) view.findViewById(R.id.fragment_settings_alarm_list_item_lbl_datetime);
            this.buttonDelete =
                    (ImageButton) view.findViewById(R.id.fragment_settings_alarm_list_item_btn_delete);
        }
    }

    /** The m is processing. */
    boolean mIsProcessing;

    /**
     * Instantiates a new alarm list adapter.
     *
     * @param ctx
     *            the ctx
     * @param textViewResourceId
     *            the text view resource id
     * @param items
     *            the items
     */
    public AlarmListAdapter(Context ctx, int textViewResourceId, List<TVAlarm> items) {
        super(ctx, textViewResourceId, items);
        this.mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This is the same list object handed to super, so removing an item from it changes the
        // adapter's data directly. The caller's list shrinks too.
        mItems = items;
        this.mIsProcessing = false;
        mContext = ctx;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Kept final for the listeners below. Each getView call sets a fresh listener, so a
        // recycled row always acts on the alarm at its current position.
        final TVAlarm tvAlarm = getItem(position);
        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = this.mInflater;
            // Inflated with a null root, which the lint suppression on this method covers.
            convertView = inflater.inflate(R.layout.fragment_settings_alarm_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The text is read from the alarm's values under the "program_name" key.
        holder.labelWordname.setText(tvAlarm.getValue("program_name"));

        // M, d and H are unpadded, so a single-digit month, day or hour prints as one digit, while
        // mm always prints two digits.
        String strPrgDate = DateFormatUtil.format("放送日時：yyyy年M月d日(E) H:mm", tvAlarm.getStartDateTime());
        holder.labelDatetime.setText(strPrgDate);

        // delete button
        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Confirmation goes through a separate activity. The message and button label
                    // travel as a Parcelable in the intent extras.
                    Intent i = new Intent(getContext(), CustomDialog.class);
                    Bundle data = new Bundle();
                    CustomDialogInfo cDI = new CustomDialogInfo();
                    cDI.setMsg(String.format("「%s」の視聴アラームを解除しますか？",
                            tvAlarm.getValue("program_name")));
                    cDI.setPosiText("閉じる");
                    // The listener is a static field and so is shared. Opening the dialog for
                    // another row overwrites it, and only the most recently tapped row's alarm is
                    // acted on.
                    CustomDialogInfo.mOnPositiveButtonClickListener =
                            new CustomDialogInfo.OnPositiveButtonClickListener() {

                                @Override
                                public void onPositiveButtonClick(View v) {
                                    // Acts only while the alarm is still set; an alarm that is no
                                    // longer set leaves the list unchanged.
                                    if (TVAlarmManager.isAlarmSet(tvAlarm)) {
                                        TVAlarmManager.cancelAlarm(getContext(), tvAlarm);
                                        mItems.remove(tvAlarm);
                                        notifyDataSetChanged();
                                    }

                                }
                            };
                    data.putParcelable(CustomDialogInfo.BUNDLE_KEY, cDI);
                    i.putExtras(data);
                    getContext().startActivity(i);
                }
            });

        return convertView;
    }

}
