/*
 * Opens a packet's media card for the deep-link parser and shows the toasts for packet links.
 * openPacket sends Media_type 3 with the packet id, type and subtype to MediaCardActivity, started
 * from the MainActivity instance. showError maps an error type to a string resource and shows it
 * as a short toast.
 */
package pl.prinodex.cpgo.Common.navigation;

import android.content.Intent;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.R;

public class PacketNavigator {

    protected static void openPacket(String packid, String packtype, String packsubtype) {

        Intent mediaCardIntent = new Intent();
        mediaCardIntent.putExtra("Media_type", 3);
        mediaCardIntent.putExtra("keyPacketId", packid);
        // Type and subtype may be null, since the parser checks only the id.
        mediaCardIntent.putExtra("keyPacketType", packtype);
        mediaCardIntent.putExtra("keyPacketSubtype", packsubtype);
        mediaCardIntent.setClass(MainActivity.getInstance(), MediaCardActivity.class);
        MainActivity.getInstance().startActivity(mediaCardIntent);
    }

    /**
     * packid and reqNo do not affect the message; only errorType selects it.
     */
    protected static void showError(String packid, int reqNo, DeepLinkParser.ErrorType errorType) {
        String errorMessage = "";
        switch (errorType) {
            case NO_INTERNET:
                errorMessage = MainActivity.getInstance().getString(R.string.no_internet);
                break;
            case MATERIAL_NOT_FOUND:
                errorMessage = MainActivity.getInstance().getString(R.string.material_not_found);
                break;
            case NO_MEDIA_ID:
                errorMessage = MainActivity.getInstance().getString(R.string.unknown_error);
                break;
        }
        ToastHelper.showShort(errorMessage, MainActivity.getInstance());
    }
}
