/*
 * A box with two buttons, one to go online and one for kid mode, whose click listeners the caller
 * supplies through the two setters.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import pl.prinodex.cpgo.R;

public class OfflineBox extends LinearLayout {

    private Button onlineButton;
    private Button kidModeButton;

    public OfflineBox(Context context) {
        super(context);
        initViews();
    }

    public OfflineBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OfflineBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * The listener goes straight to the button; calling again replaces it.
     */
    public void setGoOnlineButtonOnClickListener(OnClickListener listener){
        onlineButton.setOnClickListener(listener);
    }

    public void setKidModeButtonOnClickListener(OnClickListener listener){
        kidModeButton.setOnClickListener(listener);
    }

    private void initViews() {

        // Inflated without a parent, so the layout's own size attributes are not applied. The
        // explicit MATCH_PARENT width and WRAP_CONTENT height on addView set its size instead.
        View view = inflate(getContext(), R.layout.component_offline_box, null);

        onlineButton = (Button) view.findViewById(R.id.offline_box_online_button);
        kidModeButton = (Button) view.findViewById(R.id.offline_box_kidmode_button);

        addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
