/*
 * Shows a program card for a media item named in the fragment arguments. A background thread loads
 * the MediaDef, plus a related MediaDef when the ChannelItem carries one, and updateContent then
 * fills the card on the UI thread from both the MediaDef and the ChannelItem. A MediaGrid under
 * the card lists related VOD content and appears once its LoadCallback reports items. The play
 * button opens the channel through BaseChannelActivity after checks on origin, age and
 * subscription, or starts PinValidationActivity when the age check fails. Fields written by the
 * loader thread are later read on the UI thread by updateContent, onResume and openMedia.
 */
package pl.prinodex.cpgo.GUI.Fragments.Misc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.AppSettings;
import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.GUI.Activities.PinValidationActivity;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.LoadCallback;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGrid;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridUtils;
import pl.prinodex.cpgo.GUI.Components.StateIndicator;
import pl.prinodex.cpgo.GUI.CustomViews.AspectRatioImageView;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingDialog;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.adapters.ChannelGridAdapter;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;
import pl.prinodex.cpgo.flexiplayer.BaseChannelActivity;

public class ProgramCardFragment extends Fragment {
    private final String tag = getClass().getSimpleName();

    private View cardView;
    private Button playButton;
    private Button recordButton;
    private LinearLayout mainLayout;
    private LoadingWheel loadingWheel;
    private Button vodButton;
    private StateIndicator otgIndicator;
    private ImageButton  backArrow;
    private String channelName;
    private TextView categoryText;
    private LoadingDialog progressDialog;
    private TableRow otgRow;
    private ChannelItem channelItem;
    private MediaDef mediaDef;
    private AspectRatioImageView thumbnail;
    private TextView superscription;
    private TextView description;
    private TextView title;
    private TextView subcategoryText;
    private View errorLayout;
    private String mediaId;
    private String categoryName;
    private boolean isMovie;
    private MediaGrid mediaGrid;
    private RelativeLayout gridContainer;
    private View gridError;
    private LoadingWheel gridWheel;
    private TextView gridErrorText;
    /**
     * first is the column count for portrait and second for landscape, as read by getGridColumns;
     * computed once from isMovie unless already set.
     */
    private Pair<Integer, Integer> gridColumns;
    private TextView relatedText;
    private String catPath;
    /**
     * Set only when the related item loaded with non-null thumbnails; when present, its poster
     * replaces the main item's and its id is the one loaded into the related grid.
     */
    private MediaDef relatedMedia;

    /**
     * Filled by the loader from mediaDef.reporting.gaStream; onResume resends the tracking event
     * only once trackingCategory is known.
     */
    private String trackingLabel;
    private String trackingCategory;

    public enum OpenedFrom {
        DEFAULT, MINI_PLAYER, CHANNEL_PROGRAM
    }

    /**
     * Decoded in onCreateView from the ordinal stored under openedFromKey; a missing key yields 0,
     * which is DEFAULT.
     */
    private OpenedFrom openedFrom = OpenedFrom.DEFAULT;
    public static String openedFromKey = "OPENED_FROM_KEY";

    private enum ViewState {LOADING,CONTENT,ERROR}

    /**
     * Shared by the card's error layout and the grid's error view; both retry only the main media
     * load.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setViewState(ViewState.LOADING);
            loadMedia();
        }
    };
    private View containerView;
    /**
     * Set by relatedListener.onComplete, so that a later updateContent, for example after a
     * configuration change, does not start the related load again.
     */
    private boolean relatedLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup fragmentContainer = (ViewGroup) inflater.inflate(R.layout.fragment_container, container, false);
        cardView = inflater.inflate(R.layout.fragment_tv_program_card, container, false);
        fragmentContainer.addView(cardView);

        // Added to fragmentContainer as a sibling of the card, not inside it; cardView is passed
        // only as the parent for layout parameters.
        containerView = inflater.inflate(R.layout.fragment_tv_program_card_container,(ViewGroup)cardView,false);
        fragmentContainer.addView(containerView);

        bindContainerViews(containerView);

        channelItem = (ChannelItem) getArguments().getParcelable("keyChannelItem");
        mediaId = getArguments().getString("keyMediaId");
        // The stored int is used as an index into values(), so a value outside 0 to 2 throws.
        openedFrom = OpenedFrom.values()[getArguments().getInt(openedFromKey, 0)];
        isMovie = getArguments().getBoolean("keyIsMovie");
        catPath = getArguments().getString("prismCatPath");

        bindViews(cardView);
        bindBackButton();

        // Started before the grid is built; its result reaches the views later, through updateUi
        // on the UI thread.
        loadMedia();

        if(gridColumns == null) {
            gridColumns = MediaGridUtils.layoutForMode(isMovie);
        }

        mediaGrid = new MediaGrid(cardView, getActivity(),
                gridContainer,
                getGridColumns(),
                false);

        mediaGrid.setQuery(catPath);

        // Only movie cards turn on first-page loading and retry in the grid.
        if(isMovie) {
            mediaGrid.enableFirstPageLoad();
            mediaGrid.enableRetry();
        }

        mediaGrid.setItemLayoutId(2);

        mediaGrid.setLoadCallback(relatedListener);
        mediaGrid.setMediaGridAdapter();

        return fragmentContainer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resends tracking on each resume, but only after a load has set trackingCategory.
        if(trackingCategory != null) {
            CpGoProcess.getInstance().trackEventValue("Interfejs/Przeglądanie", trackingCategory, trackingLabel);
            CpGoProcess.getInstance().sendPageView();
        }
    }

    /**
     * Rebuilds only the card for the new configuration, rebinds its views and back button, and
     * refills them from data already loaded, without a new request.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View cardView = inflater.inflate(R.layout.fragment_tv_program_card, null, false);

        ViewGroup mainContainer = (ViewGroup)getView();
        mainContainer.removeAllViews();

        mainContainer.addView(cardView);

        bindViews(cardView);
        bindBackButton();

        updateContent();
    }

    private void bindViews(View cardView) {
        backArrow = (ImageButton) cardView.findViewById(R.id.tv_program_card_back_arrow);
        loadingWheel = (LoadingWheel) cardView.findViewById(R.id.tv_program_card_loading_wheel);
        mainLayout = (LinearLayout) cardView.findViewById(R.id.tv_program_card_main_layout);
        thumbnail = (AspectRatioImageView) cardView.findViewById(R.id.tv_program_card_thumbnail);

        superscription = (TextView) cardView.findViewById(R.id.tv_program_card_superscription);
        title = (TextView) cardView.findViewById(R.id.tv_program_card_title);

        description = (TextView) cardView.findViewById(R.id.tv_program_card_description);

        categoryText = (TextView) cardView.findViewById(R.id.tv_program_card_category_text);
        subcategoryText = (TextView) cardView.findViewById(R.id.tv_program_card_subcategory_text);

        otgRow = (TableRow) cardView.findViewById(R.id.tv_program_card_otg_row);
        otgIndicator = (StateIndicator) cardView.findViewById(R.id.tv_program_card_otg);

        playButton = (Button) cardView.findViewById(R.id.tv_program_play_button);
        recordButton = (Button) cardView.findViewById(R.id.tv_program_record_button);
        vodButton = (Button) cardView.findViewById(R.id.tv_program_vod_button);

        // A new non-cancelable dialog is created on each bind, including after configuration
        // changes.
        progressDialog = new LoadingDialog();
        progressDialog.setCancelable(false);

        errorLayout = cardView.findViewById(R.id.tv_program_card_error_layout);
        errorLayout.setOnClickListener(retryClickListener);
        relatedText = (TextView) cardView.findViewById(R.id.tv_program_card_related_text);
    }

    private void bindContainerViews(View containerView) {
        gridContainer = (RelativeLayout) containerView.findViewById(R.id.material_card_grid_container);
        gridWheel = (LoadingWheel) containerView.findViewById(R.id.material_card_container_wheel);
        gridError = (LinearLayout) containerView.findViewById(R.id.material_card_container_error);
        gridError.setOnClickListener(retryClickListener);
        gridErrorText = (TextView) containerView.findViewById(R.id.material_card_container_error_text);

        // The grid stays hidden behind its wheel until relatedListener reports items.
        gridWheel.setVisibility(View.VISIBLE);
        gridContainer.setVisibility(View.GONE);
    }

    /**
     * Returns without changes until both channelItem and mediaDef exist, which leaves the loading
     * wheel showing.
     */
    private void updateContent() {
        if (channelItem == null || mediaDef == null) {
            return;
        }

        loadingWheel.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);

        // The related list is requested at most once, with the single id of relatedMedia; without
        // a related item, the grid area and its wheel are hidden instead.
        if(mediaGrid != null && !relatedLoaded && relatedMedia != null) {
            relatedText.setVisibility(View.VISIBLE);
            List<String> medias = new ArrayList<>();
            medias.add(relatedMedia.getMediaId());
            mediaGrid.loadVodListContent(medias, true, true);
        } else {
            gridWheel.setVisibility(View.GONE);
            containerView.setVisibility(View.GONE);
        }

        AlphaAnimation fadeIn = new AlphaAnimation( 0.0f, 1.0f );
        fadeIn.setDuration(300);
        mainLayout.startAnimation(fadeIn);

        channelName = mediaDef.getTitle();
        categoryName = mediaDef.getCategoryName();

        if (relatedMedia != null) {
            loadPoster(relatedMedia, thumbnail);
        } else {
            loadPoster(mediaDef, thumbnail);
        }

        AppLog.info("channel", channelName);
        AppLog.info("title", channelItem.image);
        AppLog.info("description", channelItem.name);
        AppLog.info("genre", channelItem.id);
        AppLog.info("date", channelItem.url);
        AppLog.info("dayName", channelItem.logo);
        AppLog.info("startTime", channelItem.startDate);
        AppLog.info("endTime", channelItem.endDate);
        AppLog.info("live", Boolean.toString(channelItem.live));

        String s = "";
        String e = "";
        long d = 0;
        // Both dates must match this pattern; a ParseException on either one leaves s and e empty
        // and d at 0.
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        try {
            Date date_s = date_format.parse(channelItem.startDate);
            Date date_e = date_format.parse(channelItem.endDate);

            s = DateUtils.formatHourMinute(date_format.parse(channelItem.startDate));
            e = DateUtils.formatHourMinute(date_format.parse(channelItem.endDate));

            // Example: a start at 18:00 and an end at 19:30 differ by 5,400,000 ms, so d is 90,
            // and the superscription shows the two formatted times, 90 min and the title.
            long diff = date_e.getTime() - date_s.getTime();
            d = TimeUnit.MILLISECONDS.toMinutes(diff);

            AppLog.info("s", s);
            AppLog.info("e", e);
            AppLog.info("d", Long.toString(d));
        } catch (ParseException e3) {
            e3.printStackTrace();
        }

        // Falls back to the title alone when a time failed to parse or the length is zero or
        // negative.
        if (!s.isEmpty() && !e.isEmpty() && d > 0) {
            superscription.setText(s + " - " + e + ", " + Long.toString(d) + " min, " + channelName);
        } else {
            superscription.setText(channelName);
        }

        description.setText(channelItem.name);

        // The title text is channelItem.image followed by the trwa span, which stays empty unless
        // the play condition below holds.
        SpannableString tit = new SpannableString(channelItem.image);
        SpannableString trwa = new SpannableString("");

        // Play is shown only when the item is live, getPinRequired returns true and the parsed
        // start date is today; the VOD and record buttons are hidden in every case.
        if (channelItem.live && AuthManager.getInstance().getPinRequired() && DateUtils.isToday(DateUtils.parseDate(channelItem.startDate, "yyyy-MM-dd'T'HH:mm:ss'Z'"))) {
            trwa = TextSpanUtils.createTrwaSpan("", 1.0);
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(playClickListener);
        } else {
            playButton.setVisibility(View.GONE);
        }
        vodButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.GONE);
        
        CharSequence spanned = TextUtils.concat(tit, trwa);
        title.setText(spanned);

        if(categoryName != null) {
            categoryText.setText(categoryName);
        }
        subcategoryText.setText(channelItem.id);
        ImageUtils.setIndicatorActive(AuthManager.getInstance().getPinRequired(), otgIndicator, otgRow);
    }

    /**
     * Shows the wheel on the calling thread, then loads with loadForced on a new thread, so both
     * loads stay off the UI thread.
     */
    private void loadMedia() {
        loadingWheel.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaDef = MediaDefCache.getInstance().loadForced(mediaId, 0, true, true);

                    // The related lookup runs only when extra is set and channelNumber is 0 or
                    // more.
                    if(channelItem != null && channelItem.extra != null && channelItem.channelNumber > -1) {
                        MediaDef related = MediaDefCache.getInstance().loadForced(channelItem.extra, channelItem.channelNumber, true, false);
                        if(related != null) { // i thumbnail
                            if(related.getThumbnails() != null) {
                                relatedMedia = related;
                            }
                        }
                    }
                } catch (RpcException exception) {
                    // An RpcException also shows an error dialog with an email feedback listener;
                    // other exceptions only switch to the error state.
                    exception.printStackTrace();
                    AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(exception));
                    setViewState(ViewState.ERROR);
                } catch (Exception e) {
                    e.printStackTrace();
                    setViewState(ViewState.ERROR);
                }
                // Tracking is sent right after a successful load; when reporting has no gaStream,
                // the event uses whatever values the tracking fields already hold.
                if(mediaDef != null) {
                    updateUi();

                    if(mediaDef.reporting != null) {
                        if(mediaDef.reporting.gaStream != null) {
                            trackingCategory = mediaDef.reporting.gaStream.category;
                            trackingLabel = mediaDef.reporting.gaStream.title;
                        }
                        CpGoProcess.getInstance().trackEventValue("Interfejs/Przeglądanie", trackingCategory, trackingLabel);
                        CpGoProcess.getInstance().sendPageView();
                    }
                }
            }
        }).start();
    }

    /**
     * Skips the update when the fragment is detached; any exception thrown by updateContent is
     * caught and dropped inside the Runnable.
     */
    private void updateUi() {
        if(getActivity()==null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateContent();
                } catch (Exception ex) {
                }
            }
        });

    }

    /**
     * Posters with sizes take priority and use the poster width; otherwise thumbnails are used at
     * full width, and on phones the top and side margins are cleared. In both branches the height
     * is set by heightForWidth for the chosen width.
     */
    private void loadPoster(MediaDef mediaDef, AspectRatioImageView thumbnail) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();

        if (mediaDef.getPosters() != null && mediaDef.getPosters().hasSizes()) {
            layoutParams.height = mediaDef.getPosters().heightForWidth(getPosterWidth(true));

            ImageUtils.loadImage(getActivity(), thumbnail, mediaDef.getPosters(), getPosterWidth(true), false);

            thumbnail.setLayoutParams(layoutParams);
        } else {
            if (!ScreenUtils.isTablet()) {
                layoutParams.topMargin = 0;
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
            }

            layoutParams.height = mediaDef.getThumbnails().heightForWidth(getPosterWidth(false));

            thumbnail.setLayoutParams(layoutParams);
            ImageUtils.loadImage(getActivity(), thumbnail, mediaDef.getThumbnails(), getPosterWidth(false), false);
        }
    }

    private void bindBackButton() {
        backArrow.setOnClickListener(backClickListener);
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    };

    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openMedia(false);
        }
    };

    /**
     * When hosted by a BaseChannelActivity that is not finishing, this returns before the age
     * check: CHANNEL_PROGRAM finishes the activity and reopens the channel by mediaId, MINI_PLAYER
     * goes back, and DEFAULT does nothing.
     */
    private void openMedia(boolean isTryAndBuyMedia) {
        Activity f = getActivity();
        if(f != null) {
            if(!f.isFinishing()) {
                if(f instanceof BaseChannelActivity) {
                    switch (openedFrom) {
                        case CHANNEL_PROGRAM:
                            f.finish();
                            BaseChannelActivity.openChannel(mediaId, 0, f);
                            return;
                        case MINI_PLAYER:
                            f.onBackPressed();
                            return;
                    }
                    return;
                }
            }
        }

        // Otherwise, try-and-buy media or an allowed age goes on to the subscription check, and a
        // failed age check starts PinValidationActivity with request code 1.
        if (isTryAndBuyMedia || isAgeAllowed()) {
            if (mediaId != null) {
                // This local mediaDef is the subscription entry and shadows the field; the
                // no-access dialog still takes its title from the field.
                MediaDef mediaDef = AppContext.getInstance().getSubscriptions().findById(mediaId);
                if (mediaDef == null || !mediaDef.hasAccess()) {
                    ChannelGridAdapter.showNoAccessDialog(this.mediaDef.getTitle(), getActivity());
                    return;
                }

                BaseChannelActivity.openChannel(mediaDef.getMediaId(), mediaDef.getMediaCpid(),this.getActivity());
            } else {
                AppLog.info(tag, "Error: Media ID is null.");
            }
        } else {
            Intent pinIntent = new Intent();
            pinIntent.setClass(getActivity(), PinValidationActivity.class);
            startActivityForResult(pinIntent, 1);
        }
    }

    /**
     * A limit of 0 allows everything. Example: a limit of 12 allows restrictions up to 12 and
     * rejects 16.
     */
    private boolean isAgeAllowed() {
        int ageLimit = AppSettings.getInstance().getParentalControl();
        return ageLimit == 0 || ageLimit >= mediaDef.getAgeRestriction();
    }


    /**
     * Does nothing when detached or finishing; the change is posted to the UI thread so that the
     * loader thread can call it.
     */
    private void setViewState(final ViewState newViewState) {
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (newViewState) {
                    case LOADING:
                        mainLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                        loadingWheel.setVisibility(View.VISIBLE);
                        break;
                    case CONTENT:
                        mainLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        loadingWheel.setVisibility(View.GONE);
                        break;
                    case ERROR:
                        mainLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        loadingWheel.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }

    /**
     * Example on a phone 1080 px wide: posters get (int)(1080 * 0.76) = 820 and thumbnails 1080.
     * In tablet landscape, both get 30% of the screen width minus the m60dp size.
     */
    private int getPosterWidth(boolean isPoster) {
        if (ScreenUtils.isTablet()) {
            if (ScreenUtils.isLandscape()) {
                return (int) (ScreenUtils.getScreenWidth() * 0.3) - getResources().getDimensionPixelSize(R.dimen.m60dp);
            } else {
                return (int) (ScreenUtils.getScreenWidth() * (isPoster ? 0.76 : 1));
            }
        } else {
            return (int) (ScreenUtils.getScreenWidth() * (isPoster ? 0.76 : 1));
        }
    }

    /**
     * Hides the related heading when the grid or adapter is missing or has no items; otherwise it
     * reveals the grid and removes its wheel. relatedLoaded is set in both cases.
     */
    private LoadCallback relatedListener = new LoadCallback() {
        @Override
        public void onComplete() {
            if (gridContainer == null || mediaGrid.getAdapter() == null || mediaGrid.getAdapter().getItemCount() <= 0) {
                relatedText.setVisibility(View.GONE);
            } else {
                relatedText.setVisibility(View.VISIBLE);
                gridContainer.setVisibility(View.VISIBLE);
                gridWheel.setVisibility(View.GONE);
            }
            relatedLoaded = true;
        }

        @Override
        public void onError(RpcException exception) {
            // Ignores errors that arrive after the fragment is detached, since getResources needs
            // an attached fragment.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(exception, getResources().getString(R.string.related_error)));
            relatedText.setVisibility(View.GONE);
        }

    };

    /**
     * Uses the second value of the pair in landscape and the first otherwise.
     */
    private int getGridColumns() {
        if (ScreenUtils.isLandscape()) {
            return gridColumns.second;
        }
        return gridColumns.first;
    }

}
