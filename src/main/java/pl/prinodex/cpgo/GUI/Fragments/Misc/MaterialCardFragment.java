/*
 * Shows a detail card for one media item: poster, metadata rows, purchase and access options,
 * action buttons, download state, and a grid of related items under the card. onCreateView
 * inflates a container and a card header, then loadProduct runs on a worker thread. That thread
 * resolves the MediaDef from the cache or from a downloaded item's metadata, then starts a product
 * status check whose paymentCallback chains to a Product fetch and then a playback-data fetch,
 * each redrawing the UI on the main thread. A shared GetProductTransaction records the request in
 * flight, the retry count, granted access and pending purchase, and buildOptions,
 * updateAccessOptions and updateDownloadButton all read it. Download progress arrives through
 * downloadListener on the process-wide download manager, and on configuration changes the views
 * are inflated and bound again inside the same fragment.
 */
package pl.prinodex.cpgo.GUI.Fragments.Misc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.AppSettings;
import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.Common.ProductCache;
import pl.prinodex.cpgo.GUI.Activities.CommonActivity;
import pl.prinodex.cpgo.GUI.Activities.DownloadActivity;
import pl.prinodex.cpgo.GUI.Activities.OtgActivity;
import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.GUI.Activities.PinValidationActivity;
import pl.prinodex.cpgo.GUI.Components.AccessOptionComponent;
import pl.prinodex.cpgo.GUI.Components.IconBox;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.LoadCallback;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGrid;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridUtils;
import pl.prinodex.cpgo.GUI.Components.OptionsMenuDialog;
import pl.prinodex.cpgo.GUI.Components.StateIndicator;
import pl.prinodex.cpgo.GUI.Components.YesNoDialog;
import pl.prinodex.cpgo.GUI.CustomViews.AspectRatioImageView;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingDialog;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.GetProductTransaction;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Media.OptionItem;
import pl.prinodex.cpgo.Media.Payments.Product;
import pl.prinodex.cpgo.Utils.DrmSupport;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkStateListener;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.ButtonIconUtils;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.LoadingWheelHelper;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.NavigationApi;
import pl.prinodex.cpgo.Session.Management.PaymentService;
import pl.prinodex.cpgo.parser.MediaDefParser;
import pl.prinodex.cpgo.GUI.Fragments.bookmarks.ObservedManager;
import pl.prinodex.cpgo.GUI.Fragments.recent.RecentManager;
import pl.prinodex.cpgo.flexiplayer.FlexiPlayerActivity;
import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.downloader.DownloadItem;
import pl.prinodex.downloader.DownloadListener;

public class MaterialCardFragment extends Fragment implements NetworkStateListener {
    /**
     * Tag under which the "remove downloaded item" confirmation dialog is shown in the activity's
     * fragment manager.
     */
    public static final String DOWNLOADED_VOD_DIALOG_TAG = "DOWNLOADED_VOD_DIALOG";
    private static final int ICON_PADDING = 14;
    private final String TAG = getClass().getSimpleName();
    /**
     * Set on a worker thread by loadMediaDef or loadMediaDefFromDownload and kept across reloads;
     * null means nothing could be resolved, and most UI methods below dereference it.
     */
    private MediaDef mediaDef;

    private String mediaId;
    private String catPath;
    private String mediaTitle;
    private MediaGrid mediaGrid;
    /**
     * Column counts for the related grid: first is used in portrait and second in landscape, as in
     * getColumnCount and reconfigureGrid.
     */
    private Pair<Integer, Integer> columnCounts;
    /**
     * Set by gridLoadCallback.onComplete. While false, populateViews asks the grid for related
     * content on every redraw; once true, a rotation restores the "related" caption without a new
     * request.
     */
    private boolean gridLoaded;
    private boolean isMovie;
    /**
     * Read from ObservedManager in loadProduct and flipped locally by favoriteClickListener, which
     * decides between the FAVORITE and UNFAVORITE option.
     */
    private boolean isFavorite;

    private RelativeLayout gridContainer;
    private LinearLayout infoContainer;
    private LoadingWheel cardLoadingWheel;
    private LinearLayout errorContainer;
    private RelativeLayout thumbnailLayout;
    private ImageView blurView;
    private LinearLayout accessOptionsContainer;
    private Button mainButton;
    private ImageButton secondButton;
    /**
     * Created on the first menu tap and reused afterwards, so setDownloadLabel and
     * favoriteClickListener can update its entries while it exists.
     */
    private OptionsMenuDialog optionsMenu;

    private AspectRatioImageView thumbnail;
    private TextView descriptionView;
    /**
     * Rebuilt from scratch by every buildOptions call; menuClickListener copies it, so later
     * rebuilds do not change a copy already handed to the menu.
     */
    private List<OptionItem> options;
    private TextView title;
    private StateIndicator otgIndicator;
    private TextView soundView;
    private TextView castView;
    private TextView aboutView;
    private TextView musicView;
    private TextView genreView;
    private IconBox priceBox;
    private TextView scenarioView;
    private TextView directionView;
    private TextView availabilityDateView;
    private TextView availabilityOnView;
    private TextView relatedText;
    private ImageButton backArrow;
    private LoadingWheel loadingWheel;
    private ScrollView scrollView;
    private LinearLayout mainLayout;
    private LoadingDialog loadingDialog;
    private TextView errorText;

    /**
     * Replaced on every loadProduct; it is null until that worker thread starts, and the
     * callbacks, buildOptions and updateAccessOptions read its request code and flags.
     */
    private GetProductTransaction transaction;
    /**
     * Filled by fetchPlaybackData after the Product arrives; canDownload depends on it, which is
     * why options are rebuilt once it is set.
     */
    private PlaybackData playbackData;
    private Product product;

    /**
     * Switches the container back to its loading state and reloads. mainHandler is only read when
     * the click happens, by which time its field initializer has run.
     */
    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            cardLoadingWheel.setVisibility(View.VISIBLE);
            errorContainer.setVisibility(View.GONE);
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    loadProduct();

                }
            });
        }
    };

    private View.OnClickListener descriptionClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            // A displayed text at least as long as the full description plus the "more" label is
            // treated as the expanded form and collapsed; anything shorter is expanded.
            if (descriptionView.getText().length() >= mediaDef.getDescription().length() + getString(R.string.more).length())
                updateDescription(true);
            else
                updateDescription(false);
        }
    };
    /**
     * Set when the main button takes over the first option; the menu then drops that first entry
     * so the action is not offered twice.
     */
    private boolean firstOptionIsPlay = false;

    /**
     * Serves both the status check and the product fetch, telling them apart by
     * transaction.getCurrentRequest(). It can be called on worker threads, such as the retry
     * threads below, so view changes go through refreshUi or runOnUiThread.
     */
    private PaymentService.PaymentCallback paymentCallback = new PaymentService.PaymentCallback() {
        @Override public void onResult(Object response, boolean finished) {

            // A result that arrives after the fragment has been removed is dropped, because the
            // code below needs getString, getActivity and the views.
            if (!isAdded())
                return;

            // With no response the card is redrawn from its current state, and the switch below
            // still runs.
            if (response == null) {
                refreshUi();
            }

            switch (transaction.getCurrentRequest()) {
                // Request 4 is the Product fetch. The result is cached under the media's product
                // key, the card is redrawn, and playback data is loaded next; buildOptions then
                // runs a second time once that data is in.
                case 4:

                    product = (Product) response;
                    ProductCache.getInstance().cache(mediaDef.getProduct(), product);
                    refreshUi();
                    loadPlaybackDataAsync();
                    break;
                // Request 2 is the status check, and a result here means access is granted. The
                // code switches to request 4 and fetches the Product. While a purchase is pending,
                // the access options are also redrawn at once on the UI thread.
                case 2:
                    transaction.accessGranted = true;
                    transaction.setCurrentRequest(4);
                    ProductCache.getInstance().getProduct(mediaDef.getProduct(), paymentCallback);
                    if (transaction.pending && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                updateAccessOptions();
                            }
                        });
                    }
            }
        }

        // Failure path for both requests. isPrepaidOnly is not read; durationCode is logged and,
        // in the status case, can start purchase polling.
        @Override public void onError(RpcException ex, int durationCode, boolean isPrepaidOnly) {
            if (!isAdded())
                return;

            switch (transaction.getCurrentRequest()) {
                case 4:

                    // Retry fetching the product up to three times before showing an error
                    transaction.retryCount++;
                    // retryCount is shared by both requests on this transaction. On the first
                    // failure the count becomes 1, a toast is shown and a retry is made; at 2 a
                    // silent retry is made; at 3 the card is redrawn and the error dialog is
                    // shown.
                    if (transaction.retryCount < 3) {
                        if (transaction.retryCount == 1) {
                            AppUtils.showRetryToast(getActivity());
                        }
                        // The 2-second wait happens on its own thread so the caller's thread is
                        // not held; the retry reuses the same callback.
                        new Thread(new Runnable() {
                            @Override public void run() {
                                AppUtils.sleepQuietly(2000);
                                ProductCache.getInstance().getProduct(mediaDef.getProduct(), paymentCallback);
                            }
                        }).start();
                    } else {
                        refreshUi();
                        AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(ex));
                    }

                    // Logged on every failed product fetch, including those that are retried.
                    AppLog.info(getClass().getSimpleName(), "Get product failed " + durationCode);
                    break;

                case 2:
                    // A non-null exception means the status request itself failed. A null
                    // exception is the service's answer that the product is not accessible, which
                    // is handled after this block.
                    if (ex != null) {
                        // Retry the status check up to three times before showing an error
                        transaction.retryCount++;
                        if (transaction.retryCount < 3) {
                            if (transaction.retryCount == 1) {
                                AppUtils.showRetryToast(getActivity());
                            }
                            new Thread(new Runnable() {
                                @Override public void run() {
                                    AppUtils.sleepQuietly(2000);
                                    PaymentService.getInstance().checkProductStatus(mediaDef.getProduct(), paymentCallback);
                                }
                            }).start();
                        } else {
                            AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(ex));
                            refreshUi();
                        }
                        break;
                    }

                    // Access is refused, so the Product is fetched next to show a price or
                    // catalogue options.
                    transaction.accessGranted = false;
                    transaction.setCurrentRequest(4);
                    AppLog.debug(getClass().getSimpleName(), "Product inaccessible " + durationCode);

                    boolean firstCheck;

                    // firstCheck is true only while no purchase is pending. The Product is
                    // therefore fetched on the first refusal and not again on each polling round.
                    firstCheck = !transaction.pending ? true : false;

                    // durationCode 1 turns on polling, and pending is not cleared anywhere in this
                    // class. For example, a first refusal with code 1 fetches the Product and
                    // schedules a check; a later refusal only schedules another check.
                    if (durationCode == 1) {
                        transaction.pending = true;
                    }

                    if (firstCheck) {
                        ProductCache.getInstance().getProduct(mediaDef.getProduct(), paymentCallback);
                    }

                    // While pending, another status check is scheduled after 2 seconds. Its result
                    // is handled by whichever request code the transaction holds when it returns.
                    if (transaction.pending) {
                        new Thread(new Runnable() {
                            @Override public void run() {
                                AppUtils.sleepQuietly(2000);
                                PaymentService.getInstance().checkProductStatus(mediaDef.getProduct(), paymentCallback);
                            }
                        }).start();
                    }
                    break;
            }
        }
    };

    /**
     * Header layout for the card, kept in a field so reconfigureGrid can attach it to the rebuilt
     * grid after a rotation.
     */
    private View cardView;

    /**
     * The call order matters here. bindContainer and bindCardViews must run before loadProduct,
     * which sets visibility on card views, and columnCounts must be known before the MediaGrid is
     * built.
     */
    @Override @Nullable public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_container, container, false);

        // catPath is also the grid query. It and mediaTitle are needed together for the browse
        // event in onResume.
        if (getArguments() != null) {
            this.catPath = getArguments().getString("prismCatPath");
            this.mediaTitle = getArguments().getString("prismMediaTitle");

        }

        View mcContainerView = inflater.inflate(R.layout.fragment_material_card_container, container, false);
        ((ViewGroup) rootView).addView(mcContainerView);
        bindContainer(mcContainerView);

        // Reads mediaId before loadProduct starts the thread that passes it to the media
        // definition and download lookups.
        readArguments();

        // Tablets inflate their own card layout; both layouts must provide every id looked up in
        // bindCardViews.
        if (ScreenUtils.isTablet()) {
            cardView = inflater.inflate(R.layout.fragment_material_card_tablet, gridContainer, false);
        } else {
            cardView = inflater.inflate(R.layout.fragment_material_card, gridContainer, false);
        }

        bindCardViews(cardView);

        loadProduct();

        // Computed only once, so a rotation keeps the same pair and only chooses the other member.
        if (columnCounts == null)
            columnCounts = MediaGridUtils.layoutForMode(isMovie);

        // cardView is handed to the grid with the column count for the current orientation, in the
        // same way reconfigureGrid later sets it as the header view.
        mediaGrid = new MediaGrid(cardView, getActivity(), gridContainer, getColumnCount(), false);
        mediaGrid.setQuery(catPath);
        // Only movie cards enable first-page loading and retry in the grid.
        if (isMovie) {
            mediaGrid.enableFirstPageLoad();
            mediaGrid.enableRetry();
        }
        mediaGrid.setItemLayoutId(2);
        mediaGrid.setLoadCallback(gridLoadCallback);
        mediaGrid.setMediaGridAdapter();

        // A page view is sent here and another one in onDetach.
        CpGoProcess.getInstance().sendPageView();

        return rootView;

    }

    /**
     * Reconnecting always clears the no-internet state. Losing the connection only shows it when
     * the app is not in offline mode and this item has not finished downloading, so a completed
     * download can still be viewed without it.
     */
    @Override public void onNetworkStateChanged(boolean isConnected) {
        if (isConnected) {
            AppUtils.showNoInternetState(getActivity(), true);
        } else if (!CpGoProcess.getInstance().isOfflineMode() && !CpGoProcess.getInstance().getDownloadManager().isDownloadComplete(mediaId)) {
            AppUtils.showNoInternetState(getActivity(), false);
        }

    }

    /**
     * Puts the container into its loading state: wheel shown and grid hidden. populateViews later
     * reverses this, and the error container retries the load when tapped.
     */
    private void bindContainer(View v) {
        gridContainer = (RelativeLayout) v.findViewById(R.id.material_card_grid_container);
        cardLoadingWheel = (LoadingWheel) v.findViewById(R.id.material_card_container_wheel);
        errorContainer = (LinearLayout) v.findViewById(R.id.material_card_container_error);
        errorContainer.setOnClickListener(retryClickListener);
        errorText = (TextView) v.findViewById(R.id.material_card_container_error_text);
        cardLoadingWheel.setVisibility(View.VISIBLE);
        gridContainer.setVisibility(View.GONE);
    }

    /**
     * Returns columnCounts.second in landscape and columnCounts.first otherwise, so columnCounts
     * must already be set.
     */
    private int getColumnCount() {
        return ScreenUtils.isLandscape() ? columnCounts.second : columnCounts.first;
    }

    /**
     * isMovie is only read when a media id is present; otherwise it keeps its default of false.
     */
    private void readArguments() {
        if (getArguments() != null && getArguments().getString("keyMediaId") != null) {
            this.mediaId = getArguments().getString("keyMediaId");
            this.isMovie = getArguments().getBoolean("keyIsMovie");
        }
    }

    /**
     * The visibility changes run on the calling thread, which must be the main thread. All lookups
     * and network calls happen on the new thread.
     */
    private void loadProduct() {
        loadingWheel.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.INVISIBLE);
        Runnable r = new Runnable() {
            @Override public void run() {
                // Each load gets a new transaction, so the retry count and flags from an earlier
                // load are left behind with the old object.
                transaction = new GetProductTransaction();
                transaction.setCurrentRequest(1);

                // The cache lookup runs only while mediaDef is still null. If the cache yields
                // nothing, the download's stored metadata is tried next so that downloaded items
                // still open offline.
                if (mediaDef == null)
                    loadMediaDef();

                if (mediaDef == null) {
                    loadMediaDefFromDownload();
                }

                try {
                    // Any exception from the favorite lookup is printed and ignored, leaving
                    // isFavorite unchanged and letting the status check go ahead.
                    if (mediaDef != null && mediaDef.getCategory() != null) {
                        isFavorite = ObservedManager.getInstance().contains(String.valueOf(mediaDef.getCategory().getKeyCategoryId()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mediaDef != null) {
                    // Request code 2 must be set before the call so that paymentCallback handles
                    // the answer as a status check.
                    transaction.setCurrentRequest(2);
                    PaymentService.getInstance().checkProductStatus(mediaDef.getProduct(), paymentCallback);
                } else {
                    // With no media definition the card cannot be built, so the main thread hides
                    // the wheel and shows the tappable error container.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            cardLoadingWheel.setVisibility(View.GONE);
                            errorContainer.setVisibility(View.VISIBLE);
                            String errorTextString = errorText.getText().toString();
                            errorText.setText(errorTextString);
                        }
                    });
                }
            }
        };

        Thread t1 = new Thread(r);
        t1.start();
    }

    private void loadMediaDef() {
        try {
            // An RpcException is printed and swallowed, leaving mediaDef null so loadProduct moves
            // on to the download metadata.
            mediaDef = MediaDefCache.getInstance().loadChecked(mediaId, 1, true);
        } catch (RpcException e1) {
            e1.printStackTrace();
        }
    }

    private void loadMediaDefFromDownload() {
        try {
            DownloadItem di = CpGoProcess.getInstance().getDownloadManager().getDownload(mediaId);
            // When there is no download item, or its metadata does not parse, the exception is
            // printed and mediaDef stays null.
            mediaDef = MediaDefParser.parseMediaDef(new String(di.getMetadata()));
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Must run against the cardView currently in use; onConfigurationChanged calls it again on
     * each newly inflated card.
     */
    private void bindCardViews(View v) {
        this.thumbnail = (AspectRatioImageView) v.findViewById(R.id.material_card_thumbnail);
        this.descriptionView = (TextView) v.findViewById(R.id.material_card_description);
        this.title = (TextView) v.findViewById(R.id.material_card_title);
        this.otgIndicator = (StateIndicator) v.findViewById(R.id.material_card_otg);
        this.infoContainer = (LinearLayout) v.findViewById(R.id.material_card_info_container);
        this.soundView = (TextView) v.findViewById(R.id.material_card_sound);
        this.castView = (TextView) v.findViewById(R.id.material_card_cast);
        this.aboutView = (TextView) v.findViewById(R.id.material_card_about);
        this.musicView = (TextView) v.findViewById(R.id.material_card_music);
        this.genreView = (TextView) v.findViewById(R.id.material_card_genre);

        this.scenarioView = (TextView) v.findViewById(R.id.material_card_scenario);
        this.directionView = (TextView) v.findViewById(R.id.material_card_direction);
        this.availabilityDateView = (TextView) v.findViewById(R.id.material_card_availability_date);
        this.availabilityOnView = (TextView) v.findViewById(R.id.material_card_availability_on);

        this.castRow = (TableRow) v.findViewById(R.id.material_card_cast_row);
        this.soundRow = (TableRow) v.findViewById(R.id.material_card_sound_row);
        this.directionRow = (TableRow) v.findViewById(R.id.material_card_direction_row);
        this.scenarioRow = (TableRow) v.findViewById(R.id.material_card_scenario_row);
        this.musicRow = (TableRow) v.findViewById(R.id.material_card_music_row);
        this.genreRow = (TableRow) v.findViewById(R.id.material_card_genre_row);
        this.availabilityDateRow = (TableRow) v.findViewById(R.id.material_card_availability_date_row);
        this.availabilityOnRow = (TableRow) v.findViewById(R.id.material_card_availability_on_row);
        this.otgRow = (TableRow) v.findViewById(R.id.material_card_otg_row);

        priceBox = (IconBox) v.findViewById(R.id.material_card_price_box);
        backArrow = (ImageButton) v.findViewById(R.id.material_card_back_arrow);

        loadingWheel = (LoadingWheel) v.findViewById(R.id.material_card_loading_wheel);
        mainLayout = (LinearLayout) v.findViewById(R.id.material_card_main_layout);
        scrollView = (ScrollView) v.findViewById(R.id.material_card_scrollview);
        relatedText = (TextView) v.findViewById(R.id.material_card_related_text);
        thumbnailLayout = (RelativeLayout) v.findViewById(R.id.material_card_thumbnail_layout);

        mainButton = (Button) v.findViewById(R.id.material_card_btn_main);
        secondButton = (ImageButton) v.findViewById(R.id.material_card_btn_second);

        blurView = (ImageView) v.findViewById(R.id.material_card_blur);

        accessOptionsContainer = (LinearLayout) v.findViewById(R.id.material_card_access_options_container);
        // The loading dialog is made non-cancelable, so it stays up until hideLoadingDialog hides
        // it.
        loadingDialog = new LoadingDialog();
        loadingDialog.setCancelable(false);
    }

    /**
     * Table rows that ImageUtils hides together with their text view when the matching field is
     * empty.
     */
    private TableRow scenarioRow;
    private TableRow soundRow;
    private TableRow castRow;
    private TableRow directionRow;
    private TableRow availabilityOnRow;
    private TableRow availabilityDateRow;
    private TableRow musicRow;
    private TableRow genreRow;
    private TableRow otgRow;

    /**
     * Touches views, so it must run on the main thread, normally through refreshUi. Nothing
     * happens while mediaDef is null.
     */
    private void populateViews() {
        if (mediaDef != null) {
            cardLoadingWheel.setVisibility(View.GONE);
            gridContainer.setVisibility(View.VISIBLE);
            if (mediaDef.isMovie()) {
                blurView.setVisibility(View.VISIBLE);
            }

            // Related content is requested only when the grid exists, has not finished loading,
            // and the device is online and not in offline mode.
            if (mediaGrid != null && !gridLoaded && NetworkUtils.isConnected() && !CpGoProcess.getInstance().isOfflineMode()) {
                mediaGrid.loadRelatedContent(mediaDef.getMediaCpid(), mediaId, 0, 60);
            }


            loadingWheel.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            // The main layout fades in over 300 ms each time the card is filled.
            AlphaAnimation showAlpha = new AlphaAnimation(0.0f, 1.0f);
            showAlpha.setDuration(300);

            mainLayout.startAnimation(showAlpha);

            // The thumbnail height is set from the image's aspect through heightForWidth, so space
            // is reserved before the image loads.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();

            // A poster with size variants is preferred; otherwise the thumbnail set is used at
            // full image width.
            if (mediaDef.getPosters() != null && mediaDef.getPosters().hasSizes()) {
                params.height = mediaDef.getPosters().heightForWidth(getImageWidth(true));
                ImageUtils.loadImage(getActivity(), thumbnail, mediaDef.getPosters(), getImageWidth(true), false);
            } else {
                // On phones with no poster, the thumbnail and price box lose their margins.
                if (!ScreenUtils.isTablet()) {
                    params.topMargin = 0;
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    LinearLayout.LayoutParams priceParams = (LinearLayout.LayoutParams) priceBox.getLayoutParams();
                    priceParams.topMargin = 0;
                    priceParams.leftMargin = 0;
                    priceParams.rightMargin = 0;
                }
                params.height = mediaDef.getThumbnails().heightForWidth(getImageWidth(false));
                // A thumbnail saved with a download is shown from local storage; only when there
                // is none is it loaded from the thumbnail set.
                String localThumb = getLocalThumbnailUri();
                if (localThumb != null) {
                    thumbnail.setImageURI(Uri.parse(localThumb));
                } else {
                    ImageUtils.loadImage(getActivity(), thumbnail, mediaDef.getThumbnails(), getImageWidth(false), false);
                }
            }

            // Movies show their "about" text, other items show their category name; each
            // ImageUtils call hides the view or row when there is no text.
            ImageUtils.setTextOrHide(aboutView, mediaDef.isMovie() ? mediaDef.getAbout() : mediaDef.getCategoryName());
            ImageUtils.setJoinedTextOrHideRow(mediaDef.getGenres(), genreView, genreRow);
            ImageUtils.setJoinedTextOrHideRow(mediaDef.getCast(), castView, castRow);
            ImageUtils.setTextOrHideRow(mediaDef.getSound(), soundView, soundRow);
            ImageUtils.setJoinedTextOrHideRow(mediaDef.getDirectors(), directionView, directionRow);
            ImageUtils.setJoinedTextOrHideRow(mediaDef.getScenario(), scenarioView, scenarioRow);
            ImageUtils.setTextOrHideRow(mediaDef.getEndLicenseDate(), availabilityDateView, availabilityDateRow);
            ImageUtils.setJoinedTextOrHideRow(mediaDef.getPlatforms(), availabilityOnView, availabilityOnRow);
            ImageUtils.setJoinedTextOrHideRow(mediaDef.getDirectors(), directionView, directionRow);
            ImageUtils.setJoinedTextOrHideRow(mediaDef.getMusic(), musicView, musicRow);

            // The indicator is active when hasAccess is true: the PIN flag is set or this item has
            // finished downloading.
            ImageUtils.setIndicatorActive(hasAccess(), otgIndicator, otgRow);

            // The title gets an age span built from the restriction, sized at 20 dp in pixels.
            title.setText(TextSpanUtils.createAgeSpan(mediaDef.getTitle(), ScreenUtils.dpToPx(20), mediaDef.getAgeRestriction(), getContext()));

            // The full description is set first, then updateDescription shortens it when it is
            // long enough.
            descriptionView.setText(mediaDef.getDescription());

            backArrow.setOnClickListener(backClickListener);

            updateDescription(true);

            // Options, the download or price box and the access options are rebuilt on every
            // redraw from the current transaction, product and download state.
            buildOptions();

            updateDownloadButton();

            if (CpGoProcess.getInstance().isOfflineMode()) {
                mediaGrid.setStateListener(MediaGrid.ViewState.OFFLINE);
            }

            updateAccessOptions();

        }

    }

    /**
     * When a download exists its status decides the box, through the same codes getDownloadLabel
     * maps to labels. Otherwise the box shows access or price.
     */
    private void updateDownloadButton() {
        DownloadItem item = CpGoProcess.getInstance().getDownloadManager().getDownload(mediaId);

        if (item != null) {
            int state = item.getStatusCode();

            // Statuses 1 and 2 show a paused box, keeping any progress above 0. Status 5 shows
            // running progress. Any other unfinished status leaves the box unchanged.
            if (item.isCompleted()) {
                priceBox.showCheckedIcon();
            } else if (state == 1 || state == 2) {
                if (item.getProgress() > 0) {
                    priceBox.setProgress(item.getProgress());
                }
                priceBox.setProgressState(IconBox.ProgressState.PAUSED);
            } else if (state == 5) {
                priceBox.setProgress(item.getProgress());
                priceBox.setProgressState(IconBox.ProgressState.PROGRESS);
            }

        } else {
            // With no download: granted access shows the download icon; a minimum price of
            // Integer.MAX_VALUE, or no Product yet, hides the box; otherwise the minimum price is
            // shown with the currency label.
            if (transaction != null && transaction.accessGranted) {
                priceBox.showDownloadIcon();
            } else if (product != null && product.getMinPrice() == Integer.MAX_VALUE) {
                priceBox.setVisibility(View.GONE);
            } else if (product != null) {
                priceBox.setPrice(product.getMinPrice(), getString(R.string.payments_zl), true);
            } else {
                priceBox.setVisibility(View.GONE);
            }

        }

    }

    /**
     * True when AuthManager reports that a PIN is required, or when this item has finished
     * downloading. With a null mediaId only the PIN flag counts.
     */
    private boolean hasAccess() {
        if (mediaId == null)
            return AuthManager.getInstance().getPinRequired();
        return CpGoProcess.getInstance().getDownloadManager().isDownloadComplete(mediaId) || AuthManager.getInstance().getPinRequired();
    }

    /**
     * The cut point is 200 characters, or 400 on a tablet in landscape. For example, a
     * 250-character description on a phone with isShort true shows its first 200 characters plus a
     * "more" span and becomes clickable. On a landscape tablet the same text is shown in full.
     */
    private void updateDescription(boolean isShort) {

        int endIndex = 200;
        if (ScreenUtils.isTablet() && ScreenUtils.isLandscape())
            endIndex = 400;

        if (mediaDef != null && mediaDef.getDescription().length() >= endIndex && isShort) {
            descriptionView.setText(TextSpanUtils.createMoreSpan(mediaDef.getDescription().substring(0, endIndex), getActivity()));
            descriptionView.setOnClickListener(descriptionClickListener);
        } else if (mediaDef != null && mediaDef.getDescription().length() >= endIndex && !isShort) {
            descriptionView.setText(TextSpanUtils.createLessSpan(mediaDef.getDescription(), getActivity()));
        } else if (mediaDef != null) {
            descriptionView.setText(mediaDef.getDescription());
        }
    }

    /**
     * Rebuilds the container from scratch on each call. Up to three components can be added: one
     * from the exclusive cases below, the OTG offer and a separator.
     */
    private void updateAccessOptions() {
        if (!this.isAdded() || this.getActivity() == null) {
            return;
        }

        List<String> options;
        final FragmentActivity context = getActivity();
        accessOptionsContainer.removeAllViews();
        boolean hasAccess = hasAccess();
        // The first case is a product that can be bought and is not yet granted; the third is a
        // product offered only through catalogues.
        if (!transaction.accessGranted && product != null && !product.hasOnlyCatalogues()) {
            options = new ArrayList();
            options.add(getString(R.string.material_card_stb));
            // With access, the buy option lists four platforms instead of only the first one.
            if (hasAccess) {
                options = new ArrayList();
                options.add(getString(R.string.material_card_stb));
                options.add(getString(R.string.material_card_pc));
                options.add(getString(R.string.material_card_tablet));
                options.add(getString(R.string.material_card_mobile));
            }

            AccessOptionComponent accessComponent = new AccessOptionComponent(context);

            // While a purchase is pending, the buy component gets an extra true argument; its text
            // arguments are the same in both branches.
            if (transaction.pending) {
                accessComponent.setAccessInfo(hasAccess ? null : getString(R.string.material_card_stb_only),
                        getString(R.string.material_card_buy_access), options, R.drawable.selector_icon_buy, true);
            } else {
                accessComponent.setAccessInfo(hasAccess ? null : getString(R.string.material_card_stb_only),
                        getString(R.string.material_card_buy_access), options, R.drawable.selector_icon_buy);
            }

            accessComponent.setOnClickListener(paymentClickListener);

            accessOptionsContainer.addView(accessComponent);
        } else if (transaction.accessGranted && !hasAccess) {
            options = new ArrayList();
            options.add(getString(R.string.material_card_stb));
            AccessOptionComponent accessComponent = new AccessOptionComponent(context);
            accessComponent.setAccessInfo(String.format(getString(R.string.access_granted_watch_stb), ""), null, options, R.drawable.selector_icon_buy);
            accessOptionsContainer.addView(accessComponent);
        } else if (!transaction.accessGranted && product != null && product.hasOnlyCatalogues()) {
            AccessOptionComponent accessComponent = new AccessOptionComponent(context);
            accessComponent.setCatalogueInfo(product.getAvailableCataloguesList());

            accessComponent.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), CommonActivity.class);
                    startActivity(intent);
                }
            });

            accessOptionsContainer.addView(accessComponent);
        }

        // The OTG offer, built from the media's platform list, is created on every call but only
        // added when hasAccess is false.
        options = new ArrayList();
        options.add(getString(R.string.material_card_pc));
        options.add(getString(R.string.material_card_mobile));
        AccessOptionComponent accessComponent = new AccessOptionComponent(context);
        String phrase = TextSpanUtils.joinWithAnd(mediaDef.getPlatforms());
        accessComponent.setAccessInfo(String.format(getString(R.string.payments_otg_info), phrase), getString(R.string.payments_otg_activate), options, R.drawable.selector_icon_otg);
        accessComponent.setOnClickListener(otgClickListener);

        if (!hasAccess) {
            accessOptionsContainer.addView(accessComponent);
        }

        // A 1 dp divider with an extra-large top margin is appended under any component added
        // above.
        if (accessOptionsContainer.getChildCount() > 0) {
            View separator = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(1));
            params.topMargin = (int) getResources().getDimension(R.dimen.margin_xlarge);
            separator.setLayoutParams(params);
            separator.setBackgroundColor(getResources().getColor(R.color.cpgo_divider_gray));
            accessOptionsContainer.addView(separator);
        }
    }

    /**
     * Detaching the listener stops download callbacks from reaching views that are gone.
     */
    @Override public void onDetach() {
        super.onDetach();
        CpGoProcess.getInstance().getDownloadManager().removeListener(downloadListener);

        CpGoProcess.getInstance().sendPageView();
    }

    /**
     * Options are added in the order WATCH, TRAILER, FAVORITE or UNFAVORITE, DOWNLOAD. For
     * example, with access granted, hasAccess true, a trailer and a category id present, the list
     * is WATCH, TRAILER, FAVORITE: the main button plays, and the menu button opens the remaining
     * two.
     */
    private void buildOptions() {
        boolean showWatch = false;
        boolean showDownload = false;
        boolean showTrailer = false;
        boolean showFavorite = false;

        // Watch is offered for a completed download even without granted access, so offline copies
        // can be played.
        if (CpGoProcess.getInstance().getDownloadManager().isDownloadComplete(mediaId)
                || (transaction.accessGranted && hasAccess())) {
            showWatch = true;
        }

        // canDownload reads playbackData, which is why fetchPlaybackData calls this method again
        // once the data has arrived.
        if (transaction.accessGranted && hasAccess() && canDownload()) {
            showDownload = true;
        }

        if (hasAccess() && mediaDef.hasTrailerList()
                && !CpGoProcess.getInstance().isOfflineMode()) {
            showTrailer = true;
        }

        // A favorite toggle needs a category id, because ObservedManager entries are keyed by it.
        if (mediaDef != null && mediaDef.getCategory() != null && mediaDef.getCategory().getKeyCategoryId() != null) {
            showFavorite = true;
        }

        options = new ArrayList<>();

        if (showWatch)
            options.add(new OptionItem(OptionItem.ButtonType.WATCH, watchClickListener, getActivity()));

        if (showTrailer)
            options.add(new OptionItem(OptionItem.ButtonType.TRAILER, trailerClickListener, getActivity()));

        if (showFavorite) {
            if (isFavorite)
                options.add(new OptionItem(OptionItem.ButtonType.UNFAVORITE, favoriteClickListener, getActivity()));
            else {
                options.add(new OptionItem(OptionItem.ButtonType.FAVORITE, favoriteClickListener, getActivity()));
            }
        }

        if (showDownload || CpGoProcess.getInstance().getDownloadManager().isDownloadComplete(mediaId))
            options.add(this.createDownloadOption());

        ButtonIconUtils.setButtonIcon(getActivity(), mainButton, R.drawable.selector_icon_play, 0);

        // The main button only takes the first option when that option is WATCH or TRAILER.
        if ((options.size() > 0) && (options.get(0).getType() == OptionItem.ButtonType.WATCH || options.get(0).getType() == OptionItem.ButtonType.TRAILER)) {
            mainButton.setVisibility(View.VISIBLE);
            mainButton.setText(options.get(0).getName());
            ButtonIconUtils.setIconPadding(mainButton, MaterialCardFragment.ICON_PADDING);

            mainButton.setOnClickListener(options.get(0).getOnClickListener());
            firstOptionIsPlay = true;
        }

        // The menu button appears only with more than one option, because the first option may
        // already be on the main button.
        if (options.size() > 1) {
            secondButton.setImageResource(R.drawable.selector_icon_menu);
            secondButton.setOnClickListener(menuClickListener);

            secondButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires that the app is not in offline mode and the media is free. Both branches also
     * require isDownloadable to be false. The first needs playback data with an enabled track that
     * DrmSupport cannot play; the second needs playback that DrmSupport can play and that is not
     * paused.
     */
    private boolean canDownload() {
        return !CpGoProcess.getInstance().isOfflineMode() && mediaDef.isFree()
                && (
                (!mediaDef.isDownloadable() && playbackData != null && playbackData.hasEnabledTrack() && !DrmSupport.canPlayMedia(playbackData))
                        ||
                        (DrmSupport.canPlayMedia(playbackData) && !mediaDef.isDownloadable() && !playbackData.paused));
    }

    /**
     * Linear scan that reports whether any option has the given type.
     */
    private boolean containsType(OptionItem.ButtonType type, List<OptionItem> list) {
        for (OptionItem item : list) {
            if (item.getType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position of the first option with the given type, or -1 when there is none.
     */
    private int indexOfType(OptionItem.ButtonType type, List<OptionItem> list) {
        int i = 0;
        for (OptionItem item : list) {
            if (item.getType() == type) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Runs the blocking pre-play request off the main thread.
     */
    void loadPlaybackDataAsync() {
        new Thread(() -> this.fetchPlaybackData()).start();
    }

    private void fetchPlaybackData() {
        try {
            // On success the options are rebuilt on the main thread. On an RpcException,
            // playbackData keeps its earlier value and the options are not rebuilt.
            playbackData = NavigationApi.getInstance().getPrePlayMedia(mediaDef.getMediaId(), mediaDef.mediaCpid);
            new Handler(Looper.getMainLooper()).post(() -> buildOptions());
        } catch (RpcException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while the fragment has no activity. An exception during populateViews is
     * printed and dropped, so views after the failing step keep their earlier state.
     */
    private void refreshUi() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        populateViews();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    };
    /**
     * BUTTON ACTIONS
     */
    private View.OnClickListener otgClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            Intent intent = new Intent(getActivity(), OtgActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Request code 3 is checked in onActivityResult, where a successful payment scrolls the grid
     * to the top and reloads the product.
     */
    private View.OnClickListener paymentClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PaymentActivity.class);
            intent.putExtra("keyMediaId", mediaId);
            startActivityForResult(intent, 3);
        }
    };

    View.OnClickListener watchClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            onWatchClicked(false);
        }
    };

    /**
     * pinRequested is true only when coming back from a successful PIN validation (request 1).
     * Otherwise the parental limit decides between playing now and asking for the PIN.
     */
    private void onWatchClicked(boolean pinRequested) {
        if (pinRequested || isAgeAllowed()) {
            // The item is recorded as recent before the player starts.
            RecentManager.addRecent(mediaId);

            FlexiPlayerActivity.launch(mediaId, mediaDef.getMediaCpid(), mediaDef.getDescription(), getActivity());
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PinValidationActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    View.OnClickListener trailerClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Always plays the first trailer; this option is only offered when hasTrailerList is
            // true.
            FlexiPlayerActivity.launch(mediaDef.trailers.get(0).mediaId, mediaDef.trailers.get(0).cpid, mediaDef.getDescription(), getActivity());
        }
    };

    /**
     * Offline, only a toast is shown and the menu is closed. Online, the observed entry keyed by
     * category id is added or removed, the flag is flipped, the options are rebuilt, and an open
     * menu has its entry swapped and is closed.
     */
    View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (!NetworkUtils.isConnected()) {
                ToastHelper.showShort(getString(R.string.no_internet), getActivity());
                if (optionsMenu != null)
                    optionsMenu.dismissAllowingStateLoss();
            } else {
                if (isFavorite) {
                    ObservedManager.getInstance().remove(String.valueOf(mediaDef.getCategory().getKeyCategoryId()));
                } else {
                    ObservedManager.getInstance().add(String.valueOf(mediaDef.getCategory().getKeyCategoryId()));
                }
                isFavorite = !isFavorite;
                buildOptions();
                if (MaterialCardFragment.this.optionsMenu != null && MaterialCardFragment.this.optionsMenu.getAdapter() != null) {
                    if (isFavorite) {
                        MaterialCardFragment.this.optionsMenu.replaceOption(OptionItem.ButtonType.FAVORITE, OptionItem.ButtonType.UNFAVORITE);
                    } else {
                        MaterialCardFragment.this.optionsMenu.replaceOption(OptionItem.ButtonType.UNFAVORITE, OptionItem.ButtonType.FAVORITE);
                    }

                    if (MaterialCardFragment.this.optionsMenu.getAdapter() != null)
                        MaterialCardFragment.this.optionsMenu.getAdapter().notifyDataSetChanged();
                    MaterialCardFragment.this.optionsMenu.dismissAllowingStateLoss();
                }
            }

        }
    };
    /**
     * Main-thread handler used by the retry click and the download listener to move work onto the
     * UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    View.OnClickListener sendTvClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            Toast.makeText(getActivity(), "sendTv", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Decides between OTG activation, pause, resume, removal or a new download from the current
     * download status and connection.
     */
    View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Online without OTG access and not downloaded yet: go to OTG activation first
            if (NetworkUtils.isConnected() && !AuthManager.getInstance().getPinRequired() && !CpGoProcess.getInstance().getDownloadManager().isDownloadComplete(mediaId)) {
                Intent intent = new Intent(getActivity(), OtgActivity.class);
                intent.putExtra("keyDownload", true);
                startActivity(intent);
                return;
            }

            DownloadItem download = CpGoProcess.getInstance().getDownloadManager().getDownload(mediaId);
            registerDownloadListener();
            if (download != null) {
                int state = download.getStatusCode();
                // Status 0 is treated as running and is paused here; status 2 (paused) is queued
                // again through stopDownload.
                if (state == 0) {
                    CpGoProcess.getInstance().getDownloadManager().pauseDownload(mediaId);
                } else if (state == 2) {
                    // Resumes only if the free space on the priority storage root exceeds the
                    // bytes still missing. For example, a 1000 MB item with 400 MB downloaded
                    // needs more than 600 MB free; otherwise the licence dialog is shown.
                    long file_maximum_size = CpGoProcess.getInstance().getDownloadManager().getFreeSpace(CpGoProcess.getInstance().getDownloadManager().getStorageRoots().get(CpGoProcess.getInstance().getDownloadManager().getPriority()).getAbsolutePath());
                    DownloadItem di = CpGoProcess.getInstance().getDownloadManager().getDownload(mediaId);
                    if (file_maximum_size > (di.getTotalSize() - di.getDownloadedSize())) {
                        CpGoProcess.getInstance().getDownloadManager().stopDownload(mediaId);
                    } else {
                        AppUtils.showNeedLicenseDialog(getActivity());
                    }
                } else if (state == 6) {
                    YesNoDialog dialog = new YesNoDialog();
                    dialog.setTexts(getString(R.string.downloaded_dialog_title), getString(R.string.downloaded_vod_dialog_message),
                            getString(R.string.observed_cancel), getString(R.string.observed_remove));
                    dialog.setConfirmListener(downloadConfirmListener);
                    dialog.show(getActivity().getSupportFragmentManager(), DOWNLOADED_VOD_DIALOG_TAG);
                }
            } else if (!NetworkUtils.isConnected()) {
                ToastHelper.showShort(getString(R.string.no_internet), getActivity());
            } else if (CpGoProcess.getInstance().getDownloadManager().isDownloadDirReady()) {
                openDownloadScreen();
            } else {
                showNoSdCardDialog();
            }
            // Reached on every path except the early OTG redirect, so the menu closes after each
            // download action.
            if (MaterialCardFragment.this.optionsMenu != null) {
                MaterialCardFragment.this.optionsMenu.dismissAllowingStateLoss();
            }
        }
    };

    /**
     * Tracks download progress for this card only. Callbacks for other media ids are ignored by
     * isCurrentMedia, and UI changes are posted to mainHandler.
     */
    private DownloadListener downloadListener = new DownloadListener() {

        // The last progress value seen, so repeated reports of the same percentage do not redraw
        // the box.
        int lastProgress = 0;

        private boolean isCurrentMedia(final DownloadItem item) {
            // Compares media ids without regard to case; nothing matches until mediaDef is loaded.
            return mediaDef != null && mediaDef.getMediaId().equalsIgnoreCase(item.getMediaId());
        }

        @Override public void onPackageStartDownloading(final DownloadItem item) {
            if (!isCurrentMedia(item))
                return;

            if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        updateDownloadProgress(item);

                    }
                });
            }
        }

        // Updates are skipped once the activity is finishing or the fragment is detached, and for
        // status 2.
        @Override public void onPackageProgressUpdated(final DownloadItem item, final int progress) {

            if (!isCurrentMedia(item))
                return;

            if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {

                if (item.getStatusCode() == 2) {
                    return;
                }

                mainHandler.post(new Runnable() {
                    public void run() {
                        // For example, 41 then 42 updates the box and sets the label to stop at
                        // "42%". Another 42 is skipped. 100 shows the checked icon and the remove
                        // label, and detaches the listener.
                        if (progress != 0 && lastProgress != progress) {

                            priceBox.setProgressState(IconBox.ProgressState.PROGRESS);
                            priceBox.setProgress(progress);
                            setDownloadLabel(String.format(getString(R.string.stop_download), progress + "%"));
                            if (progress == 100) {
                                priceBox.showCheckedIcon();
                                setDownloadLabel(getString(R.string.remove_from_downloads));
                                CpGoProcess.getInstance().getDownloadManager().removeListener(downloadListener);
                            }

                        }

                        lastProgress = progress;
                    }
                });


            }
        }

        @Override public void onPackageAdded(final DownloadItem item) {
        }

        // Returns the box to running progress with the item's current percentage.
        @Override public void onPackageStateChanged(final DownloadItem item) {
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    priceBox.setProgressState(IconBox.ProgressState.PROGRESS);
                    priceBox.setProgress(item.getProgress());
                }
            });
        }

        @Override public void onPackageRemoved(DownloadItem item) {

        }

        // The listener is detached before the no-space dialog so later callbacks do not reach this
        // card.
        @Override public void onNoDiskSpace(Object o) {
            CpGoProcess.getInstance().getDownloadManager().removeListener(downloadListener);
            AppUtils.showErrorDialog(getActivity(), 3, CpGoProcess.getInstance().getString(R.string.download_not_enough_space), "noSpaceDialog");

        }

        // Only a String[] payload with a non-null first element is shown, and that element becomes
        // the dialog message.
        @Override public void onPackageCanNotStart(String key, Object data) {
            if (data instanceof String[]) {
                String[] values = (String[]) data;

                if (values[0] != null) {
                    AppUtils.showErrorDialog(getActivity(), 3, values[0], "canNotStartDialog");
                }

            }

        }
    };

    /**
     * Removes the download and returns the box and menu label to the plain download state. In
     * offline mode the activity is closed.
     */
    protected YesNoDialog.ConfirmListener downloadConfirmListener = new YesNoDialog.ConfirmListener() {

        @Override public void onClick(View view) {
            CpGoProcess.getInstance().getDownloadManager().removeDownload(mediaId);
            priceBox.showDownloadIcon();
            setDownloadLabel(getString(R.string.download));
            if (CpGoProcess.getInstance().isOfflineMode()) {
                getActivity().finish();
            }
        }
    };
    /**
     * The "related" caption is shown only when the grid's adapter holds at least one item.
     * onComplete sets gridLoaded whether or not there are items.
     */
    private LoadCallback gridLoadCallback = new LoadCallback() {
        @Override public void onComplete() {
            if (gridContainer != null && (mediaGrid.getAdapter() != null && mediaGrid.getAdapter().getItemCount() > 0)) {
                relatedText.setVisibility(View.VISIBLE);
            } else {
                relatedText.setVisibility(View.GONE);
            }
            gridLoaded = true;

        }

        @Override public void onError(RpcException e) {
            if (!isAdded() || getActivity() == null)
                return;
            relatedText.setVisibility(View.GONE);
        }
    };


    /**
     * Passes a copy of the options to the menu, without the first entry when the main button
     * already shows it. The first time, download options in the full list are labelled from their
     * status; after that, the existing menu's download option is refreshed, and a null result is
     * tolerated.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            List<OptionItem> stitchedOptions;

            stitchedOptions = new ArrayList<>(options);

            if (firstOptionIsPlay) {
                stitchedOptions.remove(0);
            }

            if (optionsMenu == null) {

                optionsMenu = new OptionsMenuDialog();
                for (OptionItem o : options) {
                    if (o.getType() == OptionItem.ButtonType.DOWNLOAD) {
                        prepareDownloadItem(o);
                    }
                }
            } else {
                OptionItem d = optionsMenu.findOption(OptionItem.ButtonType.DOWNLOAD);
                prepareDownloadItem(d);
            }

            // On tablets the menu is anchored at the button's position on screen.
            if (ScreenUtils.isTablet()) {
                int[] loc = new int[2];
                v.getLocationOnScreen(loc);
                optionsMenu.setAnchor(loc);
            }

            optionsMenu.setOptions(stitchedOptions);
            // The menu dialog is added through a fragment transaction under the tag "options".
            getActivity().getSupportFragmentManager().beginTransaction().add(MaterialCardFragment.this.optionsMenu, "options").commit();
        }
    };

    /**
     * Rebuilds the views inside the existing fragment. Three values are read from the old views
     * first: whether the full description was shown, whether the error card was shown, and the
     * first visible grid position.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            if (getActivity() != null) {
                // Save the description state, error state and scroll position before the views are
                // inflated again. fullDesc is true only when the full description text is shown.
                boolean fullDesc = descriptionView.getText().length() == mediaDef.getDescription().length();
                boolean isErrorCardDisplayed = errorContainer.getVisibility() == View.VISIBLE;
                // The new container is bound before the card layout is inflated, so cardView is
                // created against the new gridContainer.
                View container = getActivity().getLayoutInflater().inflate(R.layout.fragment_material_card_container, null, false);
                int topPos = mediaGrid.getFirstVisiblePosition(true);
                bindContainer(container);
                ViewGroup contentView = (ViewGroup) MaterialCardFragment.this.getView();
                if (contentView != null) {

                    contentView.removeAllViews();
                    contentView.addView(container);

                    if (ScreenUtils.isTablet()) {
                        cardView = getActivity().getLayoutInflater().inflate(R.layout.fragment_material_card_tablet, gridContainer, false);
                    } else {
                        cardView = getActivity().getLayoutInflater().inflate(R.layout.fragment_material_card, gridContainer, false);
                    }

                    // With the error card showing, the card views are not rebound, and the new
                    // container keeps the error visible for a retry.
                    if (isErrorCardDisplayed) {
                        errorContainer.setVisibility(View.VISIBLE);
                        cardLoadingWheel.setVisibility(View.GONE);
                    } else {

                        bindCardViews(cardView);

                        try {
                            populateViews();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // gridLoaded carries over the "related" caption, because the grid is
                        // reattached without a new request.
                        if (gridLoaded) {
                            relatedText.setVisibility(View.VISIBLE);
                        }

                        loadingWheel.setVisibility(View.GONE);
                        cardLoadingWheel.setVisibility(View.GONE);
                        gridContainer.setVisibility(View.VISIBLE);
                        mainLayout.setVisibility(View.VISIBLE);

                        reconfigureGrid(newConfig, topPos);

                        if (fullDesc) {
                            updateDescription(false);
                        }
                    }

                    // On tablets an existing menu is removed, because its anchor was measured in
                    // the old layout.
                    if (ScreenUtils.isTablet() && optionsMenu != null) {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(optionsMenu).commit();
                    }

                }
            }
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The span count comes from the new configuration's orientation. The grid is set up on the new
     * container, given the header, the adapter and the columns, and then scrolled back to topPos.
     */
    private void reconfigureGrid(Configuration cfg, int topPos) {

        int spanCount;
        spanCount = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE ? columnCounts.second : columnCounts.first;

        if (mediaGrid.getRecyclerView() != null) {
            mediaGrid.getRecyclerView().removeAllViews();
        }
        mediaGrid.setUp(getActivity(), gridContainer, spanCount, false);
        mediaGrid.setHeaderView(cardView);
        mediaGrid.setMediaGridAdapter();
        mediaGrid.updateColumns(spanCount, false);
        mediaGrid.scrollToPosition(topPos);
    }

    /**
     * The browse event is only sent when both the category path and the title came in the
     * arguments.
     */
    @Override public void onResume() {
        super.onResume();

        if (catPath != null && mediaTitle != null)
            CpGoProcess.getInstance().trackEventValue("Interfejs/Przeglądanie", catPath, mediaTitle);

    }

    /**
     * Exceptions while hiding the dialog are printed and ignored.
     */
    private void hideLoadingDialog() {
        try {
            if (loadingDialog != null) {
                LoadingWheelHelper.getInstance().hideLoadingWheel(loadingDialog, getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On phones the width is the screen width times the ratio; for example, 1080 px gives 820 for
     * a poster and 1080 for a thumbnail. On tablets isPoster is ignored: landscape uses 30% of the
     * width minus m60dp, portrait 50% minus m24dp.
     */
    private int getImageWidth(boolean isPoster) {
        double posterRatio = isPoster ? 0.76 : 1.0;

        if (ScreenUtils.isTablet()) {
            return ScreenUtils.isLandscape() ? (int) (ScreenUtils.getScreenWidth() * 0.3) - getResources().getDimensionPixelSize(R.dimen.m60dp) :
                    (int) (ScreenUtils.getScreenWidth() * 0.5) - getResources().getDimensionPixelSize(R.dimen.m24dp);
        }
        return (int) (ScreenUtils.getScreenWidth() * posterRatio);
    }

    private String getLocalThumbnailUri() {

        DownloadItem download = CpGoProcess.getInstance().getDownloadManager().getDownload(mediaId);

        String path;

        if (download != null) {
            path = download.getStoragePath() + "/.img" + download.getMediaId();
            File f = new File(path);
            if (f.exists()) {
                return "file://" + f.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * New download option with its label and internet flag taken from the current download status.
     */
    private OptionItem createDownloadOption() {
        return prepareDownloadItem(new OptionItem(OptionItem.ButtonType.DOWNLOAD, downloadClickListener, getActivity()));
    }

    /**
     * When a download exists, the listener is registered and the option is named from its status.
     * Without one, the option keeps its own name. In both cases the internet flag follows the
     * name. A null option is passed through unchanged.
     */
    private OptionItem prepareDownloadItem(OptionItem option) {
        DownloadItem download = CpGoProcess.getInstance().getDownloadManager().getDownload(mediaId);
        if (download != null) {
            registerDownloadListener();
            if (option != null) {
                option.setName(getDownloadLabel(download));
                option.setInternetRequired(shouldRequireInternet(option.getName()));
            }
        } else if (option != null) {
            option.setInternetRequired(shouldRequireInternet(option.getName()));
        }

        return option;
    }

    /**
     * Only affects a menu that has already been created; with no menu the label is rebuilt when
     * the menu is first opened.
     */
    private void setDownloadLabel(String name) {
        if (optionsMenu != null) {
            OptionItem option = optionsMenu.findOption(OptionItem.ButtonType.DOWNLOAD);
            if (option != null) {
                option.setName(name);
                option.setInternetRequired(shouldRequireInternet(name));
            }

            if (optionsMenu.getAdapter() != null)
                optionsMenu.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Only the "remove from downloads" label works without internet. A detached fragment returns
     * false before looking at the name.
     */
    private boolean shouldRequireInternet(String name) {
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return false;
        }

        return !name.equalsIgnoreCase(getString(R.string.remove_from_downloads));
    }

    /**
     * Returns null when detached or given no item. For example, status 0 at 37% becomes the stop
     * label with "37%"; 1 and 2 give resume, 5 waiting, 6 remove, and anything else the plain
     * download label.
     */
    private String getDownloadLabel(DownloadItem item) {
        String name = "";
        if (isAdded() && item != null) {
            switch (item.getStatusCode()) {
                case 0:
                    name = String.format(getString(R.string.stop_download), item.getProgress() + "%");
                    break;
                case 1:
                case 2:
                    name = getString(R.string.download_resume);
                    break;
                case 5:
                    name = getString(R.string.waiting_for_download);
                    break;
                case 6:
                    name = getString(R.string.remove_from_downloads);
                    break;
                default:
                    name = getString(R.string.download);
            }
        } else {
            return null;
        }

        return name;
    }

    /**
     * Called on the main thread when a download starts. Paused statuses show the paused box and
     * label, status 6 only relabels, and status 5 resumes the box if it was paused.
     */
    private void updateDownloadProgress(final DownloadItem item) {
        switch (item.getStatusCode()) {
            case 1:
            case 2:
                priceBox.setProgressState(IconBox.ProgressState.PAUSED);
                setDownloadLabel(getDownloadLabel(item));
                break;
            case 6:
                setDownloadLabel(getDownloadLabel(item));
                break;
            case 5:
                if (IconBox.ProgressState.PAUSED == priceBox.getCurrentProgressState()) {
                    priceBox.setProgressState(IconBox.ProgressState.PROGRESS);
                }

                break;
        }
    }

    /**
     * Request 1 is PIN validation and plays the item. Request 3 is payment and reloads the card
     * from the top. Any other result carrying a "keySource" extra, such as one from the download
     * screen, attaches the download listener again.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            onWatchClicked(true);
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            if (mediaGrid != null)
                mediaGrid.scrollToPosition(0);
            loadProduct();
        } else if (data != null && data.getSerializableExtra("keySource") != null) {
            registerDownloadListener();
        }
    }

    /**
     * Sends the download event from the media's reporting data; a missing field throws, and that
     * exception is printed and ignored.
     */
    private void trackPageEvent(MediaDef def) {

        if (def == null)
            return;
        try {
            CpGoProcess.getInstance().trackEventValue("Interfejs/Pobranie", def.reporting.gaStream.source, def.reporting.gaStream.title);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void registerDownloadListener() {
        CpGoProcess.getInstance().getDownloadManager().addListener(this.downloadListener);

    }

    /**
     * Error dialog shown when the download directory is not ready.
     */
    public void showNoSdCardDialog() {
        AppUtils.showErrorDialog(getActivity(), 3, getString(R.string.sdcard_not_mounted), "sdCardNotMountedDialog");
    }

    /**
     * Request code 500 is not matched directly in onActivityResult; that result is handled through
     * its "keySource" extra.
     */
    private void openDownloadScreen() {
        Intent intent = DownloadActivity.createIntent(getActivity(), mediaDef);
        startActivityForResult(intent, 500);
    }

    /**
     * Loads the definition for the new id on a background thread and redraws, without a status
     * check. A definition already in mediaDef is overwritten only when the cache lookup succeeds.
     */
    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
        Thread t1 = new Thread(new Runnable() {
            @Override public void run() {
                loadMediaDef();
                refreshUi();
            }
        });
        t1.start();

    }

    /**
     * A parental-control setting of 0 allows everything; otherwise the setting must be at least
     * the item's age restriction. For example, a setting of 12 with a restriction of 16 returns
     * false, and the PIN screen is opened.
     */
    public boolean isAgeAllowed() {
        int allowedAccess = AppSettings.getInstance().getParentalControl();
        return allowedAccess == 0 || allowedAccess >= mediaDef.getAgeRestriction();
    }

}
