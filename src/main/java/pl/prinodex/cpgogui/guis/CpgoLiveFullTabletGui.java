/*
 * The tablet variant of the full live GUI, whose settings and quality popups are positioned
 * dialogs placed relative to the view that opened them. Each tap builds the rows from guiState in
 * the same way as the phone variant, and reads the anchor's on-screen bounds and the screen size
 * to compute the dialog position. Auto-hide is cancelled while a dialog is open and rescheduled on
 * dismiss, together with hiding the system UI. A selection reports the chosen Resolution, stores
 * it as selectedQuality and updates the quality label.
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

public class CpgoLiveFullTabletGui extends CpgoLiveFullGui {

    public CpgoLiveFullTabletGui(Context context, AspectRatio aspectRatio) {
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

                final PositionedSettingsDialog settingsDialog = new PositionedSettingsDialog();

                List<DialogItem> settings = new ArrayList<>();
                // settingItems is iterated without a null check, so it must be set before the
                // settings button is tapped.
                for (PlayerControls.SettingItem setting : guiState.settingItems) {
                    settings.add(new SettingItem(setting));
                }

                // Setup dialog position
                Rect visibleRect = new Rect();
                // This fills visibleRect with the settings button's bounds in screen coordinates.
                settingsButton.getGlobalVisibleRect(visibleRect);

                final int widthOffset = 2;
                final int heightOffset = 2;
                int sWidth = ScreenUtils.getScreenWidth();
                int sHeight = ScreenUtils.getScreenHeight();
                // Integer division makes widthOffset / width 0 for any width above 2. Example:
                // screen width 1920 with the button spanning 1700..1800 gives 1920 - 1800 - 0 =
                // 120, the gap from the button's right edge to the screen edge. A zero-width rect
                // makes the division throw ArithmeticException.
                int dWidth = sWidth - visibleRect.right - widthOffset / (visibleRect.right - visibleRect.left);
                // Example: screen height 1200 with the button spanning 50..130 gives 1200 - 50 - 0
                // = 1150, the distance from the button's top to the screen bottom. A zero-height
                // rect throws ArithmeticException.
                int dHeight = sHeight - visibleRect.top - heightOffset / (visibleRect.bottom - visibleRect.top);

                settingsDialog.setPosition(dWidth, dHeight);
                settingsDialog.setDismissListener(new DismissListener() {
                    @Override
                    public void onDismiss() {
                        scheduleHideTask();
                        hideSystemUi();
                    }
                });
                // Auto-hide stops while the dialog is up, so the bars stay visible; the dismiss
                // listener above schedules it again.
                cancelHideTask();

                settingsDialog.setItems(settings);
                settingsDialog.setSelectionListener(new ItemSelectionListener() {
                    @Override
                    public void onItemSelected(DialogItem item, int position) {
                        // The position indexes guiState.qualities, so the settings list and langs must
                        // line up.
                        guiEventListener.onQualityChanged(guiState.qualities.get(position));
                        guiState.selectedQuality = guiState.qualities.get(position);
                        qualityLabel.setText(guiState.selectedQuality.getLabel());
                        settingsDialog.dismiss();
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
                final PositionedDialog qualityDialog = new PositionedDialog();

                List<DialogItem> qualityItems = new ArrayList<>();
                // When qualities is null the dialog opens with no rows.
                if (guiState.qualities != null) {
                    for (Resolution resolution : guiState.qualities) {
                        // Rows are checked by label match, so selectedQuality must be non-null
                        // whenever qualities is. Example: qualities A and B with B selected give
                        // [A unchecked, B checked].
                        ChoiceItem item = new ChoiceItem(resolution.getLabel(), resolution.getLabel().equals(guiState.selectedQuality.getLabel()));
                        qualityItems.add(item);
                    }
                }

                cancelHideTask();

                qualityDialog.setQualities(qualityItems);
                qualityDialog.setSelectionListener(new ItemSelectionListener() {
                    @Override
                    public void onItemSelected(DialogItem item, int position) {
                        // The clicked position indexes guiState.qualities directly, because the
                        // rows were built from that list in order.
                        guiEventListener.onQualityChanged(guiState.qualities.get(position));
                        guiState.selectedQuality = guiState.qualities.get(position);
                        qualityLabel.setText(guiState.selectedQuality.getLabel());
                        qualityDialog.dismiss();
                    }
                });
                qualityDialog.setDismissListener(new DismissListener() {
                    @Override
                    public void onDismiss() {
                        scheduleHideTask();
                        hideSystemUi();
                    }
                });

                // Setup dialog position
                Rect visibleRect = new Rect();
                // The quality dialog is anchored to the quality label rather than to the settings
                // button.
                qualityLabel.getGlobalVisibleRect(visibleRect);

                final int widthOffset = 2;
                final int heightOffset = 2;
                int sWidth = ScreenUtils.getScreenWidth();
                int sHeight = ScreenUtils.getScreenHeight();
                // Same placement rule as the settings dialog: the integer division is 0 for sizes
                // above 2, so dWidth is the gap right of the label and dHeight runs from its top
                // down to the screen bottom.
                int dWidth = sWidth - visibleRect.right - widthOffset / (visibleRect.right - visibleRect.left);
                int dHeight = sHeight - visibleRect.top - heightOffset / (visibleRect.bottom - visibleRect.top);

                qualityDialog.setPosition(dWidth, dHeight);

                final FragmentActivity activity = (FragmentActivity) getContext();
                // The dialog is added under the tag "quality".
                qualityDialog.show(activity.getSupportFragmentManager(), "quality");
            }
        };
    }

}
