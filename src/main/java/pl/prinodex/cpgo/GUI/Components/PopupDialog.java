/*
 * Builds a small popup menu of text buttons from label and listener pairs and places it next to an
 * anchor point on screen. Callers add items and set the style, gravity, button size and anchor
 * before the view is created. onCreateView picks the layout by style, creates one button per item,
 * then positions and shows the window. Each button runs its listener, if any, and dismisses the
 * popup. The static computePosition turns an anchor view into the coordinates setAnchor expects.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.prinodex.cpgo.R;

public class PopupDialog extends DialogFragment
{
    public enum PopupStyle
    {
        DEFAULT,
        TOP_INDICATOR
    }

    /**
     * Zero in either dimension makes populateButtons use the default size; the width also shifts
     * TOP_INDICATOR popups left in positionWindow.
     */
    private int buttonWidth = 0;
    private int buttonHeight = 0;

    /**
     * Zero means placement by anchor; any other value is used as the window gravity, and the
     * anchor coordinates are ignored.
     */
    private int gravity = 0;
    private PopupStyle style = PopupStyle.DEFAULT;

    private LinearLayout container;

    /**
     * Read only in populateButtons, so items added after the view is created are not shown.
     */
    private List<Pair<String, View.OnClickListener>> items = new ArrayList<>();

    public void addItem(Pair<String, View.OnClickListener> item)
    {
        items.add(item);
    }

    public void addItems(Collection<Pair<String, View.OnClickListener>> collection)
    {
        items.addAll(collection);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = null;

        // The style must be set before this point; changing it later does not swap the layout.
        switch (style)
        {
            case DEFAULT:
                root = inflater.inflate(R.layout.dialog_popup, container, false);
                break;
            case TOP_INDICATOR:
                root = inflater.inflate(R.layout.dialog_popup_top_indicator, container, false);
                break;
        }

        populateButtons(root);

        // Requested before positionWindow(true) shows the dialog, because window features cannot
        // be requested once the dialog's content has been set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        positionWindow(true);

        return root;
    }

    private int anchorX;
    private int anchorY;

    public void setAnchor(int[] anchor)
    {
        anchorX = anchor[0];
        anchorY = anchor[1];
    }

    public void setGravity(int gravity)
    {
        this.gravity = gravity;
    }

    public void setStyle(PopupStyle style)
    {
        this.style = style;
    }

    public void setButtonSize(int width, int height)
    {
        this.buttonWidth = width;
        this.buttonHeight = height;
    }

    private void populateButtons(View view)
    {
        FragmentActivity activity = getActivity();
        container = (LinearLayout) view.findViewById(R.id.dialog_popup_program_container);

        // Without an activity no buttons are created, although container has already been
        // assigned.
        if (activity == null)
            return;

        for (final Pair<String, View.OnClickListener> item : items)
        {
            Button button = new Button(activity);
            // The given size is used only when both width and height are nonzero; otherwise the
            // button is popup_dialog_width wide and wraps its height.
            button.setLayoutParams(buttonWidth != 0 && buttonHeight != 0 ? new LinearLayout.LayoutParams(buttonWidth, buttonHeight) : new LinearLayout.LayoutParams(activity.getResources().getDimensionPixelSize(R.dimen.popup_dialog_width), WindowManager.LayoutParams.WRAP_CONTENT));
            button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            button.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.margin_normal), 0, 0, 0);
            button.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            button.setAllCaps(false);
            // The state lists are matched in order: a pressed button gets orange text, and the
            // empty state set matches everything else, which gives white.
            button.setTextColor(new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { } }, new int[] { getResources().getColor(R.color.cpgo_highlight_orange), getResources().getColor(R.color.white) }));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.font_big));
            button.setText(item.first);

            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A null listener is allowed; the popup still dismisses.
                    if (item.second != null)
                        item.second.onClick(view);

                    dismissAllowingStateLoss();
                }
            });

            container.addView(button);
        }
    }

    /**
     * Hiding does not dismiss, so the fragment and its buttons stay in place for a later show.
     */
    public void setShown(boolean show)
    {
        Dialog dialog = getDialog();
        if (show)
            dialog.show(); else dialog.hide();
    }

    public void positionWindow(boolean show)
    {
        Dialog dialog = getDialog();

        if (show)
        {
            dialog.show();
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        if (gravity == 0)
        {
            switch (style)
            {
                case DEFAULT:
                    params.gravity = Gravity.LEFT | Gravity.TOP;

                    int marginSmall = getActivity().getResources().getDimensionPixelSize(R.dimen.margin_small);
                    int popupDialogWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.popup_dialog_width);
                    // If the popup is popup_dialog_width wide, DEFAULT aligns its right edge with
                    // anchorX; for example, anchorX 900 and a width of 300 px give x 600. y sits
                    // one small margin below anchorY.
                    params.x = anchorX - popupDialogWidth;
                    params.y = anchorY + marginSmall;
                    break;
                case TOP_INDICATOR:
                    params.gravity = Gravity.LEFT | Gravity.TOP;

                    int marginSmall2 = getActivity().getResources().getDimensionPixelSize(R.dimen.margin_small);
                    // TOP_INDICATOR subtracts buttonWidth instead, so it depends on setButtonSize;
                    // with a width of 0, x equals anchorX.
                    params.x = anchorX - buttonWidth;
                    params.y = anchorY + marginSmall2;
                    break;
            }
        }
        else params.gravity = gravity;

        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (style.equals(PopupStyle.DEFAULT)) /* do not reposition top indicator style */
        {
            // Passing false reapplies the placement without calling show again.
            positionWindow(false);
        }
    }

    /**
     * Returns x at the anchor's right edge and y at the anchor's bottom, corrected by the gap
     * between the display height and the popup view's measured height. Example: a 1920 px display
     * and a 1845 px popup view give an offset of 75, so an anchor at (50, 200) sized 100 by 80
     * yields (150, 205). Both views must already be measured.
     */
    public static int[] computePosition(View popup, View anchor, Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        // If activity is null the metrics stay zero, so offset becomes the negative of the popup
        // height.
        if (activity != null)
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int offset = metrics.heightPixels - popup.getMeasuredHeight();

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        int x = location[0] + anchor.getMeasuredWidth();
        int y = location[1] - offset + anchor.getMeasuredHeight();

        return new int[] { x, y };
    }
}
