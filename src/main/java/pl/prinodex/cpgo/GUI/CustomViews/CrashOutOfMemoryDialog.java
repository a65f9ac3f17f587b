/*
 * Shows an out-of-memory notice as an activity, which ends when the close button or the back key
 * is pressed.
 */
package pl.prinodex.cpgo.GUI.CustomViews;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import pl.prinodex.cpgo.R;

public class CrashOutOfMemoryDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.dialog_outofmemory);
        super.onCreate(savedInstanceState);

        Button closeButton = (Button) findViewById(R.id.btn_outofmemory_close);

        // ustaw zamykaczkę
        closeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button only finishes this activity.
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }
}
