/*
 * Opens a live item's media card for the deep-link parser and shows its error toasts. openLive
 * puts Media_type 1 and the id under keyMediaId into an intent for MediaCardActivity and starts it
 * from the MainActivity instance. showError maps an error type to a string resource and shows a
 * short toast.
 */
package pl.prinodex.cpgo.Common.navigation;

import android.content.Intent;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.R;

public class LiveNavigator {

    protected static void openLive(String id) {
        Intent mediaCardIntent = new Intent();
        mediaCardIntent.putExtra("Media_type", 1);
        // The id goes in as a string, without the int parsing used for category ids.
        mediaCardIntent.putExtra("keyMediaId", id);
        mediaCardIntent.setClass(MainActivity.getInstance(), MediaCardActivity.class);
        MainActivity.getInstance().startActivity(mediaCardIntent);
    }

    protected static void showError(String mediaId, DeepLinkParser.ErrorType errorType) {
        String errorMessage = "";
        switch (errorType) {
            case NO_INTERNET:
                errorMessage = MainActivity.getInstance().getString(R.string.no_internet);
                break;
            case MATERIAL_NOT_FOUND:
                errorMessage = MainActivity.getInstance().getString(R.string.material_not_found);
                break;
            // NO_MEDIA_ID has no text of its own and reuses the unknown-error string.
            case NO_MEDIA_ID:
                errorMessage = MainActivity.getInstance().getString(R.string.unknown_error);
                break;
        }

        ToastHelper.showShort(errorMessage, MainActivity.getInstance());
    }
}
