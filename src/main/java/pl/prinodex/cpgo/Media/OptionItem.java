/*
 * Models one action button: a ButtonType, its click listener, and a label resolved once from
 * Android string resources when the item is built. A flag marks options that need a network
 * connection; it is false unless the four-argument constructor sets it. setName can replace the
 * label later.
 */
package pl.prinodex.cpgo.Media;

import android.content.Context;
import android.view.View;

import pl.prinodex.cpgo.R;

public class OptionItem {

    private boolean internetRequired;
    public boolean isInternetRequired() {
        return internetRequired;
    }
    public void setInternetRequired(boolean internetRequired) {
        this.internetRequired = internetRequired;
    }
    public void setName(String name) {
        this.name = name;
    }
    public OptionItem(ButtonType buttonType, View.OnClickListener onClickListener, Context context) {
        this.type = buttonType;
        this.onClickListener = onClickListener;
        this.context = context;
        // type and context must be assigned before this call, since buildName reads both.
        this.name = buildName();
        this.internetRequired = false;
    }

    /**
     * Same as the three-argument form, except that internetRequired takes internetGuardNeeded.
     */
    public OptionItem(ButtonType buttonType, View.OnClickListener onClickListener, Context context, boolean internetGuardNeeded) {
        this.type = buttonType;
        this.onClickListener = onClickListener;
        this.context = context;
        this.name = buildName();
        this.internetRequired = internetGuardNeeded;
    }

    private ButtonType type;

    private String name;

    public String getName() {
        return name;
    }

    private Context context;

    public enum ButtonType {
        WATCH,
        TRAILER,
        FAVORITE,
        UNFAVORITE,
        SEND_TV,
        DOWNLOAD,
        PROGRAM_TV,
        AGE_RESTRICITON_18,
    }


    /**
     * Maps the button type to its label. A null context gives null for every type, and
     * AGE_RESTRICITON_18 uses the literal "18" rather than a resource. The result is computed only
     * once, so a later change of device language does not alter the stored name.
     */
    private String buildName() {

        if (context == null) {
            return null;
        }

        String value = null;
        switch (type) {

            case WATCH:
                value = context.getString(R.string.watch);
                break;
            case FAVORITE:
                value = context.getString(R.string.add_to_favorite);
                break;
            case UNFAVORITE:
                value = context.getString(R.string.remove_from_favorite);
                break;
            case SEND_TV:
                value = context.getString(R.string.send_tv);
                break;
            case DOWNLOAD:
                value = context.getString(R.string.download_vod);
                break;
            case TRAILER:
                value = context.getString(R.string.see_trailer);
                break;
            case PROGRAM_TV:
                value = context.getString(R.string.program_tv);
                break;
            case AGE_RESTRICITON_18:
                value = "18";
                break;
        }

        return value;
    }


    public ButtonType getType() {
        return type;
    }

    /**
     * Returned as given to the constructor, including null.
     */
    private View.OnClickListener onClickListener;

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }
}
