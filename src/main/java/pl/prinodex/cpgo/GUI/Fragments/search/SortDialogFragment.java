/*
 * Shows a sort or filter panel as a dialog pinned to the right edge. sortType decides whether it
 * holds a SortComponent or an EmissionComponent. Callers must call setSortType, setSortData and
 * setResultListener before showing it, because onCreateView reads them. When the component reports
 * ready, the chosen filters and collection go to the result listener as an Object array of two,
 * and the dialog dismisses itself. The panel is a third of the screen wide in landscape and half
 * in portrait, reapplied on each configuration change.
 */
package pl.prinodex.cpgo.GUI.Fragments.search;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

import pl.prinodex.cpgo.GUI.Components.EmissionComponent;
import pl.prinodex.cpgo.GUI.Components.FilterList.FilterListComponent;
import pl.prinodex.cpgo.GUI.Components.SortComponent;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class SortDialogFragment extends DialogFragment
{

    public SortDialogFragment()
    {
        setCancelable(true);
    }

    private LinearLayout sortComponent;
    private FrameLayout  sortContainer;

    private List<Collection> collections;
    private List<Filter> filters;
    private Collection selectedCollection;
    /**
     * Only 0 and 1 are handled in setupSortView.
     */
    private int sortType = 0;
    private List<Filter> selectedFilters = null;

    private SearchResultsFragment2.SortResultListener resultListener;
    /**
     * Both callbacks use dismissAllowingStateLoss, so closing also works after the activity has
     * saved its state. Without a result listener onReady simply closes.
     */
    private FilterListComponent.SortComponentListener sortListener = new FilterListComponent.SortComponentListener()
    {
        @Override
        public void onReady(List<Filter> selectedFilters, Collection selectedCollection)
        {
            if (resultListener != null)
            {
                resultListener.onResult(new Object[]{selectedFilters, selectedCollection});
            }

            dismissAllowingStateLoss();
        }

        @Override
        public void onClose()
        {
            dismissAllowingStateLoss();
        }
    };

    public void setSortType(int type)
    {
        this.sortType = type;
    }
    /**
     * The fields keep the caller's own list references.
     */
    public void setSortData(List<Collection> collections, Collection selectedCollection, List<Filter> selectedFilters, List<Filter> filters)
    {
        this.selectedCollection = selectedCollection;
        this.collections = collections;
        this.selectedFilters = selectedFilters;
        this.filters = filters;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_sort, container, false);

        setupSortView(view);

        return view;
    }

    public void setResultListener(SearchResultsFragment2.SortResultListener listener)
    {
        this.resultListener = listener;
    }

    private void setupSortView(View view)
    {
        sortContainer = (FrameLayout) view.findViewById(R.id.sort_container);

        // 0 = SortType, 1 = EmissionType
        if(sortType == 0)
        {
            sortComponent = new SortComponent(getActivity(), collections, selectedCollection, selectedFilters, filters);
            ((SortComponent)sortComponent).setSortComponentListener(sortListener);
        }
        else if(sortType == 1)
        {
            sortComponent = new EmissionComponent(getActivity(), selectedFilters, filters);
            ((EmissionComponent)sortComponent).setSortComponentListener(sortListener);
        }

        sortContainer.addView(sortComponent);
        // applyWindowLayout(true) shows the dialog before applying its window attributes.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyWindowLayout(true);
    }

    /**
     * Example: a 1920 px landscape screen gives a 640 px panel, and a 1080 px portrait screen
     * gives 540 px, both full height at the right. With a 16 px margin the SortComponent selection
     * area gets 640 - 32 = 608 px. show is true only on first setup.
     */
    private void applyWindowLayout(boolean show)
    {
        Dialog dialog = getDialog();
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
        layout.copyFrom(dialog.getWindow().getAttributes());

        if(ScreenUtils.isLandscape())
        {
            layout.width = ScreenUtils.getScreenWidth()/3;
        }
        else
        {
            layout.width = ScreenUtils.getScreenWidth()/2;
        }
        layout.height = WindowManager.LayoutParams.MATCH_PARENT;
        layout.gravity = Gravity.RIGHT;
        layout.dimAmount = 0.5f;

        if(show)
        {
            dialog.show();
        }

        dialog.getWindow().setAttributes(layout);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if(sortType == 0)
        {
            int margin = getResources().getDimensionPixelSize(R.dimen.margin_normal);
            ((SortComponent)sortComponent).setSelectionMaxWidth(layout.width - 2*margin);
        }
        AppUtils.enableImmersiveMode(getDialog());
    }

    /**
     * Immersive mode is set again on each resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        AppUtils.enableImmersiveMode(getDialog());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Re-sizes the already visible dialog without showing it again.
        applyWindowLayout(false);
    }
}
