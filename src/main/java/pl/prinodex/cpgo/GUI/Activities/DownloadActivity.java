/*
 * Sets up a medium's download in steps, across worker threads and listener callbacks. onCreate
 * fetches the medium, its pre-play data and the URL of the first selected track, then builds a
 * DashDownloader whose listener drives the rest. When the manifest loads, each quality track
 * becomes a DownloadOption sized from the medium's duration, and DownloadFragment is shown to list
 * them. startDownload checks the offline licence; a valid one starts DRM preparation, and
 * onDrmSessionReady enqueues the download and returns the chosen quality label. The shown failure
 * paths end in an error dialog.
 */
package pl.prinodex.cpgo.GUI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;

import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.ads.stream.SizedResolution;
import pl.prinodex.cpgo.Common.cache.UserAgent;
import pl.prinodex.cpgo.GUI.Fragments.download.DownloadFragment;
import pl.prinodex.cpgo.GUI.Fragments.download.DownloadOption;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.NavigationApi;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.downloader.DashDownloader;
import pl.prinodex.downloader.DownloadEntry;
import pl.prinodex.downloader.storage.LicenseManager;
import pl.prinodex.license.BaseLicense;

/**
 * Download options screen opened from a card's download button (request code 500). Loads the
 * medium's downloadable DASH source, lists its qualities in DownloadFragment and, once the user
 * starts the download, checks the offline licence before handing the medium to the download
 * manager.
 */
public class DownloadActivity extends FragmentActivity {

    /**
     * Read from the intent in onCreate; every fetch below is keyed by it.
     */
    private String mediaId;
    /**
     * These four are filled on the worker thread in onCreate, and the listener callbacks and
     * startDownload read them, so they hold values only once that thread has got this far.
     */
    private MediaDef mediaDef;
    private PlaybackData playbackData;
    private String manifestUrl;
    private DashDownloader downloader;
    /**
     * The option passed to startDownload; onDrmSessionReady reads its quality both to enqueue the
     * download and to report the label.
     */
    private DownloadOption selectedOption;
    /**
     * Filled when the manifest loads and sorted by DownloadOption's own ordering; DownloadFragment
     * reads it through getDownloadItems, and onActivityResult matches returned quality labels
     * against it.
     */
    private ArrayList<DownloadOption> downloadItems = new ArrayList<>();

    /**
     * Only identifiers travel in the intent; the activity fetches the full medium itself in
     * onCreate.
     */
    public static Intent createIntent(FragmentActivity context, MediaDef mediaDef) {
        Intent intent = new Intent(context, DownloadActivity.class);
        intent.putExtra("keyMediaId", mediaDef.mediaId);
        intent.putExtra("keyTitle", mediaDef.title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaId = getIntent().getStringExtra("keyMediaId");
        // Network calls run off the main thread; an exception anywhere in the chain, including no
        // track at index 0, shows the error dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaDef = NavigationApi.getInstance().getMedia(mediaId, 1);
                    playbackData = NavigationApi.getInstance().getPrePlayMedia(mediaId, mediaDef.mediaCpid);
                    // The URL of the first selected track is used as the DASH manifest for the
                    // downloader.
                    manifestUrl = playbackData.getSelectedTracks().get(0).url;
                    downloader = new DashDownloader(DownloadActivity.this, UserAgent.getUserAgent(), manifestUrl, playbackData, null);
                    downloader.setListener(downloaderListener);
                } catch (Exception e) {
                    showError(getString(R.string.error_text));
                }
            }
        }).start();
    }

    private DashDownloader.DownloadListener downloaderListener = new DashDownloader.DownloadListener() {
        @Override
        public void onReady() {
            // Starts the downloader as soon as it reports ready, with no user step in between.
            downloader.start();
        }

        @Override
        public void onManifestLoaded() {
            for (SizedResolution track : downloader.getQualityTracks()) {
                // Each track's size estimate comes from its codec and the medium's duration in the
                // pre-play stats.
                long size = downloader.getDownloadSize(track.getCodec(), playbackData.metadata.stats.duration);
                downloadItems.add(new DownloadOption(track.getLabel(), track, size, false));
            }
            Collections.sort(downloadItems);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The callback can arrive after the user has left, so nothing is shown on a
                    // finishing activity; commitAllowingStateLoss lets the commit go through even
                    // after state was saved.
                    if (!isFinishing()) {
                        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new DownloadFragment(), "download").commitAllowingStateLoss();
                    }
                }
            });
        }

        @Override
        public void onError(Exception e) {
            showError(getString(R.string.error_text));
        }

        @Override
        public void onDrmSessionReady(String encPublicMeta) {
            // Comes after startDownload's valid licence led to startDrmPreparation; the manager
            // gets the chosen quality, the manifest, the pre-play data, an empty entry list and
            // this downloader.
            CpGoProcess.getInstance().getDownloadManager().enqueueDownloadWithOptions(mediaId, selectedOption.quality, manifestUrl, playbackData,
                    mediaDef.getBytes(), new ArrayList<DownloadEntry>(), downloader, null);
            Intent data = new Intent();
            // The caller receives the chosen quality's label under keySource.
            data.putExtra("keySource", selectedOption.quality.getLabel());
            setResult(RESULT_OK, data);
            finish();
        }

        @Override
        public void onDrmError(Exception e) {
            showError(getString(R.string.player_invalid_license_error));
        }
    };

    public ArrayList<DownloadOption> getDownloadItems() {
        return downloadItems;
    }

    /**
     * The offline licence comes first; only a medium whose licence check passes gets its DRM
     * sessions prepared and is enqueued.
     */
    public void startDownload(DownloadOption option) {
        // Saved before the thread starts, so onDrmSessionReady can read it.
        selectedOption = option;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The licence check runs on its own thread; a check error and an invalid licence
                // both show the licence error message, and only a valid one goes on.
                LicenseManager.checkLicense(CpGoProcess.getInstance().getDownloadManager().getCallback(), DownloadActivity.this, playbackData, true, new LicenseManager.LicenseCallback() {
                    @Override
                    public void onError(Exception e) {
                        showError(getString(R.string.player_invalid_license_error));
                    }

                    @Override
                    public void onValidLicense(BaseLicense license) {
                        downloader.startDrmPreparation();
                    }

                    @Override
                    public void onInvalidLicense(BaseLicense license) {
                        showError(getString(R.string.player_invalid_license_error));
                    }
                });
            }
        }).start();
    }

    /**
     * Errors are reported from worker threads, so the dialog is posted to the UI thread.
     */
    private void showError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.showErrorDialog(DownloadActivity.this, 3, message, "downloadErrorDialog");
            }
        });
    }

    /**
     * Quality (501) and storage (502) choices made from DownloadFragment come back here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DownloadFragment fragment = (DownloadFragment) getSupportFragmentManager().findFragmentByTag("download");
        // Without the fragment there is nothing to update, and results other than OK are ignored.
        if (fragment == null || resultCode != RESULT_OK) {
            return;
        }
        // Requests started from a fragment come back with the fragment's index in the upper 16
        // bits, so only the low 16 are compared. Example: 501 from the first fragment arrives as
        // 65536 + 501 = 66037, and 66037 & 0xffff = 501.
        if ((requestCode & 0xffff) == 501 && data != null) {
            for (DownloadOption option : downloadItems) {
                // Matching is by label; if labels repeat, the last matching option wins, because
                // each match sets the option again.
                if (option.quality.getLabel().equals(data.getStringExtra("keyQuality"))) {
                    fragment.setSelectedOption(option);
                }
            }
        } else if ((requestCode & 0xffff) == 502) {
            // For the storage request no returned data is read; the fragment only re-reads its
            // storage.
            fragment.refreshStorage();
        }
    }
}
