package pl.prinodex.cpgo.GUI.Activities;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import pl.prinodex.cpgo.Media.MediaDef;

/**
 * Download options screen opened from a card's download button (request code 500).
 */
public class DownloadActivity extends FragmentActivity {

    public static Intent createIntent(FragmentActivity context, MediaDef mediaDef) {
        Intent intent = new Intent(context, DownloadActivity.class);
        intent.putExtra("keyMediaId", mediaDef.mediaId);
        intent.putExtra("keyTitle", mediaDef.title);
        return intent;
    }
}
