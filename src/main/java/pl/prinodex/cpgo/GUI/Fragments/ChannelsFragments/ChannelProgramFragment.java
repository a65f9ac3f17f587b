/*
 * Shows a channel's icon and title above a day-by-day schedule navigator, for the channel id taken
 * from the arguments or passed to changeMedia. onCreateView inflates the program layout into a
 * root container, then reads arguments, binds views and listeners, and calls loadChannelData. That
 * method uses the cached schedule or loads it, and every outcome ends in updateContent.
 * updateContent resolves the channel from subscriptions, sends tracking and a page view, then on
 * the UI thread fills the header and replaces the navigator child fragment that is tagged "52". A
 * configuration change rebuilds the whole view and reloads, and the change button opens a
 * positioned dialog on tablets or the host activity's channel picker on phones.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.MediaListLoader2;
import pl.prinodex.cpgo.GUI.Components.ProgramListDialog;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.flexiplayer.BaseChannelActivity;
import pl.prinodex.cpgo.flexiplayer.ChannelMobileActivity;

public class ChannelProgramFragment extends Fragment {

    private final String logTag = getClass().getSimpleName();

    /**
     * Set to true in onCreateView so the first onResume sends no browsing event, because
     * updateContent sends one itself; later resumes, after the flag is cleared, do send it.
     */
    private boolean skipTracking = false;
    private String mediaId;
    private int mediaCpid;
    private String prismCatPath;
    /**
     * Stays null until updateContent looks the channel up in subscriptions; the change-button
     * listener checks it before building the dialog list.
     */
    private MediaDef media;
    private SimpleDraweeView icon;
    private TextView title, noProgramText, changeText;
    private ImageView closeButton;
    private LoadingWheel loadingWheel;
    private LinearLayout mainLayout, changeLayout;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        skipTracking = true;
        View rootView = inflater.inflate(R.layout.fragment_container, container, false);
        // Inflated with a null parent and then added by hand, so the container returned as the
        // fragment's view wraps the program layout; onConfigurationChanged relies on that when it
        // swaps the child.
        View programView = inflater.inflate(R.layout.fragment_channel_program, null);
        ((ViewGroup) rootView).addView(programView);
        CpGoProcess.getInstance().sendPageView();

        // Returning true consumes every touch that reaches this layout, so taps on empty areas do
        // not pass through to views behind the fragment.
        programView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Order matters: loadChannelData needs mediaId from the arguments and the bound views,
        // because updateContent writes to them.
        loadArguments();
        bindViews(programView);
        bindListeners();
        loadChannelData();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        CpGoProcess.getInstance().sendPageView();
    }

    /**
     * Keys must match the ones the creator of this fragment puts in its arguments; with no
     * arguments, mediaId stays null.
     */
    private void loadArguments() {

        if (getArguments() != null) {
            mediaId = getArguments().getString("keyMediaId");
            mediaCpid = getArguments().getInt("keyMediaCpid");
        }
    }

    /**
     * Needs the fragment attached and its views bound, since it uses getActivity() and the view
     * fields without null checks. It puts the UI back into the loading state before the reload.
     */
    public void changeMedia(String mediaId) {
        loadingWheel.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        noProgramText.setVisibility(View.GONE);

        ChannelProgramFragment.this.mediaId = mediaId;
        // The tag "52" is the one updateContent uses when it adds the navigator, so this finds the
        // navigator currently on screen, if there is one.
        ChannelProgramNavigatorFragment navFragment = (ChannelProgramNavigatorFragment) getActivity().getSupportFragmentManager().findFragmentByTag(Integer.toString(52));
        if (navFragment != null) {
            navFragment.changeMedia(mediaId);
        }

        loadChannelData();
    }

    private void bindListeners() {
        closeButton.setOnClickListener(closeClickListener);
        changeLayout.setOnClickListener(changeClickListener);
    }

    /**
     * Also called after a configuration change with the newly inflated layout, so the fields
     * always point at the views currently shown; it starts them in the loading state (wheel
     * visible, content and no-program text hidden).
     */
    private void bindViews(View view) {
        icon = (SimpleDraweeView) view.findViewById(R.id.channel_program_icon);
        title = (TextView)view.findViewById(R.id.channel_program_title);
        closeButton = (ImageView)view.findViewById(R.id.channel_program_close);
        changeText = (TextView) view.findViewById(R.id.channel_program_change);
        loadingWheel = (LoadingWheel)view.findViewById(R.id.channel_program_loading_wheel);
        mainLayout = (LinearLayout)view.findViewById(R.id.channel_program_main_layout);
        changeLayout = (LinearLayout)view.findViewById(R.id.channel_program_change_layout);
        noProgramText = (TextView)view.findViewById(R.id.channel_program_no_program_text);

        loadingWheel.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        noProgramText.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The event is sent only on resumes that follow the first one after onCreateView, for
        // example when the user comes back from another screen.
        if (!skipTracking) {
            CpGoProcess.getInstance().trackEvent("Interfejs/Przegl\u0105danie", prismCatPath);
        }
        skipTracking = false;
    }

    /**
     * May run on a loader callback thread, so the view changes are posted with runOnUiThread. If
     * the channel is not found, prismCatPath keeps its earlier value (null at first), and the
     * block stops at its first use of media; the Throwable catch prints that.
     */
    private void updateContent() {
        media = AppContext.getInstance().getSubscriptions().findById(mediaId);

        if (media != null && media.reporting != null && media.reporting.prism != null) {
            // Example: if the resource string is "guide" and prismName is "News", the path is
            // "guide/News"; the navigator later appends a day title to it.
            prismCatPath = CpGoProcess.getStringResource(R.string.gemius_prism_cat_tv_guide) + "/" + media.reporting.prism.prismName;
        }
        CpGoProcess.getInstance().trackEvent("Interfejs/Przegl\u0105danie", prismCatPath);
        CpGoProcess.getInstance().sendPageView();

        // The activity is null when the fragment was detached before an asynchronous load
        // finished; then no views are touched.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadingWheel.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);

                        ImageUtils.loadImage(getActivity(), icon, media.getThumbnails(), getThumbnailWidth(), true);

                        title.setText(media.getTitle());

                        // These keys are the ones ChannelProgramNavigatorFragment reads in
                        // onCreateView and loadMediaId.
                        Bundle bundle = new Bundle();
                        bundle.putString("keyMediaId", mediaId);
                        bundle.putString("prismCatPath", prismCatPath);

                        Fragment fragment = new ChannelProgramNavigatorFragment();
                        fragment.setArguments(bundle);

                        // Replacing, rather than adding, keeps only one navigator in the container
                        // when changeMedia or a configuration change reloads.
                        // commitAllowingStateLoss avoids the exception a plain commit throws when
                        // it comes after the activity state has been saved.
                        if (getFragmentManager() != null) {
                            getFragmentManager().beginTransaction().replace(R.id.channel_program_container, fragment, Integer.toString(52)).commitAllowingStateLoss();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * On a cache hit, updateContent runs at once on the calling thread. On a miss, the schedule is
     * loaded and every callback calls updateContent, so the header appears even when there is no
     * schedule.
     */
    private void loadChannelData() {
        if (AppContext.getInstance().getChannelCache().getCachedChannels(mediaId) != null) {
            updateContent();
        }
        else {
            AppContext.getInstance().getChannelCache().loadChannels(mediaId, new MediaListLoader2.ChannelItemsCallback() {
                @Override
                public void onLoaded(HashMap<String, List<ChannelItem>> result) {
                    updateContent();
                }

                @Override
                public void onEmpty() {
                    // Posted to the main looper because the callback may arrive on another thread;
                    // because it is queued before updateContent posts its own block, the
                    // no-program text is shown before the header content.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            noProgramText.setVisibility(View.VISIBLE);
                        }
                    });
                    updateContent();
                }

                @Override
                public void onFailure() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            noProgramText.setVisibility(View.VISIBLE);
                        }
                    });
                    updateContent();
                }

                @Override
                public void onError(RpcException exception) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            noProgramText.setVisibility(View.VISIBLE);
                        }
                    });
                    updateContent();
                }
            });
        }
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().onBackPressed();
        }
    };

    /**
     * Created again on each tablet click; onConfigurationChanged uses this field to dismiss a
     * dialog that is showing.
     */
    private ProgramListDialog programListDialog = new ProgramListDialog();

    /**
     * Passes only programId (as a string) and mediaCpid to the host; the day argument is not used.
     * The host must be a BaseChannelActivity or the cast throws.
     */
    private ProgramSelectListener programSelectListener = new ProgramSelectListener() {
        @Override
        public void onProgramSelected(int day, int programId, int mediaCpid) {
            ((BaseChannelActivity) getActivity()).selectChannel(String.valueOf(programId), mediaCpid);
        }
    };

    private View.OnClickListener changeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Tablets get a dialog anchored under the change text; phones hand selection to
                // ChannelMobileActivity, and an exception from either branch, such as a failed
                // cast, is only printed.
                if (ScreenUtils.isTablet()) {
                    programListDialog = new ProgramListDialog();
                    programListDialog.setChannelListener(programSelectListener);

                    if (media != null) {
                        programListDialog.setMediaList(media.getTitle(), new ArrayList<MediaDef>(AppContext.getInstance().getSubscriptions().getAllItems()));
                    }

                    programListDialog.setOffset(getDialogPosition(getView()));

                    programListDialog.show(getActivity().getSupportFragmentManager(), "mProgramListDialog");
                }
                else {
                    ((ChannelMobileActivity)getActivity()).showChannelSelection();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Derives the offset from the on-screen position of the change text. Example: heightPixels
     * 1600 and view height 1550 give statusBarHeight 50; text at (800, 300) with height 40, and
     * dpToPx(250) = 500, give {800 - 100, 300 - 50 + 40} = {700, 290}.
     */
    public int[] getDialogPosition(View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int statusBarHeight = metrics.heightPixels - view.getMeasuredHeight();

        int[] position = new int[2];
        changeText.getLocationOnScreen(position);
        return new int[]{position[0] - ScreenUtils.dpToPx(250) / 5, position[1] - statusBarHeight + changeText.getMeasuredHeight()};
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The open dialog's offset was computed for the old layout, so it is closed rather than
        // left in the wrong place.
        if (programListDialog != null && programListDialog.isVisible()) {
            programListDialog.dismissAllowingStateLoss();
        }

        // Inflates the layout again so its resources are resolved for the new configuration, swaps
        // it into the root container, rebinds, and reloads, which also replaces the navigator
        // fragment.
        if (getActivity() != null) {
            View programView = getActivity().getLayoutInflater().inflate(R.layout.fragment_channel_program, null, false);
            ViewGroup parent = (ViewGroup)getView();
            parent.removeAllViews();
            parent.addView(programView);
            bindViews(programView);
            bindListeners();
            loadChannelData();
        }
    }

    /**
     * Width is a fraction of the screen width: 8% on tablets in landscape, 29% on tablets in
     * portrait, 27% on phones. For example, a 1080 px phone gets (int)291.6 = 291.
     */
    private int getThumbnailWidth() {
        int width;

        if (ScreenUtils.isTablet()) {
            if (ScreenUtils.isLandscape()) {
                width = (int)(ScreenUtils.getScreenWidth() * 0.08);
            }
            else {
                width = (int)(ScreenUtils.getScreenWidth() * 0.29);
            }
        }
        else {
            width = (int)(ScreenUtils.getScreenWidth() * 0.27);
        }
        return width;
    }
}
