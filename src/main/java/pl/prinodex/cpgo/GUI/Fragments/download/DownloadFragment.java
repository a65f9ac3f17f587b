/*
 * Lets the user pick a quality and a storage location, then start a download. onCreateView
 * inflates the content into a container, takes the title from the activity intent and the options
 * from DownloadActivity, selects the first option, and then calls findViews, applyLayoutPadding
 * and bindData in that order. The quality and storage rows open ListSelectionActivity for a
 * result, and setSelectedOption and refreshStorage update the shown choice. The download button
 * starts the download only when the chosen storage root has at least the option's size free;
 * otherwise it shows the no-space dialog.
 */
package pl.prinodex.cpgo.GUI.Fragments.download;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.prinodex.cpgo.Common.cache.DataFile;
import pl.prinodex.cpgo.GUI.Activities.DownloadActivity;
import pl.prinodex.cpgo.GUI.Activities.ListSelectionActivity;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.AppUtils;

public class DownloadFragment extends Fragment {
    public static final String NO_SPACE_DIALOG_TAG = "NO_SPACE_DIALOG_TAG";
    private String title;
    /**
     * Supplied by DownloadActivity. The first element is the default selection.
     */
    private ArrayList<DownloadOption> qualities;
    private DownloadOption selectedOption;
    private LinearLayout closeLayout;
    private RelativeLayout qualityLayout;
    private RelativeLayout storageLayout;
    private TextView titleView;
    private TextView qualityTextView;
    private TextView qualitySizeView;
    private TextView storageView;
    private TextView freeSpaceView;
    private Button downloadButton;
    private View contentView;
    /**
     * Index into the download manager's storage roots, taken from getPriority in bindData and
     * refreshStorage.
     */
    private int storageIndex;

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long freeSpace = CpGoProcess.getInstance().getDownloadManager().getFreeSpace(CpGoProcess.getInstance().getDownloadManager().getStorageRoots().get(storageIndex).getAbsolutePath());
            // Equal free space is enough. For example, a size of 500 with 500 free starts the
            // download.
            if (freeSpace >= selectedOption.size) {
                ((DownloadActivity) getActivity()).startDownload(selectedOption);
            } else {
                AppUtils.showNoSpaceDialog(getActivity());
            }
        }
    };

    private View.OnClickListener storageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //switch between internal/external memory
            Intent intent = new Intent();
            intent.setClass(getActivity(), ListSelectionActivity.class);
            // The extra 7 and request code 502 mark the storage choice, just as 6 and 501 mark the
            // quality choice.
            intent.putExtra("Request code", 7);
            startActivityForResult(intent, 502);
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().onBackPressed();
        }
    };

    private View.OnClickListener qualityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ListSelectionActivity.class);
            // Sends every label plus the current one to the picker.
            intent.putExtra("keyQualities", getQualityNames());
            intent.putExtra("keyQuality", selectedOption.quality.getLabel());
            intent.putExtra("Request code", 6);
            startActivityForResult(intent, 501);
        }
    };


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_container, container, false);
        // Inflated without a parent and then added, so that applyLayoutPadding can pad the content
        // alone.
        contentView = inflater.inflate(R.layout.fragment_download, null);
        layout.addView(contentView);
        if (getActivity() != null) {
            title = getActivity().getIntent().getStringExtra("keyTitle");
            qualities = ((DownloadActivity) getActivity()).getDownloadItems();
            // Requires at least one option; an empty list makes get(0) throw.
            selectedOption = qualities.get(0);
            findViews(contentView);
            applyLayoutPadding();
            bindData();
        } else {
            getActivity().finish();
        }

        return layout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLayoutPadding();
    }

    /**
     * Applies only on tablets. Landscape pads the content by 150dp on each side and portrait
     * removes the padding. The download button is centered with small margins and 50dp side
     * padding. This runs again on every configuration change.
     */
    private void applyLayoutPadding() {
        if (ScreenUtils.isTablet() && contentView != null) {
            if (ScreenUtils.isLandscape()) {
                contentView.setPadding(ScreenUtils.dpToPx(150), 0, ScreenUtils.dpToPx(150), 0);
            } else {
                contentView.setPadding(0, 0, 0, 0);
            }

            // tablet button
            if (downloadButton != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                int margin = (int) getResources().getDimension(R.dimen.margin_small);
                params.setMargins(margin, margin, margin, margin);
                downloadButton.setLayoutParams(params);
                downloadButton.setPadding(ScreenUtils.dpToPx(50), 0, ScreenUtils.dpToPx(50), 0);
            }
        }
    }

    private void bindData() {
        titleView.setText(title);
        // Shows the first option's label, which is the selected option at this point.
        qualityTextView.setText(qualities.get(0).quality.getLabel());
        qualitySizeView.setText(formatSizeText(selectedOption));
        // Takes the storage from the download manager's priority, then shows that root's name and
        // free space.
        storageIndex = CpGoProcess.getInstance().getDownloadManager().getPriority();
        storageView.setText(getStorageName(storageIndex));
        freeSpaceView.setText(getFreeSpaceText(storageIndex));

        downloadButton.setOnClickListener(downloadClickListener);
        closeLayout.setOnClickListener(closeClickListener);
        qualityLayout.setOnClickListener(qualityClickListener);
        storageLayout.setOnClickListener(storageClickListener);
    }


    private String formatSizeText(DownloadOption option) {
        // DataFile.formatSize renders the size inside the prefixed text.
        return String.format("rozmiar: %s", DataFile.formatSize(option.size));
    }

    public ArrayList<String> getQualityNames() {
        ArrayList<String> items = new ArrayList<>();
        for (DownloadOption option : qualities) {
            items.add(option.quality.getLabel());
        }
        return items;
    }

    public void findViews(View parentView) {
        titleView = (TextView) parentView.findViewById(R.id.download_title);
        qualityTextView = (TextView) parentView.findViewById(R.id.download_quality_text);
        qualitySizeView = (TextView) parentView.findViewById(R.id.download_quality_size);
        storageView = (TextView) parentView.findViewById(R.id.download_storage);
        freeSpaceView = (TextView) parentView.findViewById(R.id.download_storage_free_space);
        downloadButton = (Button) parentView.findViewById(R.id.download_download);
        closeLayout = (LinearLayout) parentView.findViewById(R.id.download_close_layout);
        qualityLayout = (RelativeLayout) parentView.findViewById(R.id.download_quality_layout);
        storageLayout = (RelativeLayout) parentView.findViewById(R.id.download_storage_layout);
    }

    public void setSelectedOption(DownloadOption option) {
        selectedOption = option;
        // Updates the label and the size text together, so they always describe the same option.
        qualityTextView.setText(selectedOption.quality.getLabel());
        qualitySizeView.setText(formatSizeText(option));
    }

    private String getStorageName(int index) {
        String name;
        // Index 0 is shown as internal memory, and any other index as the SD card.
        if (index == 0) {
            name = getString(R.string.storage_internal_memory);
        } else {
            name = getString(R.string.storage_sdcard);
        }
        return name;
    }

    private String getFreeSpaceText(int index) {
        // Free space of the storage root at the given index, formatted by DataFile.formatSize.
        long freeSpace = CpGoProcess.getInstance().getDownloadManager().getFreeSpace(CpGoProcess.getInstance().getDownloadManager().getStorageRoots().get(index).getAbsolutePath());
        String freeSpaceString = DataFile.formatSize(freeSpace);
        return String.format("wolne: %s", freeSpaceString);
    }

    public void refreshStorage() {
        // Rereads the priority, repeating the storage part of bindData.
        storageIndex = CpGoProcess.getInstance().getDownloadManager().getPriority();
        storageView.setText(getStorageName(storageIndex));
        freeSpaceView.setText(getFreeSpaceText(storageIndex));
    }
}
