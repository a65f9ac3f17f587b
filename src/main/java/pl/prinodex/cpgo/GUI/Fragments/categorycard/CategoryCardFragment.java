/*
 * Shows a category card: a header with title, thumbnail, description and a favorite toggle, and
 * below it sliding tabs whose pages are MediaGridFragments. onCreateView reads the category id,
 * binds the views and calls loadCategory. loadCategory fetches the category on a background thread
 * and posts the result back to the UI thread. There showCategory fills the header and starts a
 * CollectionsLoader, whose SectionsCallback builds the SlidingTabsController. Subclasses supply
 * the header presenter, the favorite button text, description shortening and content visibility
 * through the abstract methods. On a configuration change the layout is inflated again and
 * rebound, and an already loaded category and its tabs are shown again rather than fetched.
 */
package pl.prinodex.cpgo.GUI.Fragments.categorycard;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Components.MediaGrid.CollectionsLoader;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridFragment;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.SectionsCallback;
import pl.prinodex.cpgo.GUI.Components.SlidingTabs.SlidingTabsController;
import pl.prinodex.cpgo.GUI.Components.SuperScrollView;
import pl.prinodex.cpgo.GUI.Components.FilterBar.FilterBarComponent;
import pl.prinodex.cpgo.GUI.CustomViews.AspectRatioImageView;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;
import pl.prinodex.cpgo.GUI.Fragments.bookmarks.ObservedManager;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.Category;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.NavigationApi;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.ButtonIconUtils;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

public abstract class CategoryCardFragment extends Fragment {

    /**
     * Padding size handed to ButtonIconUtils.setIconPadding for the favorite button; its unit is
     * whatever that helper uses.
     */
    private static final int FAVORITE_BUTTON_SIZE = 14;

    /**
     * Toggles the favorite: sends an analytics event with catPath, adds or removes the id (as a
     * string) in ObservedManager, then flips the local flag and lets the subclass refresh the
     * button. The flag is flipped rather than re-read, so it depends on isFavorite matching the
     * manager, which loadCategory and onResume set from it.
     */
    private final View.OnClickListener favoriteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isFavorite) {
                CpGoProcess.getInstance().trackEvent("Interfejs/Ulubione/Usunięcie", catPath);
                ObservedManager.getInstance().remove(String.valueOf(categoryId));
            }
            else {
                CpGoProcess.getInstance().trackEvent("Interfejs/Ulubione/Dodanie", catPath);
                ObservedManager.getInstance().add(String.valueOf(categoryId));
            }

            isFavorite = !isFavorite;
            updateFavoriteButton();
        }
    };

    protected TextView titleView;
    private AspectRatioImageView thumbnailView;
    protected TextView descriptionView;
    protected Button favoriteButton;
    protected ImageButton backButton;
    protected ImageView backgroundView;
    private LoadingWheel loadingWheel;
    private LinearLayout mainLayout;

    /**
     * Kept so startTabLoader can cancel a loader that is still running before it starts a new one.
     */
    private CollectionsLoader tabLoader;
    private SectionsCallback tabLoadListener;
    protected FrameLayout contentContainer;
    private SlidingTabsController slidingTabs;
    /**
     * The selected page; it is the one given the shared scroll view.
     */
    private MediaGridFragment currentTab;
    /**
     * Pages in tab order, so a ViewPager position indexes straight into this list.
     */
    private List<MediaGridFragment> tabPages;
    private SuperScrollView scrollView;

    /**
     * Only read in startTabLoader, so enableAutoLoad must be called before the tab loader starts.
     */
    private boolean autoLoad = false;
    private int categoryId;
    private String catPath;
    private String currentTabName;
    /**
     * Captured from the error text view's layout text in bindViews and shown again each time
     * loading fails.
     */
    private String errorMessage;
    private TextView errorTextView;
    private LinearLayout errorLayout;

    protected boolean isFavorite = false;
    protected Category category;

    /**
     * Runs on each tab switch: tells the header presenter the new position, turns off outer
     * scrolling, hands the scroll view to the new page and sends a browsing event made of catPath
     * and the tab title. The position must lie within tabPages, which holds one page per tab from
     * the last SectionsCallback.
     */
    private ViewPager.SimpleOnPageChangeListener tabPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (headerPresenter != null) {
                headerPresenter.onTabSelected(position);
                headerPresenter.scheduleHide(false);
            }

            scrollView.setScrollAllowed(false);

            currentTab = tabPages.get(position);
            currentTab.setScrollView(scrollView);

            // Without an adapter the title is not read, and the previous tab name is kept for the
            // event.
            if (slidingTabs != null && slidingTabs.getAdapter() != null) {
                currentTabName = SlidingTabsController.getTabTitle(slidingTabs, slidingTabs.getCurrentTab());
            }

            if (catPath != null && currentTabName != null) {
                CpGoProcess.getInstance().trackEvent("Interfejs/Przeglądanie", catPath + '/' + currentTabName);
                CpGoProcess.getInstance().sendPageView();
            }
        }
    };

    /**
     * Picks the direction from the current text length, compared with the full description length
     * plus the length of the "more" string. A text at least that long is taken to be the full
     * form, so it is passed true, which in DefaultCategoryCardFragment shortens it. Otherwise it
     * is passed false, which shows the full text. Example: a 500-character description shortened
     * at 200 shows 200 characters plus the span, which is below 500 plus the "more" length, so the
     * next click passes false.
     */
    protected View.OnClickListener descriptionToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (descriptionView.getText().length() >= category.getMediaDef().getDescription().length() + getString(R.string.more).length()) {
                setDescriptionExpanded(true);
            }
            else {
                setDescriptionExpanded(false);
            }
        }
    };

    /**
     * Called from bindViews after the views are found, so contentContainer is set; it may create
     * headerPresenter, which the later steps check for null.
     */
    abstract void initPresenter();

    protected FilterBarComponent headerPresenter;

    /**
     * Relies on the fragment being attached to an activity when the button is clicked.
     */
    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().onBackPressed();
        }
    };

    /**
     * Shows the spinner and hides the error panel, then calls loadCategory from a new thread.
     * loadCategory posts its own view changes to the UI thread and starts its own fetch thread.
     */
    View.OnClickListener errorRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadingWheel.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadCategory();
                }
            }).start();
        }
    };

    public void enableAutoLoad() {
        autoLoad = true;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This outer container is the returned view and later getView(); onConfigurationChanged
        // swaps its children.
        View origContent = inflater.inflate(R.layout.fragment_container, container, false);
        CpGoProcess.getInstance().sendPageView();

        if (getArguments() != null) {
            catPath = getArguments().getString("prismCatPath");
        }

        View content;

        // Both layouts use the same view ids, so bindViews works with either.
        if (ScreenUtils.isTablet()) {
            content = inflater.inflate(R.layout.fragment_category_card_tablet, null);
        }
        else {
            content = inflater.inflate(R.layout.fragment_category_card, null);
        }

        ((ViewGroup) origContent).addView(content);

        // Order matters: the id must be read before the load, and the views must be bound before
        // loadCategory touches loadingWheel and mainLayout.
        readCategoryId();
        bindViews(content);
        bindBackButton();
        loadCategory();

        return origContent;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        CpGoProcess.getInstance().sendPageView();
    }

    private void readCategoryId() {
        // Bundle.getInt gives 0 for a missing key, which passes the > -1 test. Only a negative id
        // or absent arguments fall back to 759.
        if (getArguments() != null && getArguments().getInt("keyCategoryId") > -1) {
            categoryId = getArguments().getInt("keyCategoryId");
        }
        else {
            categoryId = 759;
        }
    }

    /**
     * Called on the UI thread from onCreateView and onConfigurationChanged, and on a worker thread
     * from the retry listener, so view changes go through runOnUiThread. The fetch and the
     * favorite lookup run on a new thread. If the fetch throws RpcException, category keeps its
     * earlier value, which is null on a first load, and the UI shows the error panel with
     * errorMessage.
     */
    private void loadCategory() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingWheel.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.GONE);
                }
            });
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    category = NavigationApi.getInstance().getCategory(categoryId);

                    isFavorite = ObservedManager.getInstance().contains(String.valueOf(categoryId));
                }
                catch (RpcException e) {
                    e.getUserErrorCode();
                }

                // The fragment may have been detached while the fetch ran; in that case nothing is
                // shown.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (category != null) {
                                showCategory();
                            }
                            else {
                                loadingWheel.setVisibility(View.GONE);
                                errorLayout.setVisibility(View.VISIBLE);
                                errorTextView.setText(errorMessage);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs again after each configuration change with new views, so every field here and the tab
     * callback are replaced. initPresenter also runs each time and must cope with an existing
     * presenter.
     */
    private void bindViews(View catView) {

        titleView =(TextView) catView.findViewById(R.id.category_card_title);
        thumbnailView = (AspectRatioImageView) catView.findViewById(R.id.category_card_thumbnail);
        descriptionView = (TextView) catView.findViewById(R.id.category_card_description);
        favoriteButton = (Button) catView.findViewById(R.id.category_card_btn_favorite);
        backButton = (ImageButton) catView.findViewById(R.id.category_card_back_arrow);
        loadingWheel = (LoadingWheel) catView.findViewById(R.id.category_card_loading_wheel);
        mainLayout = (LinearLayout) catView.findViewById(R.id.category_card_main_layout);
        contentContainer = (FrameLayout) catView.findViewById(R.id.category_card_content_container);
        scrollView = (SuperScrollView) catView.findViewById(R.id.category_card_scrollview);
        backgroundView = (ImageView) catView.findViewById(R.id.category_card_background);

        errorLayout = (LinearLayout) catView.findViewById(R.id.category_card_error);
        errorLayout.setOnClickListener(errorRetryListener);
        errorTextView = (TextView) catView.findViewById(R.id.category_card_error_text);
        errorMessage = errorTextView.getText().toString();

        initPresenter();

        // Called when the CollectionsLoader finishes; it returns early if the fragment is no
        // longer added.
        tabLoadListener = new SectionsCallback() {
            @Override
            public void onSectionsLoaded(List<Pair<String, Fragment>> newTabs) {
                if (!isAdded()) {
                    return;
                }

                // Starts on tab 0, which matches currentTab below.
                slidingTabs = new SlidingTabsController(
                        contentContainer,
                        newTabs,
                        0,
                        getActivity()
                );

                // The header view is passed in before the tabs are attached to the child fragment
                // manager.
                if (headerPresenter != null) {
                    slidingTabs.setHeaderView(headerPresenter.getRootView());
                }

                slidingTabs.attach(getChildFragmentManager());
                contentContainer.setVisibility(View.VISIBLE);

                tabPages = new ArrayList<MediaGridFragment>();
                // The cast requires every fragment from the loader to be a MediaGridFragment; any
                // other type throws ClassCastException.
                for (int i = 0; i < newTabs.size(); i++) {
                    tabPages.add((MediaGridFragment) newTabs.get(i).second);
                }
                // Needs at least one tab, since get(0) throws on an empty list.
                currentTab = tabPages.get(0);

                setupTabs();

                if (headerPresenter != null) {
                    headerPresenter.setSlidingTabs(slidingTabs);
                }
            }

            @Override
            public void onError(RpcException error) {
                // Ignored once the fragment is detached. An RpcException opens the generic dialog
                // with an error-email listener, and a null error opens a plain error dialog. In
                // both cases the container that startTabLoader hid is shown again.
                if (isAdded()) {
                    if (error != null) {
                        AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(error));
                    }
                    else {
                        AppUtils.showErrorDialog(getActivity(), 3, getString(R.string.content_error), "catCardError");
                    }

                    contentContainer.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Called once the tabs are built and again after a configuration change, when the new scroll
     * view is bound.
     */
    private void setupTabs() {
        if (currentTab != null) {
            currentTab.setScrollView(scrollView);
        }

        slidingTabs.setOnPageChangeListener(tabPageChangeListener);

        // Makes the ViewPager as tall as the screen. Any failure, such as missing layout params,
        // is swallowed and the pager keeps its height.
        try {
            ViewGroup.LayoutParams params = slidingTabs.getViewPager().getLayoutParams();
            params.height = ScreenUtils.getScreenHeight();
            slidingTabs.getViewPager().setLayoutParams(params);
        }
        catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (catPath != null) {
            if (currentTabName != null) {
                CpGoProcess.getInstance().trackEvent("Interfejs/Przeglądanie", catPath + '/' + currentTabName);
            }
            else {
                CpGoProcess.getInstance().trackEvent("Interfejs/Przeglądanie", catPath);
            }
        }

        // Re-read on each resume so the button matches changes made in ObservedManager while the
        // fragment was paused.
        isFavorite = ObservedManager.getInstance().contains(String.valueOf(categoryId));
        updateFavoriteButton();

        if (scrollView != null) {
            scrollView.setScrollAllowed(false);
        }
    }

    /**
     * Runs on the UI thread after a successful fetch and after each configuration change.
     */
    private void showCategory() {

        if (category != null) {
            showContent();

            loadingWheel.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);

            // The height is set from the thumbnails' heightForWidth before the image loads. The
            // value from getThumbnailHeight is used as the width; for example, on a phone it is
            // the full screen width.
            thumbnailView.getLayoutParams().height = category.getMediaDef().getThumbnails().heightForWidth(getThumbnailHeight());
            ImageUtils.loadImage(getActivity(), thumbnailView, category.getMediaDef().getThumbnails(), getThumbnailHeight(), false);
            TextSpanUtils.createAgeSpan(category.getMediaDef().getTitle(), ScreenUtils.dpToPx(20), category.getMediaDef().getAgeRestriction(), getActivity());

            titleView.setText(category.getCategoryName());

            descriptionView.setText(category.getMediaDef().getDescription());

            ButtonIconUtils.setIconPadding(favoriteButton, FAVORITE_BUTTON_SIZE);
            updateFavoriteButton();
            favoriteButton.setOnClickListener(favoriteListener);

            // Tabs load only once. After a configuration change slidingTabs already exists, and
            // resetTabs reattaches it.
            if (slidingTabs == null) {
                startTabLoader();
            }

            // Starts in the true state, which DefaultCategoryCardFragment shows as the shortened
            // text when the description is long.
            setDescriptionExpanded(true);
        }
    }

    /**
     * Hides the content until the SectionsCallback reports and cancels any earlier loader. It then
     * sets up the new loader: compact, two columns, auto-load if requested, and filter changes
     * sent to the header presenter's callback.
     */
    private void startTabLoader() {
        contentContainer.setVisibility(View.GONE);

        if (tabLoader != null) {
            tabLoader.cancel(true);
        }

        tabLoader = new CollectionsLoader(categoryId, tabLoadListener, true, true);
        tabLoader.enableCompact();

        if (autoLoad) {
            tabLoader.enableAutoLoad();
        }

        if (headerPresenter != null) {
            tabLoader.setFilterListener(headerPresenter.getTabChangeCallback());
        }

        tabLoader.setColumns(2);

        tabLoader.execute();
    }

    private void bindBackButton() {
        backButton.setOnClickListener(backListener);
    }

    /**
     * Moves the existing tabs into the newly inflated contentContainer and keeps the selected
     * index. It deactivates them, removes the old views, sets the new container, restores the
     * index and attaches them again.
     */
    private void resetTabs() {
        if (slidingTabs != null) {
            final int currentTabId = slidingTabs.getCurrentTab();

            slidingTabs.setActive(false);
            slidingTabs.removeViews();
            slidingTabs.setContainer(contentContainer);
            slidingTabs.setCurrentTab(currentTabId);
            slidingTabs.attach(getChildFragmentManager());
        }
    }

    /**
     * Handles the change in place. It reads the description and scroll state from the old views
     * and inflates the matching layout into the returned root. After rebinding, it either redraws
     * the loaded category with its existing tabs or loads the category if it never arrived.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        if (getActivity() != null) {

            // Save if the description is open or not
            boolean expandedDescription = false;
            // A description shown in full with the "less" span counts as expanded (the length test
            // of descriptionToggleListener); it must be read before the views are rebound.
            if (descriptionView != null && category != null && descriptionView.getText().length() >= category.getMediaDef().getDescription().length() + getString(R.string.more).length()) {
                expandedDescription = true;
            }

            View content;

            if (ScreenUtils.isTablet()) {
                content = getActivity().getLayoutInflater().inflate(R.layout.fragment_category_card_tablet, null);
            }
            else {
                content = getActivity().getLayoutInflater().inflate(R.layout.fragment_category_card, null);
            }

            // find out if was scrolled till bottom
            ViewGroup parent = (ViewGroup) getView();
            // The view is at the bottom when child height minus viewport height minus scrollY is
            // 0. For example, a 3000 child in an 1800 viewport scrolled to 1200 gives 0.
            // getChildAt(0) needs the scroll view to have a child.
            final boolean wasAtBottom = scrollView != null
                    && scrollView.getChildAt(0).getHeight() - scrollView.getHeight() - scrollView.getScrollY() == 0;

            if (parent != null) {
                parent.removeAllViews();
                parent.addView(content);
            }

            bindViews(content);
            bindBackButton();

            if (headerPresenter != null) {
                headerPresenter.handleOrientationChanged();
            }

            if (category != null) {
                showCategory();
                resetTabs();

                if (slidingTabs != null) {
                    setupTabs();
                }

                // rescroll to bottom
                if (scrollView != null && wasAtBottom) {
                    scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Waits until the new scroll view is laid out at full screen height,
                            // then scrolls to child height minus viewport height. Layout passes at
                            // other heights leave the listener in place.
                            if (scrollView.getHeight() == ScreenUtils.getScreenHeight()) {
                                // Do once and remove listener
                                scrollView.setScrollAllowed(true);
                                scrollView.scrollTo(0, scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
                                // Below API 16 only removeGlobalOnLayoutListener exists; later
                                // levels use removeOnGlobalLayoutListener.
                                if (Build.VERSION.SDK_INT < 16) {
                                    scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                                else {
                                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        }
                    });
                }

                // Toggle collapsed description
                if (expandedDescription && descriptionView != null) {
                    // showCategory has already passed true, so false brings back the full text
                    // that was open before the change.
                    setDescriptionExpanded(false);
                }
            }
            else {
                loadCategory();
            }
        }
    }

    /**
     * Returns a share of screen width: 29% on a tablet in landscape, 48% on a tablet in portrait
     * and the full width on a phone. For example, a 1200-pixel-wide tablet in portrait gives
     * (int)(1200 * 0.48) = 576.
     */
    private int getThumbnailHeight() {
        if (ScreenUtils.isTablet()) {
            if (ScreenUtils.isLandscape()) {
                return (int) (ScreenUtils.getScreenWidth() * 0.29);
            }
            return (int) (ScreenUtils.getScreenWidth() * 0.48);
        }
        return (int) (ScreenUtils.getScreenWidth() * 1.0);
    }

    /**
     * Callers pass true from showCategory and when the full text is showing. They pass false when
     * the shortened text is showing, or to bring back an open description after rotation.
     */
    abstract void setDescriptionExpanded(boolean expanded);

    /**
     * Must reflect isFavorite; it is called after each toggle, on resume and when the category is
     * shown.
     */
    abstract void updateFavoriteButton();

    /**
     * Called first in showCategory, before startTabLoader may hide contentContainer again.
     */
    abstract void showContent();

    abstract View.OnClickListener getFavoriteClickListener();
}
