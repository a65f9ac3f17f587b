/*
 * Tablet variant of the full VOD overlay. The settings and quality dialogs are positioned near the
 * view that opened them. Their coordinates come from that view's global visible rect, measured
 * from the right and bottom screen edges. The hide task is cancelled before each dialog shows, and
 * dismissing a dialog reschedules it and hides the system UI. Selection works as on phones: the
 * index goes into guiState.qualities, is reported, stored and labelled, and the dialog is
 * dismissed. The context must be a FragmentActivity for the fragment manager cast.
 */
package pl.prinodex.cpgogui.guis;

import android.content.Context;
import android.graphics.Rect;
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
import pl.prinodex.cpgogui.dialogs.PositionedDialog;
import pl.prinodex.cpgogui.dialogs.PositionedSettingsDialog;
import pl.prinodex.cpgogui.dialogs.SettingItem;
import pl.prinodex.flexigui.utils.AspectRatio;
import pl.prinodex.flexigui.utils.ScreenUtils;

public class CpgoVodTabletGui extends CpgoVodGuiFull {

    public CpgoVodTabletGui(Context context, AspectRatio ratio) {
        super(context, ratio);
    }

    @Override
    View.OnClickListener getSettingsClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PositionedSettingsDialog dialog = new PositionedSettingsDialog();
                List<DialogItem> items = new ArrayList<>();
                for (PlayerControls.SettingItem item : guiState.settingItems) {
                    items.add(new SettingItem(item));
                }

                // getGlobalVisibleRect fills rect with the button's visible bounds in global
                // coordinates.
                Rect rect = new Rect();
                settingsButton.getGlobalVisibleRect(rect);

                int top = rect.top;
                int right = rect.right;
                int bottom = rect.bottom;
                int left = rect.left;

                // Integer division makes 2 / width zero for any width above 2. For example, screen
                // width 1920, right 1800 and left 1700 give x = 120, the gap to the right edge.
                // Screen height 1080, top 980 and bottom 1040 give y = 100, the distance from the
                // button's top to the screen bottom.
                int x = ScreenUtils.getScreenWidth() - right - 2 / (right - left);
                int y = ScreenUtils.getScreenHeight() - top - 2 / (bottom - top);
                dialog.setPosition(x, y);
                dialog.setDismissListener(new DismissListener() {
                    @Override
                    public void onDismiss() {
                        scheduleHideTask();
                        hideSystemUi();
                    }
                });
                // The hide task is cancelled so controls stay up while the dialog is open. The
                // dismiss listener above schedules it again.
                cancelHideTask();
                dialog.setItems(items);
                dialog.setSelectionListener(new ItemSelectionListener() {
                    @Override
                    public void onItemSelected(DialogItem item, int index) {
                        // The chosen index is applied to guiState.qualities. The event listener is
                        // told before state and label change.
                        guiEventListener.onQualityChanged(guiState.qualities.get(index));
                        guiState.selectedQuality = guiState.qualities.get(index);
                        qualityText.setText(guiState.selectedQuality.getLabel());
                        dialog.dismiss();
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
                final PositionedDialog dialog = new PositionedDialog();
                List<DialogItem> items = new ArrayList<>();
                // A null qualities list gives an empty dialog. Otherwise selectedQuality must be
                // non-null, since each row is checked by comparing its label with the selected
                // one.
                if (guiState.qualities != null) {
                    for (Resolution quality : guiState.qualities) {
                        items.add(new ChoiceItem(quality.getLabel(), quality.getLabel().equals(guiState.selectedQuality.getLabel())));
                    }
                }
                cancelHideTask();
                dialog.setQualities(items);
                dialog.setSelectionListener(new ItemSelectionListener() {
                    @Override
                    public void onItemSelected(DialogItem item, int index) {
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
                // Same anchoring arithmetic as the settings dialog, measured from qualityText
                // instead of settingsButton.
                Rect rect = new Rect();
                qualityText.getGlobalVisibleRect(rect);

                int top = rect.top;
                int right = rect.right;
                int bottom = rect.bottom;
                int left = rect.left;

                int x = ScreenUtils.getScreenWidth() - right - 2 / (right - left);
                int y = ScreenUtils.getScreenHeight() - top - 2 / (bottom - top);
                dialog.setPosition(x, y);
                // Shown under the fragment tag "quality".
                dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "quality");

            }
        };
    }

    @Override
    public boolean isFullscreenAllowed() {
        return true;
    }
}
