/*
 * Shows a list of choice rows in a dialog pinned to the bottom of the screen. Callers set the
 * items, the selection listener and an optional dismiss listener before the view is built.
 * onCreateView passes the items and selection listener to a CheckItemAdapter and adds dividers,
 * with none under the last row. onStart sizes and places the window through applyWindowLayout, and
 * stopping the dialog notifies the dismiss listener. requestNoTitle and applyWindowLayout are
 * package-private hooks that a subclass can replace.
 */
package pl.prinodex.cpgogui.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import pl.prinodex.cpgogui.BaseItemAdapter;
import pl.prinodex.cpgogui.CheckItemAdapter;
import pl.prinodex.cpgogui.DividerDecoration;
import pl.prinodex.cpgogui.R;
import pl.prinodex.flexigui.utils.ScreenUtils;

public class QualityDialog extends DialogFragment {
    private DismissListener dismissListener;
    private ItemSelectionListener selectionListener;
    private List<DialogItem> qualities;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            protected void onStop() {
                // The null check makes the dismiss listener optional; it runs before the
                // platform's own stop handling.
                if (dismissListener != null)
                    dismissListener.onDismiss();
                super.onStop();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_player_quality, container, false);

        // A window feature has to be requested before the dialog gets its content, and
        // DialogFragment sets that content only after onCreateView returns.
        requestNoTitle();

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.player_dialog_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        BaseItemAdapter qualityItemAdapter = new CheckItemAdapter();
        // The listener and the list are read only here, so calling setSelectionListener or
        // setQualities after the view exists does not reach this adapter.
        qualityItemAdapter.setItemListener(selectionListener);
        qualityItemAdapter.setItems(qualities);
        recyclerView.setAdapter(qualityItemAdapter);

        // false means no divider is drawn under the last attached row.
        DividerDecoration dividerDecoration = new DividerDecoration(ContextCompat.getDrawable(getContext(), R.drawable.shape), false);
        recyclerView.addItemDecoration(dividerDecoration);
        return view;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    void requestNoTitle() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
    }

    public void setQualities(List<DialogItem> qualities) {
        this.qualities = qualities;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so the window layout is applied again whenever the fragment
        // comes back.
        applyWindowLayout();
    }

    void applyWindowLayout() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Full screen width from ScreenUtils with the height wrapping the content; together
            // with bottom gravity, the window lies along the lower edge of the screen.
            getDialog().getWindow().setLayout(ScreenUtils.getScreenWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams windowParams = getDialog().getWindow().getAttributes();
            windowParams.gravity = Gravity.BOTTOM;
            windowParams.windowAnimations = R.style.SlidingAnimation;
            getDialog().getWindow().setAttributes(windowParams);
        }
    }

    public void setSelectionListener(ItemSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }
}
