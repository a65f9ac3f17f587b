/*
 * Shows one checkbox per configured age group on a full-screen page. When the user confirms, it
 * saves the checked groups as kid mode filters and returns RESULT_OK, and closing returns
 * RESULT_CANCELED. Checkboxes follow the age group list order. On a configuration change the
 * layout is re-inflated and the checked states are carried over by position.
 */
package pl.prinodex.cpgo.GUI.Activities.KidMode;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Components.CheckboxComponent;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.Media.KidsMode;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Session.Management.KidsFilters;
import pl.prinodex.cpgo.Utils.AppUtils;

public class KidContentActivity extends FragmentActivity
{
	/**
	 * Holds only CheckboxComponent children, one per age group in list order, and enterClick and
	 * onConfigurationChanged cast every child to that type.
	 */
	@BindView(R.id.kid_content_container) LinearLayout mContainer;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_kid_content);

		ButterKnife.bind(this);

		// Passing null makes every box start unchecked on first creation.
		populateAgeGroups(null);
	}


	// preChecked holds 1 for a checked and 0 for an unchecked age group, or is null
	private void populateAgeGroups(int[] preChecked)
	{
		try
		{
			List<KidsMode.AgeGroup> ageGroups = ConfigurationCache.getInstance().getAgeGroups();

			// Without the age group list there is nothing to show, so the screen closes right
			// after a short error toast.
			if (ageGroups == null)
			{
				ToastHelper.showShort(getString(R.string.config_error), this);

				finish();

				return;
			}

			for (int i = 0; i < ageGroups.size(); i++)
			{
				CheckboxComponent component = new CheckboxComponent(this);

				// Children are added in the order of ageGroups, so container index i, preChecked
				// index i and list index i all refer to the same group.
				mContainer.addView(component);

				component.setName(ageGroups.get(i).name);
				component.setChecked(preChecked != null ? preChecked[i] : 0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			// Any failure while building the list closes the screen without calling setResult, so
			// the caller receives the default RESULT_CANCELED.
			finish();
		}
	}


	@OnClick(R.id.channel_card_close_layout)
	void closeClick()
	{
		setResult(RESULT_CANCELED);

		finish();
	}


	@OnClick(R.id.kid_content_enter)
	void enterClick()
	{
		ArrayList<KidsMode.AgeGroup> choosenAgeGroups = new ArrayList<>();

		for (int i = 0; i < mContainer.getChildCount(); i++)
		{
			// Each checked box is mapped back to its age group through its shown name, looked up
			// by KidsFilters.findAgeGroup.
			if (((CheckboxComponent)(mContainer.getChildAt(i))).isChecked())
			{
				choosenAgeGroups.add(KidsFilters.findAgeGroup(((CheckboxComponent)(mContainer.getChildAt(i))).getText()));
			}
		}

		// At least one group must be chosen; with none, the error dialog appears and the screen
		// stays open with nothing saved.
		if (choosenAgeGroups.size() == 0)
		{
			AppUtils.showErrorDialog(this, 3, getString(R.string.kid_mode_no_filter_selected), "no filters dialog");

			return;
		}

		KidsFilters.saveFilters(choosenAgeGroups);

		setResult(RESULT_OK);

		finish();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Stays null if the container was never bound, and then the rebuilt list starts all
		// unchecked.
		int wasChecked[] = null;

		if (mContainer != null)
		{
			wasChecked = new int[mContainer.getChildCount()];

			for(int i = 0; i < mContainer.getChildCount(); i++)
			{
				wasChecked[i] = ((CheckboxComponent)(mContainer.getChildAt(i))).isChecked() ? 1 : 0;
			}
		}

		// Re-inflating discards the old checkboxes, so their states are read first and handed back
		// by position: boxes checked, unchecked and checked give {1, 0, 1}.
		setContentView(R.layout.activity_kid_content);

		ButterKnife.bind(this);

		populateAgeGroups(wasChecked);
	}
}
