/*
 * Shows a sort or emission filter component, built from intent extras, inside R.id.sort_container,
 * and returns the user's choice as the activity result. The type extra picks SortComponent or
 * EmissionComponent. Either one gets the selections, current selection, boxes and filters it
 * needs. Its listener's onReady sends back the chosen boxes and selection with RESULT_OK, and
 * onClose sends RESULT_CANCELED. Network state is followed only between onResume and onPause.
 */
package pl.prinodex.cpgo.GUI.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Components.EmissionComponent;
import pl.prinodex.cpgo.GUI.Components.FilterList.FilterListComponent;
import pl.prinodex.cpgo.GUI.Components.SortComponent;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Network.NetworkStateListener;

/**
 * Activity hosting the sort or emission filter component and returning the chosen selection.
 */
public class SortActivity extends SessionActivity implements NetworkStateListener {
    /**
     * Intent extra keys used both to read input and to write the result.
     */
    public static final String SORT_FILTERS_KEY = "Sort filters";
    public static final String TYPE_KEY = "Type";
    public static final int TYPE_SORT = 0;
    public static final int TYPE_EMISSION = 1;
    /**
     * Equal to TYPE_SORT, so an intent without a type shows the sort component.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final String SORT_BOXES_KEY = "Sort boxes";
    public static final String SORT_SELECTIONS_KEY = "Sort selections";
    public static final String SORT_CURRENT_SELECTION_KEY = "Sort current selection";

    private LinearLayout component;
    private FrameLayout container;

    private List<Filter> filters;
    private List<Collection>selections;
    private Collection currentSelection;

    private int type = TYPE_DEFAULT;
    /**
     * Stays null when the intent has no boxes extra.
     */
    private List<Filter> boxes = null;

    /**
     * Single listener shared by both component types.
     */
    private FilterListComponent.SortComponentListener componentListener = new FilterListComponent.SortComponentListener() {

        @Override
        public void onReady(List<Filter> boxes, Collection selection) {

            // Packed as {boxes, selection}. finishWithResult unpacks them by index 0 and 1.
            finishWithResult(Activity.RESULT_OK, new Object[]{boxes, selection});
        }

        @Override
        public void onClose() {
            // A null payload makes finishWithResult add no extras.
            finishWithResult(Activity.RESULT_CANCELED, null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort);

        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        container = (FrameLayout) findViewById(R.id.sort_container);
        Intent intent = getIntent();

        // Without an intent, all list fields stay null and the sort component is built with nulls.
        if (intent != null) {
            type = intent.getIntExtra(TYPE_KEY,TYPE_DEFAULT);
            selections = (List<Collection>) intent.getSerializableExtra(SORT_SELECTIONS_KEY);
            currentSelection = (Collection) intent.getSerializableExtra(SORT_CURRENT_SELECTION_KEY);
            boxes = (List<Filter>) intent.getSerializableExtra(SORT_BOXES_KEY);
            filters = ((List<Filter>) intent.getSerializableExtra(SORT_FILTERS_KEY));
        }

        // SortComponent gets all four inputs, while EmissionComponent gets only boxes and filters.
        if (type == TYPE_SORT) {
            component = new SortComponent(this,selections,currentSelection,boxes,filters);
            ((SortComponent) component).setSortComponentListener(componentListener);
        } else if (type == TYPE_EMISSION) {
            component = new EmissionComponent(this, boxes, filters);
            ((EmissionComponent) component).setSortComponentListener(componentListener);
        }

        container.addView(component);

    }

    private void finishWithResult(int resultCode, Object data) {
        // A new Intent is always passed, even on cancel, so the caller gets non-null data with no
        // extras.
        Intent intent = new Intent();
        if (data != null) {
            Object[] objectTab = (Object[]) data;
            // cast to ArrayList so the list can be put into the intent as Serializable
            intent.putExtra(SORT_BOXES_KEY, (ArrayList<Filter>) objectTab[0]);
            // The selection under SORT_CURRENT_SELECTION_KEY may be null if the component reported
            // none.
            intent.putExtra(SORT_CURRENT_SELECTION_KEY,(Collection) objectTab[1]);
        }
        setResult(resultCode, intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pl.prinodex.cpgo.Utils.Network.NetworkUtils.unregisterListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        pl.prinodex.cpgo.Utils.Network.NetworkUtils.registerListener(this);
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        AppUtils.showNoInternetState(this,isConnected);

    }


}
