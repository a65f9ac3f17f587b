/*
 * The phone variant of the full live GUI, supplying the settings and quality popups as plain
 * dialogs shown through the activity's support fragment manager. Each tap builds a fresh dialog
 * from guiState: the settings rows come from settingItems, and the quality choices come from
 * qualities with the current selection checked. Picking a row sends the chosen Resolution to
 * guiEventListener, stores it as selectedQuality and updates the label. Dismissing hides the
 * system UI and restarts the auto-hide timer.
 */
package pl.prinodex.cpgogui.guis;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.config.PlayerControls;
import pl.prinodex.cpgogui.dialogs.ChoiceItem;
import pl.prinodex.cpgogui.dialogs.DialogItem;
import pl.prinodex.cpgogui.dialogs.DismissListener;
import pl.prinodex.cpgogui.dialogs.ItemSelectionListener;
import pl.prinodex.cpgogui.dialogs.QualityDialog;
import pl.prinodex.cpgogui.dialogs.SettingItem;
import pl.prinodex.cpgogui.dialogs.SettingsDialog;
import pl.prinodex.flexigui.utils.AspectRatio;

public class CpgoLiveFullMobileGui extends CpgoLiveFullGui {
    public CpgoLiveFullMobileGui(Context context, AspectRatio aspectRatio) {
        super(context, aspectRatio);
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public boolean isFullscreenAllowed() {
        return true;
    }

    @Override
    View.OnClickListener getSettingsClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is made on every tap, so its rows reflect guiState as it is at the
                // moment of the tap.
                final SettingsDialog settingsDialog = new SettingsDialog();

                List<DialogItem> settings = new ArrayList<>();
                // Unlike qualities below, settingItems is iterated without a null check, so it
                // must be set before the button is tapped.
                for (PlayerControls.SettingItem setting : guiState.settingItems) {
                    settings.add(new SettingItem(setting));
                }

                settingsDialog.setItems(settings);
                settingsDialog.setSelectionListener(new ItemSelectionListener() {
                    @Override
                    public void onItemSelected(DialogItem item, int position) {
                        // The clicked position indexes guiState.qualities, not the settings list, so
                        // the two lists must line up position for position.
                        guiEventListener.onQualityChanged(guiState.qualities.get(position));
                        guiState.selectedQuality = guiState.qualities.get(position);
                        qualityLabel.setText(guiState.selectedQuality.getLabel());
                        settingsDialog.dismiss();
                    }
                });
                settingsDialog.setDismissListener(new DismissListener() {
                    @Override
                    public void onDismiss() {
                        hideSystemUi();
                        scheduleHideTask();
                    }
                });
                FragmentActivity activity = (FragmentActivity) getContext();
                // The cast requires a FragmentActivity context; the dialog is added under the tag
                // "settings".
                settingsDialog.show(activity.getSupportFragmentManager(), "settings");
            }
        };
    }

    @Override
    View.OnClickListener getQualityClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final QualityDialog qualityDialog = new QualityDialog();

                List<DialogItem> qualityItems = new ArrayList<>();
                // When qualities is null the dialog still opens, with an empty list.
                if (guiState.qualities != null) {
                    for (Resolution resolution : guiState.qualities) {
                        // Example: qualities A and B with selectedQuality B give the rows [A
                        // unchecked, B checked]. Matching is by label, and selectedQuality must be
                        // non-null whenever qualities is, since its label is read.
                        ChoiceItem item = new ChoiceItem(resolution.getLabel(), resolution.getLabel().equals(guiState.selectedQuality.getLabel()));
                        qualityItems.add(item);
                    }
                }
                qualityDialog.setQualities(qualityItems);
                qualityDialog.setSelectionListener(new ItemSelectionListener() {
                    @Override
                    public void onItemSelected(DialogItem item, int position) {
                        // The clicked position maps straight into guiState.qualities, because
                        // qualityItems was built from that list in the same order.
                        guiEventListener.onQualityChanged(guiState.qualities.get(position));
                        guiState.selectedQuality = guiState.qualities.get(position);
                        qualityLabel.setText(guiState.selectedQuality.getLabel());
                        qualityDialog.dismiss();
                    }
                });
                qualityDialog.setDismissListener(new DismissListener() {
                    @Override
                    public void onDismiss() {
                        hideSystemUi();
                        scheduleHideTask();
                    }
                });
                final FragmentActivity activity = (FragmentActivity) getContext();
                // The dialog is added under the tag "dialog".
                qualityDialog.show(activity.getSupportFragmentManager(), "dialog");
            }
        };
    }
}
