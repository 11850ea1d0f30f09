/*
 * Manual tester screen. Each button logs entry and fires one ApiManager request with fixed
 * arguments, and nothing is done here with any result.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import android.app.Activity;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.util.LogUtil;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_api_tester)
public class TestActivity extends Activity
{
    /**
     * Bound by this id; the subclass attaches the click listener once the layout has been set.
     */
    @Click(R.id.api_tester_btn_caption)
    void buttonCaptionPressed()
    {
        LogUtil.d("IN");

        ApiManager.getCaption();
    }

    @Click(R.id.api_tester_btn_ann1)
    void buttonAnn1Pressed()
    {
        LogUtil.d("IN");

        ApiManager.getAnnNewsList(1);
    }

    @Click(R.id.api_tester_btn_ann2)
    void buttonAnn2Pressed()
    {
        LogUtil.d("IN");

        ApiManager.getAnnNewsList(2);
    }

    @Click(R.id.api_tester_btn_geinou1)
    void buttonGeinou1Pressed()
    {
        LogUtil.d("IN");

        ApiManager.getGeinouNewsList(1);
    }

    @Click(R.id.api_tester_btn_geinou2)
    void buttonGeinou2Pressed()
    {
        LogUtil.d("IN");

        ApiManager.getGeinouNewsList(2);
    }

    @Click(R.id.api_tester_btn_search1)
    void buttonSearch1Pressed()
    {
        LogUtil.d("IN");

        // The two search buttons differ only in query text and final argument, so two requests can
        // be compared side by side.
        ApiManager.searchNewsList("0", "女子", 1);
    }

    @Click(R.id.api_tester_btn_search2)
    void buttonSearch2Pressed()
    {
        LogUtil.d("IN");

        ApiManager.searchNewsList("0", "test", 2);
    }

    @Click(R.id.api_tester_btn_bookmark)
    void buttonBookmarkPressed()
    {
        LogUtil.d("IN");

        // The UUID is read from PersistentManager at press time, so the request uses whatever
        // value is stored when the button is tapped.
        ApiManager.getNewsBookmark(PersistentManager.getUuid(), "1");
    }

    @Click(R.id.api_tester_btn_bookmark_add1)
    void buttonBookmarkAdd1Pressed()
    {
        LogUtil.d("IN");

        ApiManager.addNewsBookmark(PersistentManager.getUuid(), "000069019", "3");
    }

    @Click(R.id.api_tester_btn_bookmark_add2)
    void buttonBookmarkAdd2Pressed()
    {
        LogUtil.d("IN");

        // Sends empty strings for both item arguments, unlike the first add button.
        ApiManager.addNewsBookmark(PersistentManager.getUuid(), "", "");
    }

    @Click(R.id.api_tester_btn_bookmark_delete)
    void buttonBookmarkDeletePressed()
    {
        LogUtil.d("IN");

        // Uses the same item arguments as the first add button.
        ApiManager.removeNewsBookmark(PersistentManager.getUuid(), "000069019", "3");
    }

    @Click(R.id.api_tester_btn_ticker)
    void buttonTickerPressed()
    {
        LogUtil.d("IN");

        ApiManager.getNewsTicker();
    }

    @Click(R.id.api_tester_btn_push_register)
    void buttonPushRegisterPressed()
    {
        LogUtil.d("IN");

        // Register and unregister both pair the project id constant with the registration id
        // stored in PersistentManager, read at press time.
        ApiManager.registerDisasterPush(AppConst.GCM_PROJECT_ID, PersistentManager.getRegId());
    }

    @Click(R.id.api_tester_btn_push_unregister)
    void buttonPushUnregisterPressed()
    {
        LogUtil.d("IN");

        ApiManager.unregisterDisasterPush(AppConst.GCM_PROJECT_ID, PersistentManager.getRegId());
    }
}
