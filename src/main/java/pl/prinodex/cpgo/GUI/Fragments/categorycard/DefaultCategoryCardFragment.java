/*
 * Gives the card its default behavior: a transparent content area with a sort-mode filter bar as
 * header, favorite text that follows isFavorite, and long descriptions cut at a fixed character
 * count.
 */
package pl.prinodex.cpgo.GUI.Fragments.categorycard;

import android.graphics.Color;
import android.view.View;

import pl.prinodex.cpgo.GUI.Components.FilterBar.FilterBarComponent;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

public class DefaultCategoryCardFragment extends CategoryCardFragment {

    /**
     * Runs on each bindViews; the presenter is created once and kept across configuration changes.
     */
    @Override
    void initPresenter() {
        contentContainer.setBackgroundColor(Color.TRANSPARENT);

        final boolean isTablet = ScreenUtils.isTablet();

        if (headerPresenter == null) {
            headerPresenter = new FilterBarComponent(
                    this,
                    isTablet,
                    null,
                    FilterBarComponent.MODE_SORT
            );
        }
    }

    @Override
    void updateFavoriteButton() {
        if (!isFavorite) {
            favoriteButton.setText(R.string.add_to_favorite);
        }
        else {
            favoriteButton.setText(R.string.remove_from_favorite);
        }

        favoriteButton.setVisibility(View.VISIBLE);
    }

    @Override
    void setDescriptionExpanded(boolean expanded) {
        // Cut-off of 200 characters, or 400 on a tablet in landscape.
        int step = 200;
        if (ScreenUtils.isTablet() && ScreenUtils.isLandscape()) {
            step = 400;
        }

        // For a description of at least step characters, true shows the first step characters with
        // a "more" span, and false shows the full text with a "less" span. For example, 250
        // characters on a phone show 200 plus the span. Shorter texts always appear in full. The
        // toggle listener is set only in the shortened case and stays set afterwards.
        if (category.getMediaDef().getDescription().length() >= step && expanded) {
            descriptionView.setText(TextSpanUtils.createMoreSpan(category.getMediaDef().getDescription().substring(0, step), getActivity()));
            descriptionView.setOnClickListener(descriptionToggleListener);
        }
        else if (category.getMediaDef().getDescription().length() >= step && !expanded) {
            descriptionView.setText(TextSpanUtils.createLessSpan(category.getMediaDef().getDescription(), getActivity()));
        }
        else {
            descriptionView.setText(category.getMediaDef().getDescription());
        }
    }

    @Override
    void showContent() {
        contentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null; the base class sets its own favoriteListener in showCategory.
     */
    @Override
    View.OnClickListener getFavoriteClickListener() {
        return null;
    }
}
