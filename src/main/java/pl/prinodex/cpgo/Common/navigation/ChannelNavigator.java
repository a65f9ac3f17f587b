/*
 * Starts channel playback for the deep-link parser through BaseChannelActivity, and shows channel
 * error toasts by mapping an error type to a string resource.
 */
package pl.prinodex.cpgo.Common.navigation;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.flexiplayer.BaseChannelActivity;

public class ChannelNavigator {

    protected static void playChannel(String channelId) {
        // The parser has already checked connectivity and a null id, so the id string is passed on
        // unchanged, with 0 as the second argument.
        BaseChannelActivity.openChannel(channelId, 0, MainActivity.getInstance());
    }

    /**
     * mediaId does not change the message; only errorType selects it.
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
