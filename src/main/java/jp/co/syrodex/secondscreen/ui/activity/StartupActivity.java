/*
 * Chooses between a first-launch flow and the main screen, and shows that flow's pages as
 * fragments in one container. afterViews checks the stored confirm key. Each page method swaps the
 * fragment and records the page in mCurrentPage, and onBackPressed reads that field to decide what
 * back does.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Strings;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.ui.fragment.startup.DisclaimersFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.startup.ProfileConfirmationFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.startup.ProfileInputFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.startup.TutorialFragment_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_startup)
public class StartupActivity extends Activity
{
    /**
     * Set by each page method right after its transaction, so back handling matches the fragment
     * on screen.
     */
    Page mCurrentPage;

    @AfterViews
    protected void afterViews()
    {
        // A null or empty key sends the user through the disclaimers. Any other value skips the
        // flow and goes to the main screen.
        if(Strings.isNullOrEmpty(PersistentManager.getConfirmKey()))
        {
            showDisclaimers();
        }
        else
        {
            showTop();
        }
    }

    private void showFragment(Fragment f, boolean addToBackStack)
    {
        final FragmentManager fm = getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // Only transactions added here can be popped by back; without this, the replaced fragment
        // is simply dropped.
        if(addToBackStack)
        {
            ft.addToBackStack(null);
        }
        ft.replace(R.id.activity_startup_container, f);
        ft.commit();
    }

    @Override
    public void onBackPressed()
    {
        // Only the confirmation page reacts: popping its transaction brings back the input
        // fragment, so the page is reset to match. On any other page the press is ignored and the
        // activity stays open.
        switch(mCurrentPage)
        {
            case PROFILE_CONFIRMATION:
                super.onBackPressed();
                mCurrentPage = Page.PROFILE_INPUT;
                break;
        }
    }

    public void showDisclaimers()
    {
        showFragment(new DisclaimersFragment_(), false);
        mCurrentPage = Page.DISCLAIMERS;
    }

    public void showProfileInput()
    {
        showFragment(new ProfileInputFragment_(), false);
        mCurrentPage = Page.PROFILE_INPUT;
    }

    public void showProfileConfirmation(String gLabel, String g, String yLabel, String y, String pLabel, String p)
    {
        ProfileConfirmationFragment_ f = new ProfileConfirmationFragment_();
        Bundle b = new Bundle();
        b.putString("gender_label", gLabel);
        b.putString("gender", g);
        b.putString("year_label", yLabel);
        b.putString("year", y);
        b.putString("prefecture_label", pLabel);
        b.putString("prefecture", p);
        f.setArguments(b);
        // Added to the back stack so that popping it restores the profile input fragment it
        // replaced.
        showFragment(f, true);
        mCurrentPage = Page.PROFILE_CONFIRMATION;
    }

    public void showTutorial()
    {
        showFragment(new TutorialFragment_(), false);
        mCurrentPage = Page.TUTORIAL;
    }

    public void showTop()
    {
        // Plays no transition animation. finish removes this activity, so back from the main
        // screen does not return here.
        startActivity(new Intent(this, AppActivity_.class));
        overridePendingTransition(0, 0);
        finish();
    }

    enum Page
    {
        DISCLAIMERS,
        PROFILE_INPUT,
        PROFILE_CONFIRMATION,
        TUTORIAL
    }
}
