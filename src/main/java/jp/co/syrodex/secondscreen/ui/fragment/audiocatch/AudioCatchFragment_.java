/*
 * Extends AudioCatchFragment to inflate its layout, bind its views and click handler, and keep its
 * overridable steps from running while no view exists. onCreate swaps in this instance's
 * OnViewChangedNotifier while init_ registers the fragment as a listener. onViewCreated then fires
 * onViewChanged, which finds views through internalFindViewById (reading contentView_) and finally
 * calls afterViews. The viewDestroyed_ flag is false only between onCreateView and onDestroyView,
 * and each overridden step returns early when it is true. stopCatch, setAnimationFrame and
 * startQuery are also handed to UiThreadExecutor so they run on the UI thread.
 */
package jp.co.syrodex.secondscreen.ui.fragment.audiocatch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AudioCatchFragment_
  extends AudioCatchFragment
  implements HasViews, OnViewChangedListener
{

  private View contentView_;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  /**
   * Starts true so every guarded method does nothing before onCreateView; volatile makes a write
   * visible to any thread that later reads it.
   */
  private volatile boolean viewDestroyed_ = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This notifier is installed only for init_ and super.onCreate, so the registration in init_
    // attaches to this instance's notifier; the previous notifier is restored afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  /**
   * Returns null before onCreateView or after onDestroyView, because contentView_ is null then;
   * the unchecked cast means a wrong T fails at the caller with ClassCastException.
   */
  public<T extends View> T internalFindViewById(int id) {
    View view = contentView_;
    if (view == null) {
      return null;
    }
    return ((T) view.findViewById(id));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A view returned by the superclass is kept; only when it returns null is the fixed layout
    // inflated, unattached to container.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_audio_catch, container, false);
    }
    viewDestroyed_ = false;
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // View references are dropped so the old hierarchy is not held, and the flag is set last so
    // guarded methods stop acting.
    contentView_ = null;
    mLabelMessage = null;
    mLabelProgress = null;
    mButtonStart = null;
    viewDestroyed_ = true;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Calls back onViewChanged on this fragment, because init_ registered it with this notifier.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Any id absent from the layout leaves the field null.
    mLabelMessage = ((TextView) hasViews.internalFindViewById(R.id.fragment_audio_catch_lbl_message));
    mLabelProgress = ((TextView) hasViews.internalFindViewById(R.id.fragment_audio_catch_lbl_progress));
    mButtonStart = ((Button) hasViews.internalFindViewById(R.id.fragment_audio_catch_btn_start));
    // Only images that were found are added, in the order 01, 02, 03; if 02 is missing, 03 moves
    // into index 1, so the list can hold fewer than three.
    ArrayList<ImageView> _imageViews = new ArrayList<ImageView>();
    ImageView temp_2 = ((ImageView) hasViews.internalFindViewById(R.id.fragment_audio_catch_img_01));
    ImageView temp_3 = ((ImageView) hasViews.internalFindViewById(R.id.fragment_audio_catch_img_02));
    ImageView temp_4 = ((ImageView) hasViews.internalFindViewById(R.id.fragment_audio_catch_img_03));
    if (temp_2 != null) {
      _imageViews.add(temp_2);
    }
    if (temp_3 != null) {
      _imageViews.add(temp_3);
    }
    if (temp_4 != null) {
      _imageViews.add(temp_4);
    }
    if (mButtonStart!= null) {
      mButtonStart.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          AudioCatchFragment_.this.buttonStartPressed();
        }

      }
      );
    }
    mImageAnimation = _imageViews;
    // Runs last, once every view field, the image list and the click listener are in place.
    afterViews();
  }

  @Override
  protected void startCatch() {
    // The call is dropped, not deferred, when there is no view.
    if (viewDestroyed_) {
      return ;
    }
    super.startCatch();
  }

  @Override
  protected void stopCatch() {
    // The view check runs inside the task, so a view destroyed between posting and running still
    // stops the call.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        if (viewDestroyed_) {
          return ;
        }
        AudioCatchFragment_.super.stopCatch();
      }

    }
    , 0);
  }

  @Override
  protected void toggleProgress(boolean showProgress) {
    if (viewDestroyed_) {
      return ;
    }
    super.toggleProgress(showProgress);
  }

  @Override
  protected void setAnimationFrame(final int frameNo) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        if (viewDestroyed_) {
          return ;
        }
        AudioCatchFragment_.super.setAnimationFrame(frameNo);
      }

    }
    , 0);
  }

  @Override
  protected void connectVobile() {
    if (viewDestroyed_) {
      return ;
    }
    super.connectVobile();
  }

  @Override
  protected void startQuery() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        if (viewDestroyed_) {
          return ;
        }
        AudioCatchFragment_.super.startQuery();
      }

    }
    , 0);
  }

  @Override
  protected void disconnectVobile() {
    if (viewDestroyed_) {
      return ;
    }
    super.disconnectVobile();
  }

  @Override
  protected void getOnAirProgram() {
    if (viewDestroyed_) {
      return ;
    }
    super.getOnAirProgram();
  }

  @Override
  protected void addMile(Map<String, Object> linkage) {
    if (viewDestroyed_) {
      return ;
    }
    super.addMile(linkage);
  }

  @Override
  protected void addHistory(Map<String, Object> linkage) {
    if (viewDestroyed_) {
      return ;
    }
    super.addHistory(linkage);
  }

  @Override
  protected void showResult(Map<String, Object> linkage) {
    if (viewDestroyed_) {
      return ;
    }
    super.showResult(linkage);
  }

  @Override
  protected void showErrorDialog(String errorMessage) {
    if (viewDestroyed_) {
      return ;
    }
    super.showErrorDialog(errorMessage);
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, AudioCatchFragment>
  {


    @Override
    public AudioCatchFragment build() {
      AudioCatchFragment_ fragment_ = new AudioCatchFragment_();
      // Arguments collected through FragmentBuilder reach the new instance here, before it is
      // attached.
      fragment_.setArguments(args);
      return fragment_;
    }

  }

}
