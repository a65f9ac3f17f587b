package pl.prinodex.cpgo.GUI.Activities;

import android.app.Activity;

/**
 * The screen the access options of a card open; it has no content of its own and closes with
 * back.
 */
public class CommonActivity extends Activity {
}
