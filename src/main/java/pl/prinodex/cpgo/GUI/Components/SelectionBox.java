package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.Collection;

/**
 * A single choice among collections (sort orders), one radio button each, labelled with the
 * collection's type (its display name).
 */
public class SelectionBox extends RadioGroup {

    private final List<Collection> collections = new ArrayList<>();
    /**
     * Any value of 0 or less means no limit.
     */
    private int maxWidth = -1;

    public SelectionBox(Context context) {
        super(context);
    }

    public SelectionBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This only narrows the offered width and keeps its mode. For example, an offer of 800 px
        // with maxWidth 500 is measured as 500 px.
        if (maxWidth > 0 && MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Shows the collections with the given one checked (none when it is not among them).
     */
    public void setCollections(List<Collection> collections, Collection selected) {
        // Clearing first means a null list leaves the box empty with nothing to select.
        removeAllViews();
        this.collections.clear();
        if (collections == null) {
            return;
        }
        for (int i = 0; i < collections.size(); i++) {
            Collection collection = collections.get(i);
            this.collections.add(collection);
            RadioButton button = new RadioButton(getContext());
            // Ids are the list index + 1, and getSelection subtracts 1. Nothing checked gives -1,
            // so the index is -2 and the result is null.
            button.setId(i + 1);
            button.setText(collection.type);
            addView(button);
            // A collection with a null key, id or type is never checked, even when it equals
            // selected. If several equal it, the last one stays checked.
            if (selected != null && collection != null && collection.key != null && collection.id != null
                    && collection.type != null && collection.equals(selected)) {
                check(button.getId());
            }
        }
    }

    /**
     * @return the checked collection, or null when none is checked.
     */
    public Collection getSelection() {
        int index = getCheckedRadioButtonId() - 1;
        if (index < 0 || index >= collections.size()) {
            return null;
        }
        return collections.get(index);
    }
}
