/*
 * Connects KidContentActivity to its layout. It looks up the container field and attaches click
 * listeners that forward the close and enter views to closeClick and enterClick, and unbind undoes
 * all of it.
 */
package pl.prinodex.cpgo.GUI.Activities.KidMode;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import pl.prinodex.cpgo.R;

public class KidContentActivity_ViewBinding implements Unbinder {
  private KidContentActivity target;

  private View closeView;

  private View enterView;

  @UiThread
  public KidContentActivity_ViewBinding(KidContentActivity target) {
    // Uses the window's decor view as the root for every lookup, so the activity's content view
    // must already be set, as onCreate does before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public KidContentActivity_ViewBinding(final KidContentActivity target, View source) {
    this.target = target;

    View view;
    // The required lookups throw if the id is absent or the view has another type, rather than
    // leaving the field null.
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.kid_content_container, "field 'mContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.channel_card_close_layout, "method 'closeClick'");
    closeView = view;
    // The debouncing listener ignores further taps until the next frame, so a quick double tap
    // reaches closeClick or enterClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.closeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.kid_content_enter, "method 'enterClick'");
    enterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.enterClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    KidContentActivity target = this.target;
    // A second unbind throws, because the first one clears target at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mContainer = null;

    closeView.setOnClickListener(null);
    closeView = null;
    enterView.setOnClickListener(null);
    enterView = null;

    this.target = null;
  }
}
