/*
 * Opens a vod item's media card for the deep-link parser and shows vod error toasts. openVod puts
 * Media_type 0, the id string under keyMediaId and keyIsMovie into an intent for
 * MediaCardActivity, started from the MainActivity instance. showError maps an error type to a
 * string resource and shows a short toast.
 */
package pl.prinodex.cpgo.Common.navigation;

import android.content.Intent;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.R;

public class VodNavigator {

    protected static void openVod(String id) {
        Intent mediaCardIntent = new Intent();
        mediaCardIntent.putExtra("Media_type", 0);
        mediaCardIntent.putExtra("keyMediaId", id);
        // keyIsMovie is false for every link opened here, whichever of the three vod command names
        // chose the action.
        mediaCardIntent.putExtra("keyIsMovie", false);
        mediaCardIntent.setClass(MainActivity.getInstance(), MediaCardActivity.class);
        MainActivity.getInstance().startActivity(mediaCardIntent);
    }

    /**
     * mediaId does not affect the message; only errorType selects the text.
     */
    protected static void showError(String mediaId, DeepLinkParser.ErrorType errorType) {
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
