/*
 * Adapts a list of Info objects into list rows that show each notice's title and a short date. Row
 * views are recycled: a ViewHolder made when a row is first inflated is kept in the view's tag and
 * reused on later calls. The date uses the same publish-then-notice fallback as the detail screen.
 */
package jp.co.syrodex.secondscreen.ui.fragment.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.model.Info;
import jp.co.syrodex.secondscreen.util.DateFormatUtil;

public class InfoListAdapter extends ArrayAdapter<Info> {

    LayoutInflater mInflater;
    List<Info> mItems;
    Context mContext;

    public InfoListAdapter(Context context, int resource, List<Info> objects) {
        super(context, resource, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = objects;
        mContext = context;
    }

    /**
     * Inflating with a null parent is intentional here, so lint's warning about it is suppressed.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Info info = getItem(position);

        ViewHolder holder;
        // A new row is inflated and its subviews found only once; recycled rows take the holder
        // from their tag and skip findViewById.
        if (convertView == null) {
            // With a null parent, the root layout parameters of the row layout are not applied.
            convertView = mInflater.inflate(R.layout.fragment_info_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.labelTitle.setText(info.getValue("title"));
        // A missing publish date falls back to the notice date.
        Date publishDate = info.getPublishDate();
        if (publishDate == null) {
            publishDate = info.getNoticeDate();
        }
        // The row pattern leaves out the year that the detail screen shows.
        String datetime = DateFormatUtil.format("M月d日(E) H:mm", publishDate);
        holder.labelDatetime.setText(datetime);
        return convertView;
    }

    /**
     * Caches the row's two text views so scrolling does not repeat findViewById.
     */
    class ViewHolder {
        TextView labelTitle;
        TextView labelDatetime;
        View view;

        public ViewHolder(View view) {
            this.view = view;
            labelTitle = (TextView) view.findViewById(R.id.fragment_info_list_item_lbl_title);
            labelDatetime = (TextView) view.findViewById(R.id.fragment_info_list_item_lbl_datetime);
        }
    }
}
