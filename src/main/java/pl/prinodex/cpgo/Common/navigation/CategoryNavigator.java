/*
 * Opens a category's media card from a deep link and shows the error toasts for category links.
 * openCategory turns the category id into an int and puts it, with Media_type 6, into an intent
 * for MediaCardActivity. It starts that activity from the MainActivity instance. showError maps an
 * error type to a string resource and shows it as a short toast.
 */
package pl.prinodex.cpgo.Common.navigation;

import android.content.Intent;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.R;

public class CategoryNavigator {

    protected static void openCategory(String catId, String catName) {
        Intent mediaCardIntent = new Intent();
        mediaCardIntent.putExtra("Media_type", 6);
        // catId must be a decimal int string; otherwise an error toast is shown instead.
        int categoryId;
        try {
            categoryId = Integer.parseInt(catId);
        } catch (NumberFormatException e) {
            showError(DeepLinkParser.ErrorType.MATERIAL_NOT_FOUND);
            return;
        }
        // For catId "42" the extra keyCategoryId holds the int 42, while the other navigators pass
        // their ids as strings.
        mediaCardIntent.putExtra("keyCategoryId", categoryId);
        // The intent's context and the launcher both come from MainActivity.getInstance(), so that
        // instance must exist when a link is dispatched.
        mediaCardIntent.setClass(MainActivity.getInstance(), MediaCardActivity.class);
        MainActivity.getInstance().startActivity(mediaCardIntent);
    }

    protected static void showError(DeepLinkParser.ErrorType errorType) {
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
