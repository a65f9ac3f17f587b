/*
 * Binds five KidModeActivity fields by id, looking them up from the window's decor view, and
 * routes taps on the disable button to disableKidMode. unbind nulls those fields, detaches the
 * listener and clears the target.
 */
package pl.prinodex.cpgo.GUI.Activities.KidMode;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import pl.prinodex.cpgo.R;

public class KidModeActivity_ViewBinding implements Unbinder {
  private KidModeActivity target;

  private View disableKidModeView;

  @UiThread
  public KidModeActivity_ViewBinding(KidModeActivity target) {
    // The activity's content view must already be set when this runs, because every lookup starts
    // from the decor view; onCreate calls setContentView before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public KidModeActivity_ViewBinding(final KidModeActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view is not of the given class, so
    // these types must match the layout.
    target.mParentLayout = Utils.findRequiredViewAsType(source, R.id.activity_kidmode_container, "field 'mParentLayout'", FrameLayout.class);
    target.mTopBar = Utils.findRequiredViewAsType(source, R.id.activity_kidmode_top_bar, "field 'mTopBar'", RelativeLayout.class);
    target.mTopBarClock = Utils.findRequiredViewAsType(source, R.id.activity_kidmode_top_bar_clock, "field 'mTopBarClock'", TextView.class);
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.activity_kidmode_title, "field 'mTitleTextView'", TextView.class);
    target.mGridContainer = Utils.findRequiredViewAsType(source, R.id.activity_kidmode_grid_container, "field 'mGridContainer'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.activity_kidmode_top_bar_disable_kidmode_button, "method 'disableKidMode'");
    disableKidModeView = view;
    // The debouncing listener ignores further taps until the next frame, so a quick double tap
    // opens one PIN screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.disableKidMode();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    KidModeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mParentLayout = null;
    target.mTopBar = null;
    target.mTopBarClock = null;
    target.mTitleTextView = null;
    target.mGridContainer = null;

    // Removing the listener stops taps on the button from reaching the activity after unbinding; a
    // second unbind throws because target is then null.
    disableKidModeView.setOnClickListener(null);
    disableKidModeView = null;

    this.target = null;
  }
}
