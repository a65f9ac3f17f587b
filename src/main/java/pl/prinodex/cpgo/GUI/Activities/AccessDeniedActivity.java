/*
 * Builds its screen in code with no layout file: one centred, padded text view that shows the
 * access-forbidden message at the large font size.
 */
package pl.prinodex.cpgo.GUI.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import pl.prinodex.cpgo.R;

/**
 * Shown instead of the main screen when the signed-in user has no access to the service.
 */
public class AccessDeniedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_xxlarge);
        message.setPadding(padding, padding, padding, padding);
        // The dimension is already in pixels, so the size is set in px units and Android does not
        // scale it a second time.
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_big));
        message.setText(R.string.login_message_access_forbidden);
        setContentView(message);
    }
}
