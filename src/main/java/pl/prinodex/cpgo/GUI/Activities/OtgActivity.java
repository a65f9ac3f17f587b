/*
 * Full-screen session screen that hosts an OtgFragment, passing on the starting intent's
 * "keyDownload" flag and always asking the fragment to show a back arrow.
 */
package pl.prinodex.cpgo.GUI.Activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import pl.prinodex.cpgo.GUI.Fragments.Sections.OtgFragment;
import pl.prinodex.cpgo.R;

public class OtgActivity extends SessionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Content is set only after the title bar is removed, because Android requires window
        // features to be requested before content is added.
        setContentView(R.layout.activity_otg);

        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Set full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Defaults to false when the starting intent carries no such extra.
        boolean download = getIntent().getBooleanExtra("keyDownload", false);

        OtgFragment frag = new OtgFragment();
        Bundle b = new Bundle();
        b.putBoolean("keyShowBackArrow", true);
        b.putBoolean("keyDownload", download);
        frag.setArguments(b);

        // On recreation the restored fragment is kept, and the one built above goes unused.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.otg_activity_container, frag, "otg").commitAllowingStateLoss();
        }
    }
}
