/*
 * Shows stored error reports in a full-screen dialog: a list of the file names found in
 * RpcException.errorDir and, when a name is tapped, that file's contents in place of the list. The
 * list, the detail text and the hide button live in one inflated view. Switching visibility moves
 * between two states: either the list is visible, or the detail text with its hide button. The
 * dialog window is set up inside onCreateView after the views are wired, so getDialog() must be
 * non-null, meaning the fragment has to be shown as a dialog.
 */
package pl.prinodex.cpgo.Utils.Errors;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.FileManager;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class ErrorListFragment extends DialogFragment {
    /**
     * View references are set in onCreateView and read by the click listeners below, so they are
     * assigned before any listener can fire.
     */
    ListView errorList;
    List<String> errorNames;
    Button hideButton;
    TextView detailView;
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.error_fragment, container, false);
        errorList = (ListView) v.findViewById(R.id.error_list);
        // The names are copied once per view creation, so reports written later appear only after
        // the view is created again.
        errorNames = new ArrayList<>(FileManager.getInstance().listFileNames(RpcException.errorDir));
        hideButton = (Button) v.findViewById(R.id.error_hide);
        detailView = (TextView) v.findViewById(R.id.error_text);
        // The view starts in the list state.
        hideButton.setVisibility(View.GONE);
        detailView.setVisibility(View.GONE);

        // The adapter is backed by errorNames, so the click position i indexes the same list.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, errorNames);
        errorList.setAdapter(adapter);
        errorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                errorList.setVisibility(View.GONE);
                hideButton.setVisibility(View.VISIBLE);
                detailView.setVisibility(View.VISIBLE);
                String fileName = errorNames.get(i);
                // Reads the tapped file from the same directory the names were listed from.
                String text = FileManager.getInstance().readFile(fileName, RpcException.errorDir);
                // The contents are parsed as HTML, so tags are rendered and plain line breaks
                // collapse like any other HTML whitespace.
                detailView.setText(Html.fromHtml(text));

            }
        });
        // Returns to the list state; the detail text keeps its last content while hidden.
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideButton.setVisibility(View.GONE);
                detailView.setVisibility(View.GONE);
                errorList.setVisibility(View.VISIBLE);
            }
        });

        Dialog dialog = getDialog();
        // The title is removed and the dialog shown before its window attributes are changed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        // The window is sized to the full screen dimensions from ScreenUtils. The cast below holds
        // because a window's attributes are WindowManager.LayoutParams.
        ViewGroup.LayoutParams lp = dialog.getWindow().getAttributes();
        final int screenWidth = ScreenUtils.getScreenWidth();
        final int screenHeight = ScreenUtils.getScreenHeight();
        lp.width = screenWidth;
        lp.height = screenHeight;
        dialog.getWindow().setAttributes((WindowManager.LayoutParams) lp);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return v;
    }


}
