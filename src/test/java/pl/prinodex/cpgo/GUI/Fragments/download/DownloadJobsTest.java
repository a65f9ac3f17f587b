/*
 * Exercises the download flow end to end under Robolectric, driving the app's own screens rather
 * than calling the download code directly. Each test logs in, opens an item's card, picks an
 * option from its menu and presses the download screen's button. The service instance built in
 * prepare then runs the queued work: it is bound in place of the real one, and runService feeds it
 * the start intents the download manager sends. Assertions read the manager's records, the files
 * on disk and the texts on screen, covering a finished download, resuming after a pause, refusal
 * for a licence or for lack of space, deletion, and a later start without network. The steps must
 * run in order (logIn, openCard, openDownloadScreen, click, runService), because each waits for
 * the state the one before it leaves.
 */
package pl.prinodex.cpgo.GUI.Fragments.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.prinodex.cpgo.General.AppDriver.allTexts;
import static pl.prinodex.cpgo.General.AppDriver.texts;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.GUI.Activities.DownloadActivity;
import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.Activities.OfflineActivity;
import pl.prinodex.cpgo.GUI.Common.MediaElementClickHandler;
import pl.prinodex.cpgo.GUI.Components.OptionsMenuDialog;
import pl.prinodex.cpgo.GUI.Fragments.Downloaded.DownloadedFragment;
import pl.prinodex.cpgo.GUI.Fragments.Misc.MaterialCardFragment;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.AppTest;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.flexiplayer.FlexiPlayerActivity;
import pl.prinodex.downloader.DownloadItem;
import pl.prinodex.downloader.DownloadManager;
import pl.prinodex.downloader.Service.DownloaderService;
import pl.prinodex.downloader.cache.DownloadStore;

/**
 * Downloads as a user reaches them: the media card's download option opens the download screen,
 * the download runs in the app's DownloaderService, the Downloaded page (1002) lists it. Data:
 * m3 is clear, m8 protected (the stand-in licence server refuses it); both come with the "docs"
 * packet, and downloading needs the "go" service; the test grants both to the user.
 */
public class DownloadJobsTest extends AppTest {

    /**
     * Built and created fresh before every test. Its binder is registered for DownloaderService,
     * so every bindService from the app reaches this instance, and runService delivers start
     * commands to it by hand.
     */
    private ServiceController<DownloaderService> service;
    /**
     * Starts at 0 in each test's new instance. runService pre-increments it, so the commands get
     * ids 1, 2 and so on within one test.
     */
    private int startId;

    @Before
    public void prepare() throws Exception {
        // Both grants happen before any test logs in, so the session that login builds already
        // sees them.
        server.grantProduct("anna", "docs");
        server.grantProduct("anna", "go");
        Application app = RuntimeEnvironment.getApplication();
        // The device: storage mounted, StatFs giving the machine's real free space (Robolectric's
        // reports none), and the app's foreground service, which Robolectric neither binds nor starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The downloads database singleton outlives a Robolectric test: a fresh one for this app.
        java.lang.reflect.Field store = DownloadStore.class.getDeclaredField("instance");
        // The field is private and static. setAccessible is needed, and set with a null target
        // then writes the static value.
        store.setAccessible(true);
        store.set(null, null);
        // Free space is expressed as a count of 4096-byte blocks and capped at Integer.MAX_VALUE
        // because registerStats takes ints. For example, 100 GB free gives about 24.4 million
        // blocks, while anything over 8 TiB would overflow an int without the cap.
        int blocks = (int) Math.min(Integer.MAX_VALUE, new File(".").getUsableSpace() / 4096);
        // Every storage path the app may query gets the same figures. String.valueOf turns a null
        // external files dir into the text "null" instead of throwing.
        for (String path : new String[] {"/", "/sdcard/", app.getFilesDir().getAbsolutePath(), String.valueOf(app.getExternalFilesDir(null)),
                Environment.getExternalStorageDirectory().getAbsolutePath()}) {
            // The three counts stand for total, free and available blocks, all set to the same
            // value.
            ShadowStatFs.registerStats(path, blocks, blocks, blocks);
        }
        // create() runs the service's onCreate. The service is never started, so downloads only
        // move when runService calls onStartCommand.
        service = Robolectric.buildService(DownloaderService.class).create();
        // onBind(null) gives the binder that bindService callers for this component receive. It
        // must be registered before any test code binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloaderService.class), service.get().onBind(null));
    }

    @Test
    public void clearItemDownloadedFromItsCardRunsToTheEndAndIsListed() throws Exception {
        MainActivity main = logIn();
        downloadFromCard(main, "m3");
        // downloadFromCard only returns once isDownloadComplete held, so the stored progress is
        // expected to be 100.
        DownloadItem item = manager().getDownload("m3");
        assertEquals(100, item.getProgress());

        main.navigateTo(1002);
        // The list fills after navigation, so the text is polled rather than read once.
        assertTrue("Downloaded lists the item", AppDriver.waitFor(() -> texts(main.getWindow().getDecorView()).contains("Ocean Frontiers")));
    }

    @Test
    public void pausedDownloadIsResumedFromItsCardAndRunsToTheEnd() throws Exception {
        MainActivity main = logIn();
        DownloadActivity screen = openDownloadScreen(openCard(main, "m3"));
        // runService is never called before the pause, so the download is only enqueued and never
        // runs.
        screen.findViewById(R.id.download_download).performClick();
        // Enqueuing happens off the click, so the test waits for the record before pausing it.
        assertTrue(AppDriver.waitFor(() -> manager().getDownload("m3") != null));
        manager().pauseDownload("m3");

        FragmentActivity card = openCard(main, "m3");
        // clickOption returns the texts of every row, so this both checks that the resume row
        // exists and clicks it.
        assertTrue("the card offers resuming", clickOption(card, card.getString(R.string.download_resume)).contains(card.getString(R.string.download_resume)));
        // Checked before the service runs, so it shows the state that resuming itself sets.
        assertEquals(DownloadItem.STATUS_QUEUED, manager().getDownload("m3").getStatusCode());
        // The resumed download only completes once the service receives the manager's start
        // command.
        assertTrue("download finished", runService(() -> manager().isDownloadComplete("m3")));
    }

    @Test
    public void protectedItemFromItsCardStopsAtTheLicenceWithTheAppsMessage() throws Exception {
        MainActivity main = logIn();
        // m8 follows the same path as m3, and the refusal comes back from the click on the
        // download button.
        DownloadActivity screen = openDownloadScreen(openCard(main, "m8"));
        screen.findViewById(R.id.download_download).performClick();

        String message = screen.getString(R.string.player_invalid_license_error);
        assertTrue("the licence refusal is shown", AppDriver.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("downloadErrorDialog") != null
                && texts(screen.getSupportFragmentManager().findFragmentByTag("downloadErrorDialog").getView()).contains(message)));
        // The refusal leaves the download screen open behind its dialog, unlike a successful
        // choice, which finishes it.
        assertFalse(screen.isFinishing());
        assertNull("nothing enqueued", manager().getDownload("m8"));
    }

    @Test
    public void downloadWithoutFreeSpaceOnTheChosenStorageIsRefusedWithTheSpaceMessage() throws Exception {
        MainActivity main = logIn();
        DownloadActivity screen = openDownloadScreen(openCard(main, "m3"));
        // the chosen storage fills up (less free than the 50 MB reserve)
        ShadowStatFs.registerStats(manager().getStorageRoots().get(manager().getPriority()), 1, 0, 0);
        // The click comes after the stats change, so the free-space check made for it sees 0
        // available blocks on the chosen root. The other paths keep the figures set in prepare.
        screen.findViewById(R.id.download_download).performClick();

        String message = screen.getString(R.string.download_not_enough_space);
        assertTrue("the space message is shown", AppDriver.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(DownloadFragment.NO_SPACE_DIALOG_TAG) != null
                && texts(screen.getSupportFragmentManager().findFragmentByTag(DownloadFragment.NO_SPACE_DIALOG_TAG).getView()).contains(message)));
        assertNull("nothing enqueued", manager().getDownload("m3"));
    }

    @Test
    public void deleteFromTheDownloadedListRemovesItFromListAndDisk() throws Exception {
        MainActivity main = logIn();
        downloadFromCard(main, "m3");
        // The folder is read while the record still exists, so it can be checked again after the
        // record is gone.
        File folder = new File(manager().getDownload("m3").getFolder());
        assertTrue(folder.exists());

        main.navigateTo(1002);
        assertTrue(AppDriver.waitFor(() -> texts(main.getWindow().getDecorView()).contains("Ocean Frontiers")));
        // Tapping Edit puts the grid into selection mode, and the remove icon appears only after
        // that.
        main.findViewById(R.id.edit_top_bar_edit_textview).performClick();
        assertTrue("the item can be ticked", AppDriver.waitFor(() -> main.findViewById(R.id.media_grid_icons_remove) != null
                && main.findViewById(R.id.media_grid_icons_remove).isShown()));
        main.findViewById(R.id.media_grid_icons_remove).performClick();
        // Removing the ticked items opens a confirmation dialog, and nothing is deleted until it
        // is confirmed.
        main.findViewById(R.id.edit_top_bar_remove_textview).performClick();
        AppDriver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(DownloadedFragment.DOWNLOADED_DIALOG_TAG) != null);
        main.getSupportFragmentManager().findFragmentByTag(DownloadedFragment.DOWNLOADED_DIALOG_TAG).getView()
                .findViewById(R.id.dialog_yes_no_button_confirm).performClick();

        String empty = main.getString(R.string.downloaded_empty_text);
        assertTrue("the list is empty", AppDriver.waitFor(() -> texts(main.getWindow().getDecorView()).contains(empty)
                && !texts(main.getWindow().getDecorView()).contains("Ocean Frontiers")));
        // A deleted item leaves no record in the manager, as well as no tile in the list.
        assertNull(manager().getDownload("m3"));
        assertFalse("files removed", folder.exists());
    }

    @Test
    public void appRestartedWithoutNetworkOpensOfflineActivityWithTheDownloads() throws Exception {
        MainActivity main = logIn();
        downloadFromCard(main, "m3");

        // the device loses its network; the app is started again from its launcher
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current answer is kept so that the finally block can put the device back online for
        // later tests.
        android.net.NetworkInfo connected = network.getActiveNetworkInfo();
        // A null active network is how ConnectivityManager reports no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        try {
            // A fresh LoginActivity stands for the launcher start, and it meets the missing
            // network during setup.
            LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertTrue("no-internet screen offers offline use", AppDriver.waitFor(() -> launcher.findViewById(R.id.no_internet_offline_button) != null
                    && launcher.findViewById(R.id.no_internet_offline_button).isShown()));
            launcher.findViewById(R.id.no_internet_offline_button).performClick();
            // Peeking waits without consuming the intent, and getNextStartedActivity then takes it
            // off the queue.
            AppDriver.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            assertEquals(OfflineActivity.class.getName(), next.getComponent().getClassName());
            // OfflineActivity is built from the intent that was actually started, so it receives
            // the same extras.
            OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class, next).setup().get();
            assertTrue("the downloads are listed", AppDriver.waitFor(() -> texts(offline.getWindow().getDecorView()).contains("Ocean Frontiers")));

            // played offline: the tile, its card, Watch; the refused licence ends in the app's licence message
            offline.findViewById(R.id.media_grid_element_image).performClick();
            // The tile's tap starts the card directly, without waiting.
            Intent cardIntent = shadowOf(offline).getNextStartedActivity();
            assertEquals(MediaCardActivity.class.getName(), cardIntent.getComponent().getClassName());
            FragmentActivity card = Robolectric.buildActivity(MediaCardActivity.class, cardIntent).setup().get();
            assertTrue("the card offers playing", AppDriver.waitFor(() -> card.findViewById(R.id.material_card_btn_main) != null
                    && card.findViewById(R.id.material_card_btn_main).getVisibility() == View.VISIBLE));
            // The main button starts the player for a result, so the card expects an answer back.
            card.findViewById(R.id.material_card_btn_main).performClick();
            ShadowActivity.IntentForResult started = shadowOf(card).getNextStartedActivityForResult();
            assertEquals(FlexiPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
            FlexiPlayerActivity player = Robolectric.buildActivity(FlexiPlayerActivity.class, started.intent).setup().get();
            assertTrue("the player closes", AppDriver.waitFor(player::isFinishing));
            // The player finishes on its own after being refused the licence, setting -9 as its
            // result code.
            assertEquals(-9, shadowOf(player).getResultCode());
            // Robolectric does not return results by itself, so the player's code and intent are
            // handed to the card as the platform would do.
            shadowOf(card).receiveResult(started.intent, -9, shadowOf(player).getResultIntent());
            String message = card.getString(R.string.player_invalid_license_error);
            // The card shows its message in a dialog tagged with its own class name.
            assertTrue("the licence message is shown", AppDriver.waitFor(() -> card.getSupportFragmentManager().findFragmentByTag(card.getClass().getName()) != null
                    && texts(card.getSupportFragmentManager().findFragmentByTag(card.getClass().getName()).getView()).contains(message)));
        } finally {
            // NetworkUtils keeps its manager and answer in statics, which outlive a Robolectric test
            shadowOf(network).setActiveNetworkInfo(connected);
            // This is called after restoring the network, so the values NetworkUtils keeps are
            // taken while connected.
            NetworkUtils.getConnectionType(true);
        }
    }

    /** anna with the docs packet and the Go service downloading needs. */
    private MainActivity logIn() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        // Login can return before this state is loaded. The wait holds the card steps back until
        // AuthManager reports getPinRequired true.
        assertTrue("Go access known", AppDriver.waitFor(() -> AuthManager.getInstance().getPinRequired()));
        return main;
    }

    /** From the card: the download option, the download screen's button, then the service runs the download to its end. */
    private void downloadFromCard(MainActivity main, String mediaId) throws Exception {
        FragmentActivity card = openCard(main, mediaId);
        DownloadActivity screen = openDownloadScreen(card);
        screen.findViewById(R.id.download_download).performClick();
        // The screen finishes once the choice is made. That happens before the download runs, so
        // the download only proceeds through runService.
        assertTrue("the download screen closes with its choice", AppDriver.waitFor(screen::isFinishing));
        assertTrue("download finished", runService(() -> manager().isDownloadComplete(mediaId)));
    }

    private FragmentActivity openCard(MainActivity main, String mediaId) throws Exception {
        // This does what a tap on the item's tile does, with the item loaded through the app's
        // cache.
        MediaElementClickHandler.onMediaClick(MediaDefCache.getInstance().load(mediaId, 1), main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaCardActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity card = Robolectric.buildActivity(MediaCardActivity.class, intent).setup().get();
        // The card's options become available asynchronously, so the test waits for the second
        // button to become visible before using it.
        assertTrue("the card offers its options", AppDriver.waitFor(() -> card.findViewById(R.id.material_card_btn_second) != null
                && card.findViewById(R.id.material_card_btn_second).getVisibility() == View.VISIBLE));
        return card;
    }

    /** Taps the card's option row that shows the label, once the card's playback data has come; returns the rows' texts. */
    private List<String> clickOption(FragmentActivity card, String label) throws Exception {
        // the download option joins the menu once the card's playback data has come (a request thread)
        java.lang.reflect.Field playbackData = MaterialCardFragment.class.getDeclaredField("playbackData");
        // playbackData is private, so reflection reads it to tell when the request thread has
        // delivered its result.
        playbackData.setAccessible(true);
        AppDriver.waitFor(() -> {
            for (android.support.v4.app.Fragment f : card.getSupportFragmentManager().getFragments()) {
                if (f instanceof MaterialCardFragment && playbackData.get(f) != null) {
                    return true;
                }
            }
            return false;
        });
        AppDriver.waitFor(() -> true); // its options are rebuilt on the main looper
        card.findViewById(R.id.material_card_btn_second).performClick();
        AppDriver.waitFor(() -> card.getSupportFragmentManager().findFragmentByTag("options") != null);
        OptionsMenuDialog options = (OptionsMenuDialog) card.getSupportFragmentManager().findFragmentByTag("options");
        ListView list = (ListView) options.getView().findViewById(R.id.material_card_options_menu_list);
        List<String> names = new ArrayList<String>();
        // Each row is built with getView and read whole. Every row whose texts contain the label
        // is clicked, not only the first one. If none match, nothing is clicked and the texts are
        // still returned for the caller's message.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.addAll(allTexts(row));
            if (allTexts(row).contains(label)) {
                // Both the position and the id passed are the row's index.
                list.performItemClick(row, i, i);
            }
        }
        return names;
    }

    private DownloadActivity openDownloadScreen(FragmentActivity card) throws Exception {
        List<String> names = clickOption(card, card.getString(R.string.download));
        // The card may have started other activities for a result before this one. The loop drops
        // those until it reaches DownloadActivity, or the queue runs empty and gives null.
        ShadowActivity.IntentForResult forResult = shadowOf(card).getNextStartedActivityForResult();
        while (forResult != null && !DownloadActivity.class.getName().equals(forResult.intent.getComponent().getClassName())) {
            forResult = shadowOf(card).getNextStartedActivityForResult();
        }
        // The message carries the menu texts, the next started activity and the manager's state,
        // so a failure shows why the screen never opened.
        assertTrue("the download option opens the download screen: " + names + ", started " + shadowOf(card).peekNextStartedActivity()
                + ", dir ready " + manager().isDownloadDirReady() + ", item " + manager().getDownload("m3"), forResult != null);
        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, forResult.intent).setup().get();
        // The download button appears only after the screen has loaded its qualities.
        assertTrue("the screen lists the qualities", AppDriver.waitFor(() -> screen.findViewById(R.id.download_download) != null));
        return screen;
    }

    private static DownloadManager manager() {
        return CpGoProcess.getInstance().getDownloadManager();
    }

    /** Runs each start command the manager sends to the service until done holds (60 s at most). */
    private boolean runService(AppDriver.Condition done) throws Exception {
        // The deadline is 60000 ms of wall-clock time, and false is returned once it passes.
        long end = System.currentTimeMillis() + 60000;
        Application app = RuntimeEnvironment.getApplication();
        while (System.currentTimeMillis() < end) {
            // waitFor(() -> true) always succeeds, so it serves to let pending work run before
            // done is checked. A condition that already holds ends the loop before any further
            // command is delivered.
            if (AppDriver.waitFor(() -> true) && done.holds()) {
                return true;
            }
            // Taking the intent removes it from the queue. Intents for other services are taken
            // and dropped.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && DownloaderService.ACTION_START_DOWNLOADS.equals(started.getAction())) {
                // Only download start commands reach the service, each with flags 0 and a new id.
                service.get().onStartCommand(started, 0, ++startId);
            }
            // The pause gives the service's download threads real time to make progress between
            // rounds.
            Thread.sleep(100);
        }
        return false;
    }
}
