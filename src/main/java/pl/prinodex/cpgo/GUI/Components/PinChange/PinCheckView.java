package pl.prinodex.cpgo.GUI.Components.PinChange;

import android.support.v4.app.FragmentActivity;

/**
 * PIN entry that checks the user's PIN ({@link PinChangeView#MODE_CHECK}), e.g. to confirm a
 * payment or to open restricted content, with texts the screen can set.
 */
public class PinCheckView extends PinChangeView {

    private String info;
    private String title;

    PinCheckView(FragmentActivity activity) {
        super(activity, MODE_CHECK);
    }

    /**
     * @param info  the line under the title, e.g. what the PIN confirms
     * @param title the title
     */
    public void setTexts(String info, String title) {
        this.info = info;
        this.title = title;
        // titleView is null until the views exist. Until then the texts are only stored, and a
        // later applyTexts call puts them on screen.
        if (titleView != null) {
            applyTexts();
        }
    }

    @Override
    protected void applyTexts() {
        // The base texts go in first. A null title or info leaves what super.applyTexts set.
        super.applyTexts();
        if (title != null) {
            titleView.setText(title);
        }
        if (info != null) {
            infoView.setText(info);
        }
    }
}
