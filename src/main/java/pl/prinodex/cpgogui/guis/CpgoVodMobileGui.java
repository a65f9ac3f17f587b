/*
 * Phone variant of the full VOD overlay. Both the settings button and the quality label open full
 * dialogs through the hosting FragmentActivity's support fragment manager. The two dialogs share
 * one selection handler: the chosen index is looked up in guiState.qualities and reported to
 * guiEventListener. That quality is then stored as selectedQuality, shown on the label, and the
 * dialog is dismissed. Dismissing either dialog reschedules the hide task and hides the system UI.
 * The context must be a FragmentActivity, or the cast throws ClassCastException.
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

public class CpgoVodMobileGui extends CpgoVodGuiFull {

    public CpgoVodMobileGui(Context context, AspectRatio ratio) {
        super(context, ratio);
    }

    @Override
    View.OnClickListener getSettingsClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SettingsDialog dialog = new SettingsDialog();
                List<DialogItem> items = new ArrayList<>();
                // One SettingItem wrapper is made per settings entry, in order. An empty
                // settingItems list gives an empty dialog.
                for (PlayerControls.SettingItem item : guiState.settingItems) {
                    items.add(new SettingItem(item));
                }
                dialog.setItems(items);

                dialog.setSelectionListener(new ItemSelectionListener() {
                    @Override
                    public void onItemSelected(DialogItem item, int index) {
                        // The chosen index is applied to guiState.qualities. The event listener is
                        // told before guiState and the label are updated.
                        guiEventListener.onQualityChanged(guiState.qualities.get(index));
                        guiState.selectedQuality = guiState.qualities.get(index);
                        qualityText.setText(guiState.selectedQuality.getLabel());
                        dialog.dismiss();
                    }
                });

                dialog.setDismissListener(new DismissListener() {
                    @Override
                    public void onDismiss() {
                        // Closing the dialog restarts auto-hide and hides the system UI again.
                        scheduleHideTask();
                        hideSystemUi();
                    }
                });
                // Shown under the fragment tag "settings".
                dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "settings");
            }
        };
    }

    @Override
    View.OnClickListener getQualityClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final QualityDialog dialog = new QualityDialog();
                List<DialogItem> items = new ArrayList<>();
                // A null qualities list gives an empty dialog. Otherwise selectedQuality must be
                // non-null, since its label marks the checked row. For example, the labels low and
                // high with high selected check only the second row.
                if (guiState.qualities != null) {
                    for (Resolution quality : guiState.qualities) {
                        items.add(new ChoiceItem(quality.getLabel(), quality.getLabel().equals(guiState.selectedQuality.getLabel())));
                    }
                }
                dialog.setQualities(items);
                dialog.setSelectionListener(new ItemSelectionListener() {
                    @Override
                    public void onItemSelected(DialogItem item, int index) {
                        // Same handling as the settings dialog: report, store, relabel, then
                        // dismiss.
                        guiEventListener.onQualityChanged(guiState.qualities.get(index));
                        guiState.selectedQuality = guiState.qualities.get(index);
                        qualityText.setText(guiState.selectedQuality.getLabel());
                        dialog.dismiss();
                    }
                });
                dialog.setDismissListener(new DismissListener() {
                    @Override
                    public void onDismiss() {
                        scheduleHideTask();
                        hideSystemUi();
                    }
                });
                // Shown under the fragment tag "dialog". The hide task is not cancelled before
                // showing.
                dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "dialog");
            }
        };
    }

    /**
     * The phone overlay may go full screen.
     */
    @Override
    public boolean isFullscreenAllowed() {
        return true;
    }
}
