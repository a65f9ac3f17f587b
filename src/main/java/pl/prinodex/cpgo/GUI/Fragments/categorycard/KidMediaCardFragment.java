/*
 * Kid variant of the category card. It hides the favorite button during setup and on every update,
 * and provides no favorite click handler. It uses a kid back-arrow drawable, always shows the full
 * description whatever the expand state, and shows the background and content together.
 */
package pl.prinodex.cpgo.GUI.Fragments.categorycard;

import android.view.View;

import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.R;

public class KidMediaCardFragment extends CategoryCardFragment {

    @Override
    void initPresenter() {
        ((MediaCardActivity) getActivity()).updateBackground();
        // Turns on automatic loading as part of presenter setup.
        enableAutoLoad();
        favoriteButton.setVisibility(View.GONE);
        backButton.setImageResource(R.drawable.selector_back_arrow_kid);
    }


    @Override
    void updateFavoriteButton() {
        favoriteButton.setVisibility(View.GONE);
    }

    @Override
    void setDescriptionExpanded(boolean expanded) {
        // The expanded flag is ignored; the full description is always set.
        descriptionView.setText(category.getMediaDef().getDescription());
    }


    @Override
    View.OnClickListener getFavoriteClickListener(){
        return null;
    }

    @Override
    void showContent() {
        backgroundView.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.VISIBLE);
    }
}
