package jp.co.syrodex.secondscreen.ui.fragment.startup;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Rows of the profile spinners (layouts spinner / spinner_drop_down_item); position 0 is the
 * placeholder.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }

    public SpinnerAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }
}
