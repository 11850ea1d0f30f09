/*
 * Wraps a Fragment to adjust its title bar views and the hosting activity's header and footer.
 * View lookups go through AQuery on the fragment's current root view, and missing views are
 * skipped.
 */
package jp.co.syrodex.secondscreen.ui.helper;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.androidquery.AQuery;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;

public class FragmentHelper
{
  /**
   * Read on each call, so the helper follows the fragment's current view and activity rather than
   * a snapshot.
   */
  protected Fragment mFragment;

  public FragmentHelper(Fragment fragment)
  {
    mFragment = fragment;
  }

  public void toggleTitlebar(boolean show) {
    AQuery aq = new AQuery(mFragment.getView());
    View view = aq.id(R.id.titlebar).getView();
    if (view != null) {
      // GONE rather than INVISIBLE, so the title bar stops taking layout space when hidden.
      view.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  public void toggleHeaderFooter(boolean header, boolean footer) {
    Activity activity = mFragment.getActivity();
    // A null activity or one that is not an AppActivity fails the instanceof check, making this a
    // no-op.
    if (activity instanceof AppActivity){
      ((AppActivity) activity).toggleHeaderFooter(header, footer);
    }
  }

  public void setupTitlebar(String title, boolean showBackButton, View.OnClickListener listener)
  {
    AQuery aq = new AQuery(mFragment.getView());
    TextView titleView = aq.id(R.id.titlebar_txt_title).getTextView();
    if (titleView != null) {
      titleView.setText(title);
    }
    ImageButton backBtn = (ImageButton) aq.id(R.id.titlebar_btn_back).getView();
    if (backBtn != null) {
      if (showBackButton) {
        backBtn.setVisibility(View.VISIBLE);

        // The listener is only attached when the button is shown; hiding leaves any earlier
        // listener in place.
        backBtn.setOnClickListener(listener);
      }else {
        backBtn.setVisibility(View.GONE);
      }
    }

  }
}
