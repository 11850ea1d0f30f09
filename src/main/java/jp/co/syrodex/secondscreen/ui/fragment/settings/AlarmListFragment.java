/*
 * Lists the user's TV alarms. afterViews sets up the title bar, then hides it when the fragment is
 * embedded in my page (is_mypage is true). On each resume, load asks TVAlarmManager to refresh its
 * alarms, then sets a new AlarmListAdapter over the returned list on the list view. An alarm
 * deleted in a row is removed from that same list.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.tv.alarm.TVAlarmManager;
import jp.co.syrodex.secondscreen.model.TVAlarm;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseListFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.IgnoreWhen;

@EFragment(R.layout.fragment_settings_alarm_list)
public class AlarmListFragment extends BaseListFragment {

    /** The m tv alarms. */
    List<TVAlarm> mTvAlarms;

    /** The m adapter. */
    AlarmListAdapter mAdapter;

    @FragmentArg("is_mypage")
    boolean isMyPage;

    // Returns null so that the generated subclass inflates the layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @AfterViews
    protected void afterViews() {
        setupTitlebar("視聴アラーム一覧", true);

        // マイページで使う場合はタイトルバー非表示
        if (isMyPage) {
            // The title bar is set up first and then hidden, so the layout must contain a view
            // with the titlebar id.
            this.getView().findViewById(R.id.titlebar).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        this.load();
    }

    /**
     * Load.
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void load() {
        // The refresh has to come before getTvAlarms, because the list that call returns is the
        // one the adapter edits in place when an alarm is deleted.
        TVAlarmManager.refreshTvAlarms(this.getActivity());
        mTvAlarms = TVAlarmManager.getTvAlarms();

        // load data
        mAdapter = new AlarmListAdapter(this.getActivity(), 0, mTvAlarms);
        mAdapter.notifyDataSetChanged();
        this.getListView().setAdapter(mAdapter);
    }
}
