/*
 * Lists storage directories as radio-button rows for picking one, each row showing a storage label
 * and the size that the download manager's getFreeSpace returns for that path. Rows are recycled
 * through a ViewHolder kept in the view tag. Tapping a row stores its position in selectedIndex
 * and redraws the list so that only that row's radio button is checked. Callers read the choice
 * through getSelectedIndex and the path through getItem.
 */
package pl.prinodex.cpgo.GUI.CustomViews.DownloadViews;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import pl.prinodex.cpgo.Common.cache.DataFile;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;

class StorageAdapter extends BaseAdapter
{
	private List<File> files;
	/**
	 * Position of the checked row. It starts at 0, so the first entry is preselected, and only row
	 * clicks change it.
	 */
	private int selectedIndex;
	private Context context;

	public StorageAdapter(List<File> files, Context context)
	{
		this.files = files;
		this.selectedIndex = 0;
		this.context = context;
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	@Override
	public int getCount()
	{
		return files.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the absolute path string rather than the File itself.
		return files.get(position).getAbsolutePath();
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}


	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		final ViewHolder holder;
		if (view == null)
		{
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(MainActivity.getInstance());
			view = inflater.inflate(R.layout.dialog_quality_item, null);
			holder.qualityText = (TextView) view.findViewById(R.id.quality_item_quality);
			holder.sizeText = (TextView) view.findViewById(R.id.quality_item_size);
			holder.radioButton = (RadioButton) view.findViewById(R.id.quality_item_radio);
			holder.container = (RelativeLayout) view.findViewById(R.id.quality_layout);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		String storageName;
		// Position 0 gets the internal label. Other positions get the external label, with a
		// numeric suffix only when there are more than two entries: three files give suffixes " 1"
		// and " 2", while with two files the second row gets no suffix.
		if (position == 0)
			storageName = context.getString(R.string.sdcard_internal);
		else
			storageName = String.format(context.getString(R.string.sdcard_external), this.files.size() > 2 ? " " + Integer.valueOf(position).toString() : "");

		holder.qualityText.setText(storageName);
		String sizeText = DataFile.formatSize(CpGoProcess.getInstance().getDownloadManager().getFreeSpace(files.get(position).getAbsolutePath()));
		holder.sizeText.setText(String.format("wolne (%s)", sizeText));
		holder.qualityText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		holder.sizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// The listener is set again on every bind, so a recycled row captures its current position
		// rather than the one it was created for.
		holder.container.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectedIndex = position;
				notifyDataSetChanged();
			}
		});

		if (selectedIndex == position)
		{
			holder.radioButton.setChecked(true);
		}
		else
		{
			holder.radioButton.setChecked(false);
		}

		return view;
	}

	private class ViewHolder
	{
		TextView qualityText;
		TextView sizeText;
		RadioButton radioButton;
		RelativeLayout container;
	}
}
