/*
 * Presents a list of OptionItem entries in a dialog and runs the chosen item's listener before
 * closing. On phones it appears as a full-width bottom sheet with a sliding animation. On tablets
 * it is a rounded card that updatePosition places next to a screen anchor. Callers set the options
 * and anchor before the view is created; findOption and replaceOption read and edit the same list
 * afterwards, and getAdapter exposes the list view's adapter once it exists.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.List;

import pl.prinodex.cpgo.GUI.Components.ListViews.SimpleTextListView;
import pl.prinodex.cpgo.Media.OptionItem;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class OptionsMenuDialog extends DialogFragment
{
	/**
	 * Must be set before onCreateView; item clicks index into this list by position, so its order
	 * must match the rows shown.
	 */
	List<OptionItem> options;

	public void setOptions(List<OptionItem> options)
	{
		this.options = options;
	}

	SimpleTextListView listView;

	private LinearLayout container;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.material_card_options_menu, container, false);
        listView = (SimpleTextListView) root.findViewById(R.id.material_card_options_menu_list);

		listView.setItems(options, 1);
		Dialog dialog = getDialog();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

		// Phones get a full-width window at the bottom that slides in, with the screen behind
		// dimmed by 70%.
		if (!ScreenUtils.isTablet())
		{
			layoutParams.copyFrom(dialog.getWindow().getAttributes());
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.gravity = Gravity.BOTTOM;
			layoutParams.windowAnimations = R.style.SlidingAnimation;
			layoutParams.dimAmount = 0.7f;
		}
		else
        {
            // Tablets get a wrap-content width and rounded grey backgrounds; the final width and
            // position are set in updatePosition below.
            LinearLayout imagePubLock = (LinearLayout) root.findViewById(R.id.parent_layout);
            imagePubLock.setBackgroundResource(R.drawable.rounded_backround_gray_light);
            listView.setBackgroundResource(R.drawable.rounded_backround_gray_light);
			layoutParams.copyFrom(dialog.getWindow().getAttributes());
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.dimAmount = 0.7f;
		}

		dialog.show();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				options.get(position).getOnClickListener().onClick(view);
				dismissAllowingStateLoss();
			}
		});

		// Attributes are applied after show, and FLAG_DIM_BEHIND is what makes the dimAmount
		// chosen above take effect.
		dialog.getWindow().setAttributes(layoutParams);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        if (ScreenUtils.isTablet())
        {
            updatePosition(true);
        }

		return root;
	}

	/**
	 * Returns null until onCreateView has created the list view.
	 */
	public SimpleTextListView.ItemAdapter getAdapter()
	{
		if (listView != null)
		{
			return (SimpleTextListView.ItemAdapter) listView.getAdapter();
		}
		return null;
	}

	/**
	 * Returns the first option whose type matches, or null when none matches or no options were
	 * set.
	 */
	public OptionItem findOption(OptionItem.ButtonType buttonType)
	{
		if (options != null)
		{
			for (OptionItem item : options)
			{
				if (buttonType == item.getType())
					return item;
			}
			return null;
		}
		return null;
	}

	public void replaceOption(OptionItem.ButtonType replaced, OptionItem.ButtonType replacement)
	{
		if (options != null)
		{
            int replacedIndex = 0;

            for (int i = 0; i < options.size(); i++)
            {
                if (replaced == options.get(i).getType())
                {
                    replacedIndex = i;
                    break;
                }
            }

            // Inserting at the index pushes the old item to index + 1, where it is then removed.
            // The replacement therefore takes the old position and keeps the old click listener,
            // and the list size is unchanged.
            options.add(replacedIndex, new OptionItem(replacement, options.get(replacedIndex).getOnClickListener(), getActivity()));
            options.remove(replacedIndex + 1);
		}
	}

	private int xOffset = 0;

	private int anchorX;
	private int anchorY;

    private int padding = 0;

	/**
	 * Sizes the window to popup_dialog_width and places it relative to the anchor; when show is
	 * true the dialog is shown first.
	 */
	public void updatePosition(boolean show)
	{
		Dialog dialog = getDialog();

		if (show)
		{
			dialog.show();
		}

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(dialog.getWindow().getAttributes());
		layoutParams.width = getActivity().getResources().getDimensionPixelSize(R.dimen.popup_dialog_width);
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(layoutParams);

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        // A nonzero gravity overrides placement by anchor entirely.
        if (gravity == 0)
        {
            switch (style)
            {
                case DEFAULT:
                    params.gravity = Gravity.LEFT | Gravity.TOP;

                    int 	marginSmall_1 = getActivity().getResources().getDimensionPixelSize(R.dimen.margin_xxxxlarge);
                    int     marginSmall = getActivity().getResources().getDimensionPixelSize(R.dimen.margin_xsmall);

                    // DEFAULT puts the left edge at anchorX and drops the top below anchorY by two
                    // margins; for example, with anchorY 400 and margins of 96 px and 8 px, y is
                    // 504.
                    params.x = anchorX;
                    params.y = anchorY + marginSmall_1 + marginSmall;
                    break;
                case TOP_INDICATOR:
                    params.gravity = Gravity.LEFT | Gravity.TOP;

                    int marginSmall2 = getActivity().getResources().getDimensionPixelSize(R.dimen.margin_small);

                    // TOP_INDICATOR shifts the window left by xOffset, which starts at 0.
                    params.x = anchorX - xOffset;
                    params.y = anchorY + marginSmall2;
                    break;
            }
        }
        else params.gravity = gravity;

		dialog.getWindow().setAttributes(params);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private PopupDialog.PopupStyle style = PopupDialog.PopupStyle.DEFAULT;
	private int gravity = 0;

	/**
	 * Expects at least two elements, x then y in screen pixels, such as the pair
	 * PopupDialog.computePosition returns.
	 */
	public void setAnchor(int[] anchor)
	{
		anchorX = anchor[0];
		anchorY = anchor[1];
	}
}
