/*
 * Subclass that connects TestActivity's click handlers to the buttons in its layout and provides
 * intent builders for launching it. onCreate registers this instance on its own notifier and then
 * sets the layout. Each setContentView overload fires that notifier, and onViewChanged looks up
 * every tester button and attaches a listener that calls the matching handler. IntentBuilder_
 * launches the activity from a context, a platform fragment or a support fragment.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TestActivity_
    extends TestActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier. It reaches onViewChanged only because init_ registers this activity
     * on it during onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ targets the current notifier. So this instance's notifier is made
        // current for that call and the previous one is put back afterwards, which keeps each
        // instance's registration separate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the notifier is restored; this call is what binds the buttons.
        setContentView(R.layout.activity_api_tester);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so asking for the wrong view type fails only where the result is
        // used.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Adds this activity to the notifier that onCreate made current.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies only after the new view is in place, so setting the content again
        // rebinds the listeners to the new buttons.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Static entry points that return a builder tied to the caller. The fragment variants let that
     * fragment receive the result later.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    /**
     * Called by the notifier after every setContentView, not only the first.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each id is looked up once; an id missing from the current layout gives null.
        View view_api_tester_btn_caption = ((View) hasViews.internalFindViewById(R.id.api_tester_btn_caption));
        View view_api_tester_btn_ann1 = ((View) hasViews.internalFindViewById(R.id.api_tester_btn_ann1));
        View view_api_tester_btn_ann2 = ((View) hasViews.internalFindViewById(R.id.api_tester_btn_ann2));
        View view_api_tester_btn_geinou1 = ((View) hasViews.internalFindViewById(R.id.api_tester_btn_geinou1));
        View view_api_tester_btn_geinou2 = ((View) hasViews.internalFindViewById(R.id.api_tester_btn_geinou2));
        View view_api_tester_btn_search1 = ((View) hasViews.internalFindViewById(R.id.api_tester_btn_search1));
        View view_api_tester_btn_search2 = ((View) hasViews.internalFindViewById(R.id.api_tester_btn_search2));
        View view_api_tester_btn_bookmark = ((View) hasViews.internalFindViewById(R.id.api_tester_btn_bookmark));
        View view_api_tester_btn_bookmark_add1 = ((View) hasViews.internalFindViewById(R.id.api_tester_btn_bookmark_add1));
        View view_api_tester_btn_bookmark_add2 = ((View) hasViews.internalFindViewById(R.id.api_tester_btn_bookmark_add2));
        View view_api_tester_btn_bookmark_delete = ((View) hasViews.internalFindViewById(R.id.api_tester_btn_bookmark_delete));
        View view_api_tester_btn_ticker = ((View) hasViews.internalFindViewById(R.id.api_tester_btn_ticker));
        View view_api_tester_btn_push_register = ((View) hasViews.internalFindViewById(R.id.api_tester_btn_push_register));
        View view_api_tester_btn_push_unregister = ((View) hasViews.internalFindViewById(R.id.api_tester_btn_push_unregister));
        // The null checks let a layout that lacks some buttons still bind the rest. A missing
        // button just gets no handler.
        if (view_api_tester_btn_caption!= null) {
            view_api_tester_btn_caption.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Calls the handler on the enclosing activity; the clicked view is not passed
                    // on.
                    TestActivity_.this.buttonCaptionPressed();
                }
            }
            );
        }
        if (view_api_tester_btn_ann1!= null) {
            view_api_tester_btn_ann1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TestActivity_.this.buttonAnn1Pressed();
                }
            }
            );
        }
        if (view_api_tester_btn_ann2!= null) {
            view_api_tester_btn_ann2.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TestActivity_.this.buttonAnn2Pressed();
                }
            }
            );
        }
        if (view_api_tester_btn_geinou1!= null) {
            view_api_tester_btn_geinou1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TestActivity_.this.buttonGeinou1Pressed();
                }
            }
            );
        }
        if (view_api_tester_btn_geinou2!= null) {
            view_api_tester_btn_geinou2.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TestActivity_.this.buttonGeinou2Pressed();
                }
            }
            );
        }
        if (view_api_tester_btn_search1!= null) {
            view_api_tester_btn_search1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TestActivity_.this.buttonSearch1Pressed();
                }
            }
            );
        }
        if (view_api_tester_btn_search2!= null) {
            view_api_tester_btn_search2.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TestActivity_.this.buttonSearch2Pressed();
                }
            }
            );
        }
        if (view_api_tester_btn_bookmark!= null) {
            view_api_tester_btn_bookmark.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Every button follows the same pattern: one anonymous listener forwarding to
                    // one handler.
                    TestActivity_.this.buttonBookmarkPressed();
                }
            }
            );
        }
        if (view_api_tester_btn_bookmark_add1!= null) {
            view_api_tester_btn_bookmark_add1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TestActivity_.this.buttonBookmarkAdd1Pressed();
                }
            }
            );
        }
        if (view_api_tester_btn_bookmark_add2!= null) {
            view_api_tester_btn_bookmark_add2.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TestActivity_.this.buttonBookmarkAdd2Pressed();
                }
            }
            );
        }
        if (view_api_tester_btn_bookmark_delete!= null) {
            view_api_tester_btn_bookmark_delete.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TestActivity_.this.buttonBookmarkDeletePressed();
                }
            }
            );
        }
        if (view_api_tester_btn_ticker!= null) {
            view_api_tester_btn_ticker.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TestActivity_.this.buttonTickerPressed();
                }
            }
            );
        }
        if (view_api_tester_btn_push_register!= null) {
            view_api_tester_btn_push_register.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TestActivity_.this.buttonPushRegisterPressed();
                }
            }
            );
        }
        if (view_api_tester_btn_push_unregister!= null) {
            view_api_tester_btn_push_unregister.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Last binding. Adding a button to TestActivity needs both a handler there and
                    // a lookup, null check and listener here.
                    TestActivity_.this.buttonPushUnregisterPressed();
                }
            }
            );
        }
    }

    /**
     * Builds the launch intent for TestActivity_ and remembers which kind of fragment, if any,
     * created it, so the result goes back to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * At most one of these two is set, by the matching constructor; both stay null after the
         * context constructor.
         */
        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            // Leaves both fragment fields null, so startForResult falls through to the context
            // branches.
            super(context, TestActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment needs to be attached
            // when the builder is created.
            super(fragment.getActivity(), TestActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), TestActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment is checked first, then the platform fragment, then whether the
            // context is an activity.
            if (fragmentSupport_!= null) {
                // This path passes no options, unlike the other branches.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-activity context cannot receive results, so the request code is
                        // dropped and the activity is simply started.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
