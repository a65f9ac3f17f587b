/*
 * A clickable text span with fixed drawing flags: underline and fake-bold both default to false,
 * and an optional payload object can be stored and read back, for example by the click handler.
 * Subclasses supply onClick.
 */
package pl.prinodex.cpgo.GUI.Common;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class FlagClickableSpan extends ClickableSpan
{
    private Object data = null;
    private boolean underlineText = false;
    private boolean fakeBold = false;

    public FlagClickableSpan() {
    }
    public FlagClickableSpan(Object data) {
        this.data = data;
    }
    public FlagClickableSpan(boolean underlineText, boolean fakeBold) {
        this.underlineText = underlineText;
        this.fakeBold = fakeBold;
    }
    public FlagClickableSpan(boolean underlineText, boolean fakeBold, Object data) {
        this.underlineText = underlineText;
        this.fakeBold = fakeBold;
        this.data = data;
    }
    public Object getData() {
        return data;
    }
    public void setData(Object data) {
        this.data = data;
    }
    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(underlineText);
        ds.setFakeBoldText(fakeBold);
    }
}
