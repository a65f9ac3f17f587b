/*
 * Shows the detail card for one live broadcast, chosen by the media id in the fragment arguments,
 * and offers the ways to buy, unlock or watch it. Loading is a chain of steps. A worker thread
 * loads the media definition, then productCallback handles a product status check and a product
 * fetch, then channelsCallback loads the channel schedule, and the final step draws the card on
 * the UI thread through updateUi. The steps share their progress through productTransaction, whose
 * currentRequest tells productCallback which call just answered and whose retryCount counts
 * retries across the whole chain. Taps lead to the payment, PIN, player, catalogue and OTG
 * screens. Results from the payment and PIN screens come back through onActivityResult, and a
 * configuration change inflates the layout again and redraws the card from the loaded fields.
 */
package pl.prinodex.cpgo.GUI.Fragments.Misc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.AppSettings;
import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.Common.MediaListLoader2;
import pl.prinodex.cpgo.Common.ProductCache;
import pl.prinodex.cpgo.GUI.Activities.CommonActivity;
import pl.prinodex.cpgo.GUI.Activities.OtgActivity;
import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.GUI.Activities.PinValidationActivity;
import pl.prinodex.cpgo.GUI.Components.AccessOptionComponent;
import pl.prinodex.cpgo.GUI.Components.IconBox;
import pl.prinodex.cpgo.GUI.Components.StateIndicator;
import pl.prinodex.cpgo.GUI.CustomViews.AspectRatioImageView;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingDialog;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Media.ChannelsProgram;
import pl.prinodex.cpgo.Media.GetProductTransaction;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Media.OptionItem;
import pl.prinodex.cpgo.Media.Payments.Product;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.PaymentService;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ButtonIconUtils;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;
import pl.prinodex.cpgo.flexiplayer.FlexiPlayerActivity;

/**
 * All loaded state lives in fields. Worker threads and callbacks write them, and the drawing
 * methods read them.
 */
public class LiveMaterialCardFragment extends Fragment {

    private static final int WATCH_BUTTON_TEXT_SIZE = 14;
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Null until the worker thread in loadMedia has loaded it. updateUi draws nothing while it is
     * null, and loadMedia does not clear it before a reload.
     */
    private MediaDef media;
    private String mediaId;
    /**
     * Set only when productCallback receives a product fetch result. It stays null when the media
     * has no product or the fetch fails, and then the price box is hidden and the buy and
     * catalogue options are skipped.
     */
    private Product product;

    /**
     * updateWatchButton builds a new list on each call, holding at most one WATCH item.
     */
    private List<OptionItem> options;
    /**
     * Stays false until a schedule entry is found and its start time has passed. updateUi and
     * updateLiveState recompute it, and it keeps its last value while currentChannel is null.
     */
    private boolean isLive = false;
    private TableRow transmissionRow;
    private TableRow otgRow;
    private IconBox priceBox;
    private TextView transmissionTime;
    private TextView description;
    private TextView title;
    private ImageButton backArrow;
    private StateIndicator otgIndicator;
    private LoadingWheel loadingWheel;
    private LinearLayout accessOptionsContainer;
    private LinearLayout mainLayout;
    private Button watchButton;
    /**
     * The schedule entry for this media, set by findCurrentChannel. While it is null the
     * transmission row shows the no-data text.
     */
    private ChannelItem currentChannel;
    /**
     * Holds the progress of the load chain and is replaced on each loadMedia. currentRequest is 2
     * during the status check and 4 during the product fetch, retryCount is shared by every retry,
     * and accessGranted and pendingConditions decide the price, options and watch button.
     */
    private GetProductTransaction productTransaction;
    private LoadingDialog loadingDialog;
    private LinearLayout errorLayout;
    private ImageView blurBackground;
    private AspectRatioImageView thumbnail;


    /**
     * Wraps the phone or tablet layout in a generic container, so that onConfigurationChanged can
     * later swap only the inner layout.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup containerView = (ViewGroup) inflater.inflate(R.layout.fragment_container, container, false);
        View layoutResult;
        if(ScreenUtils.isTablet()) {
            layoutResult = inflater.inflate(R.layout.fragment_live_material_card_tablet, null);
        } else {
            layoutResult = inflater.inflate(R.layout.fragment_live_material_card, null);
        }
        containerView.addView(layoutResult);


        // readArguments must run before loadMedia, because the worker thread passes mediaId to the
        // media cache.
        readArguments();
        bindViews(layoutResult);
        bindBackButton();

        loadMedia();

        return containerView;
    }

    /**
     * Reads the media id from the fragment arguments
     */
    private void readArguments() {
        // When the argument is missing, mediaId stays null.
        if (getArguments() != null && getArguments().getString("keyMediaId") != null) {
            this.mediaId = getArguments().getString("keyMediaId");
        }
    }

    private void bindBackButton() {
        backArrow.setOnClickListener(backClickListener);
    }

    /**
     * Looks up every view field in the given layout. It runs again after a configuration change,
     * so the fields always point at the most recently inflated views.
     */
    private void bindViews(View view) {
        thumbnail = (AspectRatioImageView) view.findViewById(R.id.live_material_card_thumbnail);
        otgIndicator = (StateIndicator) view.findViewById(R.id.live_material_card_otg);
        description = (TextView) view.findViewById(R.id.live_material_card_description);
        title = (TextView) view.findViewById(R.id.live_material_card_title);
        transmissionRow = (TableRow) view.findViewById(R.id.live_material_card_transmission_row);
        otgRow = (TableRow) view.findViewById(R.id.live_material_card_otg_row);
        transmissionTime = (TextView) view.findViewById(R.id.live_material_card_transmission_time);
        priceBox = (IconBox) view.findViewById(R.id.live_material_card_price_box);
        backArrow = (ImageButton) view.findViewById(R.id.live_material_card_back_arrow);
        loadingWheel= (LoadingWheel) view.findViewById(R.id.live_material_card_loading_wheel);
        mainLayout = (LinearLayout) view.findViewById(R.id.live_material_card_main_layout);
        watchButton= (Button) view.findViewById(R.id.live_material_card_watch_btn);
        accessOptionsContainer = (LinearLayout) view.findViewById(R.id.live_material_card_access_options_container);
        blurBackground = (ImageView) view.findViewById(R.id.live_material_card_blur);
        errorLayout = (LinearLayout) view.findViewById(R.id.live_material_card_error);
        // The whole error layout acts as the retry button.
        errorLayout.setOnClickListener(retryClickListener);

        loadingDialog = new LoadingDialog();
        loadingDialog.setCancelable(false);
    }






    /**
     * Runs the first step of the chain on a new thread. It replaces productTransaction, loads the
     * media definition, then starts either the product status check or the channel load. Each
     * later step is started from productCallback or channelsCallback.
     */
    private void loadMedia() {
        loadingWheel.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new transaction for each load means the retry counter and the access flags
                // start from the transaction's initial values after a retry or a completed
                // payment.
                productTransaction = new GetProductTransaction();
                productTransaction.setCurrentRequest(1);
                try {
                    // When no media is loaded, the error layout is shown so the load can be
                    // retried.
                    media = MediaDefCache.getInstance().loadChecked(mediaId, 0, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (media != null) {
                        if (media.getProduct() != null) {
                            // The status check is only issued for media that has a product;
                            // without one only the channels are loaded, and the card is drawn with
                            // no price and productTransaction.accessGranted left at its default.
                            productTransaction.setCurrentRequest(2);
                            PaymentService.getInstance().checkProductStatus(media.getProduct(), productCallback);
                        } else {
                            AppContext.getInstance().getChannelCache().loadChannels(mediaId, channelsCallback);
                        }
                } else if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingWheel.setVisibility(View.GONE);
                            mainLayout.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Update UI after loaded MediaDef and other requirements
     */
    private void updateUi() {
        // With no media loaded yet, nothing changes and the loading wheel stays up. This also
        // covers a redraw requested by a configuration change during loading.
        if (media != null) {
            if(currentChannel != null) {
                // Live means the start timestamp is at or before now. For example, a start 5000 ms
                // in the past counts as live, and one 5000 ms ahead does not.
                isLive = (currentChannel.getStartTimestamp() <= System.currentTimeMillis());
            }
            loadingWheel.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);

            // Fades the card in over 300 ms once the loading wheel is hidden.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(300);
            mainLayout.startAnimation(alphaAnimation);

            RelativeLayout.LayoutParams thumbnailParams = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
            // The height always comes from the thumbnail set at the full thumbnail width, even
            // when a poster is loaded below. For example, a 1080 px phone asks
            // heightForWidth(1080).
            int height = media.getThumbnails().heightForWidth(getThumbnailWidth(false));
            thumbnailParams.height = height;

            // A poster is used when it lists sizes and is loaded at the poster width. Otherwise
            // the thumbnail is loaded, and on phones the margins of the thumbnail and the price
            // box are set to zero.
            if(media.getPosters() != null && media.getPosters().hasSizes()) {
                ImageUtils.loadImage(getActivity(), thumbnail, media.getPosters(), getThumbnailWidth(true), false);
            } else {
                if(!ScreenUtils.isTablet()) {
                    thumbnailParams.topMargin = 0;
                    thumbnailParams.leftMargin = 0;
                    thumbnailParams.rightMargin = 0;
                    LinearLayout.LayoutParams priceParams = (LinearLayout.LayoutParams) priceBox.getLayoutParams();
                    priceParams.topMargin = 0;
                    priceParams.leftMargin = 0;
                    priceParams.rightMargin = 0;
                }
                ImageUtils.loadImage(getActivity(), thumbnail, media.getThumbnails(), getThumbnailWidth(false), false);
            }

            // Transmission state
            // When currentChannel == null show a no-data message in the transmission row
            if(currentChannel != null) {
                // Once the transmission has started, the lowercased live label is appended in
                // parentheses.
                ImageUtils.setTextOrHideRow(currentChannel.getLiveStartDate() + (isLive ? (" (" + getString(R.string.live).toLowerCase() + ")") : ""),
                        transmissionTime, transmissionRow);
            } else {
                ImageUtils.setTextOrHideRow(getString(R.string.transmission_no_data), transmissionTime, transmissionRow);
            }

            // OTG Indicator
            ImageUtils.setIndicatorActive(AuthManager.getInstance().getPinRequired(), otgIndicator, otgRow);

            // Title
            title.setText(TextSpanUtils.createAgeSpan(media.getTitle(), ScreenUtils.dpToPx(20), media.getAgeRestriction(), getActivity()));

            // Description
            description.setText(media.getDescription());
            backArrow.setOnClickListener(backClickListener);

            // Passing true cuts a description that reaches the length limit and adds the more
            // link. A shorter description is shown whole.
            setDescriptionExpanded(true);
            // The watch button and the access options both read productTransaction. loadMedia sets
            // it before media, so it is not null whenever updateUi gets this far.
            updateWatchButton();
            // Price
            if (productTransaction != null && productTransaction.accessGranted) {
                priceBox.showCheckedIcon();
            } else if(product != null && (product.getMinPrice() == Integer.MAX_VALUE)) {
                priceBox.setVisibility(View.GONE);
            } else if(product != null) {
                priceBox.setPrice(product.getMinPrice(), getString(R.string.payments_zl), true);
            } else {
                priceBox.setVisibility(View.GONE);
            }

            updateAccessOptions();

            blurBackground.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The limit is 400 characters on tablets and 200 on phones. With true, the text is cut to the
     * limit and gets the more link and the click listener. With false, the full text gets the less
     * link. For example, a 250-character description on a phone shows 200 characters for true.
     * Below the limit, the plain text is shown whatever the flag.
     */
    private void setDescriptionExpanded(boolean expanded) {
        int charLimit;
        if (ScreenUtils.isTablet()) {
            charLimit = 400;
        } else {
            charLimit = 200;
        }
        if(media.getDescription().length() >= charLimit && expanded) {
            description.setText(TextSpanUtils.createMoreSpan(media.getDescription().substring(0, charLimit), getActivity()));
            // The click listener is attached only here, so a description under the limit never
            // reacts to taps.
            description.setOnClickListener(descriptionClickListener);
        } else if(media.getDescription().length() >= charLimit && !expanded) {
            description.setText(TextSpanUtils.createLessSpan(media.getDescription(), getActivity()));
        } else {
            description.setText(media.getDescription());
        }
    }

    /**
     * OnClickListener for description field
     */
    private View.OnClickListener descriptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Works out the current form from its length. Text at least as long as the full
            // description plus the more label counts as the full form and is cut. Anything shorter
            // is expanded. For example, on a phone the 200-character cut form of a 250-character
            // description is shorter than 250 plus the label, so a tap expands it.
            if(description.getText().length() >= media.getDescription().length() + getString(R.string.more).length()) {
                setDescriptionExpanded(true);
            } else {
                setDescriptionExpanded(false);
            }
        }
    };

    /**
     * OnClickListener opening OtgActivity
     */
    private View.OnClickListener otgClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), OtgActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Hides the error layout and shows the wheel at once, then posts loadMedia to the main looper.
     * loadMedia itself moves the loading work onto a new thread.
     */
    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadingWheel.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadMedia();
                }
            });

        }
    };

    /**
     * Needs currentChannel to be set. Only the watch button calls this method, updateWatchButton
     * shows that button only while isLive is true, and isLive becomes true only after a channel
     * was found. The views are rebuilt only when the live state actually changed.
     */
    private void updateLiveState() {
        boolean oldLive = isLive;
        isLive = currentChannel.getStartTimestamp() <= System.currentTimeMillis();

        if(oldLive != isLive) {
            updateWatchButton();
            updateAccessOptions();
        }
    }

    /**
     * Rebuilds the options list from scratch. It adds at most one access option, chosen by the
     * branches below, then the OTG option when no PIN is required, then a divider if anything was
     * added. stringList holds the device labels: with a PIN required it lists set-top box, PC,
     * tablet and mobile, otherwise only the set-top box.
     */
    private void updateAccessOptions() {
        accessOptionsContainer.removeAllViews();

        List<String> stringList = new ArrayList<>();
        stringList.add(getString(R.string.material_card_stb));

        if(AuthManager.getInstance().getPinRequired()) {
            stringList = new ArrayList<>();
            stringList.add(getString(R.string.material_card_stb));
            stringList.add(getString(R.string.material_card_pc));
            stringList.add(getString(R.string.material_card_tablet));
            stringList.add(getString(R.string.material_card_mobile));
        }
        // User SHOULD buy access to channel if didn't buy access
        if (!(productTransaction.accessGranted) && product != null && !product.hasOnlyCatalogues()) {

            AccessOptionComponent accessOptionComponent = new AccessOptionComponent(getActivity());
            // With pending conditions the extra true argument is passed to setAccessInfo. In both
            // cases the set-top-box-only header is used only when no PIN is required.
            if (productTransaction.pendingConditions) {
                if (!AuthManager.getInstance().getPinRequired()) {
                    accessOptionComponent.setAccessInfo(getString(R.string.material_card_stb_only),
                            getString(R.string.material_card_buy_access), stringList, R.drawable.selector_icon_buy, true);
                } else {
                    accessOptionComponent.setAccessInfo(null,
                            getString(R.string.material_card_buy_access), stringList, R.drawable.selector_icon_buy, true);
                }
            } else {
                if (!AuthManager.getInstance().getPinRequired()) {
                    accessOptionComponent.setAccessInfo(getString(R.string.material_card_stb_only),
                            getString(R.string.material_card_buy_access), stringList, R.drawable.selector_icon_buy);
                } else {
                    accessOptionComponent.setAccessInfo(null,
                            getString(R.string.material_card_buy_access), stringList, R.drawable.selector_icon_buy);
                }
            }
            // Buying opens PaymentActivity, and a successful result reloads the card through
            // onActivityResult.
            accessOptionComponent.setOnClickListener(buyClickListener);
            accessOptionsContainer.addView(accessOptionComponent);

            // User has access to media but may watch it only on the set-top box
        } else if (productTransaction.accessGranted && !AuthManager.getInstance().getPinRequired()) {

            List<String> accessGrantedWatchStbList = new ArrayList<>();
            accessGrantedWatchStbList.add(getString(R.string.material_card_stb));

            AccessOptionComponent accessGrantedWatchStbOptComp = new AccessOptionComponent(getActivity());
            accessGrantedWatchStbOptComp.setAccessInfo(String.format(getString(R.string.access_granted_watch_stb), ""),
                    null, accessGrantedWatchStbList, R.drawable.selector_icon_buy);

            accessOptionsContainer.addView(accessGrantedWatchStbOptComp);
        // User SHOULD buy catalogue to channel
        } else if (!(productTransaction.accessGranted) && product != null && product.hasOnlyCatalogues()) {
            AccessOptionComponent accessOptionComponent = new AccessOptionComponent(getActivity());
            accessOptionComponent.setCatalogueInfo(product.getAvailableCataloguesList());
            accessOptionComponent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Catalogue-only products open CommonActivity with no extras.
                    Intent intent = new Intent(getActivity(), CommonActivity.class);
                    startActivity(intent);
                }
            });
            accessOptionsContainer.addView(accessOptionComponent);
            // Access granted but the transmission has not started yet
        } else if (!isLive) {
            AccessOptionComponent accessOptionComponent = new AccessOptionComponent(getActivity());
            accessOptionComponent.setAccessInfo(getString(R.string.material_card_access_granted),
                    null, stringList, R.drawable.selector_icon_buy);
            accessOptionsContainer.addView(accessOptionComponent);
        }

        List<String> otgList = new ArrayList<>();
        otgList.add(getString(R.string.material_card_pc));
        otgList.add(getString(R.string.material_card_mobile));
        AccessOptionComponent accessOptionComponent = new AccessOptionComponent(getActivity());
        // The media's platforms are joined into one phrase for the OTG info text.
        String platforms = TextSpanUtils.joinWithAnd(media.getPlatforms());
        accessOptionComponent.setAccessInfo(String.format(getString(R.string.payments_otg_info), platforms),
                getString(R.string.payments_otg_activate), otgList, R.drawable.selector_icon_otg);

        accessOptionComponent.setOnClickListener(otgClickListener);
        // The OTG option is built on every call but added only when no PIN is required.
        if(!AuthManager.getInstance().getPinRequired()) {
            accessOptionsContainer.addView(accessOptionComponent);
        }
        // Draw horizontal line only when there are views inside parent view
        if(accessOptionsContainer.getChildCount() > 0) {
            // Draw horizontal line
            View divider = new View(getActivity());
            LinearLayout.LayoutParams relativeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    ScreenUtils.dpToPx(1));
            relativeParams.topMargin = (int) getResources().getDimension(R.dimen.margin_xlarge);

            divider.setLayoutParams(relativeParams);
            divider.setBackgroundColor(getResources().getColor(R.color.cpgo_divider_gray));
            accessOptionsContainer.addView(divider);
        }
    }

    /**
     * Shows the watch button only when access was granted, a PIN is required and the transmission
     * is live. The options list then holds one WATCH item, whose name and listener are copied onto
     * the button; otherwise the button is hidden.
     */
    private void updateWatchButton() {
        boolean targetAccess = productTransaction.accessGranted && AuthManager.getInstance().getPinRequired();
        options = new ArrayList<>();
        if (targetAccess && isLive) {
            options.add(new OptionItem(OptionItem.ButtonType.WATCH, watchClickListener, getActivity()));
        }
        if (hasButton(OptionItem.ButtonType.WATCH, options)) {
            ButtonIconUtils.setIconPadding(watchButton, WATCH_BUTTON_TEXT_SIZE);
            watchButton.setVisibility(View.VISIBLE);
            watchButton.setText(options.get(indexOfButton(OptionItem.ButtonType.WATCH, options)).getName());
            watchButton.setOnClickListener(options.get(indexOfButton(OptionItem.ButtonType.WATCH, options)).getOnClickListener());
        } else {
            watchButton.setVisibility(View.GONE);
        }
    }

    /**
     * Iterates options for watch button
     *
     * @param target seeking button
     * @param options all options
     * @return returns true if options contains type of button which is target of method
     */
    private boolean hasButton(OptionItem.ButtonType target, List<OptionItem> options) {
        for (OptionItem option : options) {
            if (option.getType() == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Iterates options for watch button
     *
     * @param target seeking button
     * @param options all options
     * @return position of target watch button on list of optionItems
     */
    private int indexOfButton(OptionItem.ButtonType target, List<OptionItem> options) {
        // Returns the first match, or -1 when there is none. updateWatchButton calls it only after
        // hasButton has found the type, so -1 never reaches options.get.
        int i = 0;
        for (OptionItem option : options) {
            if(option.getType() == target) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * OnClickListener for watch button
     */
    View.OnClickListener watchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The live state is checked again at tap time, because the card may have been open
            // since before the start. If it changed, the button and options are redrawn before
            // playback or the toast.
            updateLiveState();

            if(isLive) {
                startPlayback(false);
            } else {
                ToastHelper.showShort(getString(R.string.live_material_expired), getActivity());
            }
        }
    };

    /**
     * OnClickListener for buy button
     */
    View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PaymentActivity.class);
            intent.putExtra("keyMediaId", mediaId);
            // Request code 3 is matched in onActivityResult, which reloads the media on success.
            startActivityForResult(intent, 3);
        }
    };


    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignores taps that arrive after the fragment has lost its activity.
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    };

    /**
     * Status checks and product fetches both report here, and productTransaction.currentRequest
     * tells which call answered. The chain runs status check (2), then product fetch (4), then
     * channel load. Each failed call is retried after a 2 second wait on a new thread.
     */
    private PaymentService.PaymentCallback productCallback = new PaymentService.PaymentCallback() {

        @Override
        public void onError(RpcException ex, int message, final boolean isSpecificError) {
            // Answers that arrive after the fragment was detached are dropped, so no further steps
            // or retries run.
            if (!isAdded()) {
                return;
            }
            int transactionRequest = productTransaction.getCurrentRequest();
            switch (transactionRequest) {
                case 2:
                    // A non-null exception means the call failed. A null exception means the
                    // answer is that the product is not accessible.
                    if(ex != null)  {
                        productTransaction.retryCount++;

                        // At most two retries. A retryCount of 1 or 2 retries, and the toast
                        // appears only on the first. A count of 3 shows the error dialog and draws
                        // the card with whatever is known.
                        if (productTransaction.retryCount < 3) {
                            if (productTransaction.retryCount == 1) {
                                AppUtils.showRetryToast(getActivity());
                            }

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Wait 2 seconds...
                                    AppUtils.sleepQuietly(2000);

                                    PaymentService.getInstance().checkProductStatus(media.getProduct(), productCallback);
                                }
                            }).start();

                        } else {
                            AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(ex));
                            refreshUi();
                        }
                    } else {
                        // When the product is not accessible, the step moves on to the product
                        // fetch so that the price and buy options can be drawn.
                        productTransaction.accessGranted = false;
                        productTransaction.setCurrentRequest(4);
                        AppLog.debug(this.getClass().getSimpleName(), "Product inaccessible " + message);

                        // Only the first inaccessible answer fetches the product; once
                        // pendingConditions is true, later answers skip the fetch. For example, a
                        // first answer with message 1 fetches the product, sets pendingConditions
                        // and schedules another status check after 2 seconds.
                        boolean performedGetProduct = productTransaction.pendingConditions == false;

                        if (message == 1) {
                            productTransaction.pendingConditions = true;
                        }

                        if (performedGetProduct) {
                            ProductCache.getInstance().getProduct(media.getProduct(), productCallback);
                        }

                        if (productTransaction.pendingConditions) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Wait 2 seconds...
                                    AppUtils.sleepQuietly(2000);
                                    PaymentService.getInstance().checkProductStatus(media.getProduct(), productCallback);
                                }
                            }).start();
                        }
                    }
                    break;

                case 4:
                    // Product fetch failures use the same retryCount, so retries already spent on
                    // the status check leave fewer attempts here. For example, after one status
                    // retry the count is 1; a failed fetch makes it 2 and retries, and a second
                    // failure makes it 3, which draws the card on the main thread and shows the
                    // dialog.
                    productTransaction.retryCount++;

                    if (productTransaction.retryCount < 3) {
                        if (productTransaction.retryCount == 1) {
                            AppUtils.showRetryToast(getActivity());
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Wait 2 seconds...
                                AppUtils.sleepQuietly(2000);

                                ProductCache.getInstance().getProduct(media.getProduct(), productCallback);
                            }
                        }).start();

                    } else {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                updateUi();
                            }
                        });
                        AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(ex));
                    }
                    AppLog.info(this.getClass().getSimpleName(), "Get product failed "+message);
                    break;
            }
        }

        @Override
        public void onResult(Object result, boolean performedWebRequest) {

            if (!isAdded()) {
                return;
            }
            int transactionRequest = productTransaction.getCurrentRequest();

            switch (transactionRequest) {

                case 2:
                    // A successful status answer grants access and moves on to the product fetch.
                    // With pending conditions, the options are redrawn at once on the UI thread so
                    // that the buy option disappears.
                    productTransaction.accessGranted = true;
                    productTransaction.setCurrentRequest(4);
                    ProductCache.getInstance().getProduct(media.getProduct(), productCallback);
                    if (productTransaction.pendingConditions == true) {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateAccessOptions();
                                }
                            });
                        }
                    }
                    break;

                case 4:
                    // The fetched product is cached under the media's product key. The chain then
                    // ends with the channel load, whose callback draws the card.
                    product = (Product) result;
                    ProductCache.getInstance().cache(media.getProduct(), product);
                    AppContext.getInstance().getChannelCache().loadChannels(mediaId, channelsCallback);
                    break;
            }
        }
    };


    /**
     * The last step of the chain. Every outcome except a retried error ends in refreshUi.
     */
    private MediaListLoader2.ChannelItemsCallback channelsCallback = new MediaListLoader2.ChannelItemsCallback() {
        @Override
        public void onLoaded(HashMap<String, List<ChannelItem>> items) {


            // The map is keyed by day label in uppercase; today's list is tried first, then the
            // seven weekday names, stopping at the first day that holds this media.
            List<ChannelItem> channelSet = items.get(getString(R.string.today).toUpperCase());

            if (channelSet == null) {
                for (int i=1; i<=7; i++) {
                    channelSet = items.get(ChannelsProgram.getWeekDayName(i).toUpperCase());
                    // findCurrentChannel accepts a null day list, so a missing day key is simply
                    // skipped.
                    if (findCurrentChannel(channelSet)) {
                        break;
                    }
                }
            } else
                findCurrentChannel(channelSet);

            refreshUi();

        }
        @Override public void onEmpty() {
            // An empty or failed schedule still draws the card, with currentChannel left as it
            // was.
            refreshUi();
        }
        @Override public void onFailure() {
            refreshUi();
        }

        @Override
        public void onError(RpcException ex) {
            // This counter is shared with the payment retries, so earlier product retries count
            // against it. A reload is started after a delay, and the card is drawn once retries
            // run out.
            productTransaction.retryCount++;

            // For example, with no earlier retries the first error makes the count 1 and reloads
            // after 2 seconds, and the next error makes it 2 and ends the retries. With one
            // earlier payment retry, the first channel error already ends them.
            if (productTransaction.retryCount < 2) {
                if (productTransaction.retryCount == 1) {
                    AppUtils.showRetryToast(getActivity());
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Wait 2 seconds...
                        AppUtils.sleepQuietly(2000);
                        AppContext.getInstance().getChannelCache().loadChannels(mediaId, channelsCallback);
                    }
                }).start();
            } else {
                AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(ex));
                refreshUi();
            }
        }
    };

    /**
     * Iterates through given channel set searching for an element whose media id equals the loaded media's id
     * @param channelSet set of channel items
     * @return true if current channel is found
     */
    private boolean findCurrentChannel(List<ChannelItem> channelSet) {
        // Stops at the first entry whose extra equals the media id. currentChannel is replaced
        // only on a match, so a miss keeps any earlier value.
        if (channelSet != null) {
            for (ChannelItem channel: channelSet) {
                if (channel.extra.equals(media.mediaId)) {
                    this.currentChannel=channel;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves updateUi onto the UI thread for callbacks and worker threads. It is skipped when the
     * fragment has no activity.
     */
    private void refreshUi() {
        if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    updateUi();
                }
            });
        }
    }

    /**
     * Method starts FlexiPlayerActivity for this media
     * @param forcePlayback skips the age check
     */
    private void startPlayback(boolean forcePlayback) {
        // Request code 1 is matched in onActivityResult, which calls this method again with
        // forcePlayback set to true once the PIN is confirmed.
        if (!forcePlayback && !isAgeAllowed()) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PinValidationActivity.class);
            startActivityForResult(intent, 1);
        } else {
            FlexiPlayerActivity.launch(mediaId, media.getMediaCpid(), media.getDescription(), getActivity());
        }
    }

    /**
     * Method checks if media can be played depending of age restriction
     * @return true if user can watch it
     */
    public boolean isAgeAllowed() {
        // A parental setting of 0 allows everything. Otherwise the setting must reach the media's
        // age restriction. For example, a setting of 12 blocks media rated 16 and leads to PIN
        // validation, while a setting of 18 allows it.
        int  userRating = AppSettings.getInstance().getParentalControl();
        return (userRating == 0 || userRating >= media.getAgeRestriction());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results act. Code 1 comes from PIN validation and starts playback without
        // the age check. Code 3 comes from the payment screen and reruns the whole load so that
        // the new access state is fetched.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            startPlayback(true);
        } else if ((requestCode == 3) && (resultCode == Activity.RESULT_OK)) {
            loadMedia();
        }
    }

    /**
     * Puts a freshly inflated layout for the new configuration into the existing container and
     * redraws it from the loaded fields.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        View layoutResult;
        if(ScreenUtils.isTablet()) {
            layoutResult = getActivity().getLayoutInflater().inflate(R.layout.fragment_live_material_card_tablet, null);
        } else {
            layoutResult = getActivity().getLayoutInflater().inflate(R.layout.fragment_live_material_card, null);
        }
        ViewGroup view = (ViewGroup) getView();
        // The error state has to be read before bindViews, because rebinding replaces errorLayout
        // with the new layout's view, whose visibility comes from the layout file.
        boolean wasError = errorLayout != null && errorLayout.getVisibility() == View.VISIBLE;

        if(view != null) {
            view.removeAllViews();
            view.addView(layoutResult);
        }

        bindViews(layoutResult);

        // Without an earlier error, the back button is bound again and the card is redrawn;
        // updateUi does nothing if media has not loaded yet. With an earlier error, the new views
        // are put back into the error state.
        if(!wasError || mainLayout == null || loadingWheel == null || errorLayout == null) {
            bindBackButton();
            updateUi();
        } else {
            // Reapply view layout changes
            mainLayout.setVisibility(View.GONE);
            loadingWheel.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Return view adequate width (used in tablet layout)
     * @param isPoster true if intended layout is poster, false for thumbnail
     */
    private int getThumbnailWidth(boolean isPoster) {
        // On phones the width is the screen width times 0.76 for posters or 1 for thumbnails, so a
        // 1080 px screen gives 820 and 1080. On tablets the multiplier is not used: landscape
        // takes 30% of the screen width minus m60dp, and portrait takes 50% minus m24dp, so a 1600
        // px portrait screen gives 800 minus m24dp.
        double multiplier;
        if(isPoster) {
            multiplier = 0.76;
        } else {
            multiplier = 1;
        }

        if(ScreenUtils.isTablet()) {
            if (ScreenUtils.isLandscape()) {
                return (int) ((double) ScreenUtils.getScreenWidth() * 0.3) - getResources().getDimensionPixelSize(R.dimen.m60dp);
            } else {
                return (int) ((double) ScreenUtils.getScreenWidth() * 0.5) - getResources().getDimensionPixelSize(R.dimen.m24dp);
            }
        }

        return (int) (ScreenUtils.getScreenWidth() * multiplier);
    }

}
