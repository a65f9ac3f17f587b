/*
 * Shows the parental-control settings screen: a switch that turns the age limit on or off, a row
 * that opens a list for choosing the limit, and a button that opens a list of kid filters.
 * bindViews reads the stored limit from AppSettings and prepares the views before bindListeners
 * attaches the handlers, so the initial setChecked does not fire the switch handler. Choosing a
 * limit, validating the PIN and choosing filters each run as a separate activity started through
 * the parent fragment. onActivityResult handles request codes 0 (limit) and 1 (PIN), while the kid
 * filter summary is reloaded in onResume. Each change of limit goes to trackLimit, which sends an
 * analytics event.
 */
package pl.prinodex.cpgo.GUI.Fragments.KidMode;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import pl.prinodex.cpgo.Common.AppSettings;
import pl.prinodex.cpgo.GUI.Activities.ListSelectionActivity;
import pl.prinodex.cpgo.GUI.Activities.PinValidationActivity;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.KidsFilters;

/**
 * Fragment representing Parental control settings.
 */

public class ParentalControlFragment extends Fragment {

    private Switch parentalSwitch;
    private TextView currentValue;
    private View divider;
    private View settingRow;
    private RelativeLayout kidButton;
    private TextView kidCurrent;
    /**
     * Label shown for the limit: the digits of the stored age, or the no-limit string when the
     * stored value is 0, later replaced by the label returned from the limit list.
     */
    private String ageLimit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentContainer = inflater.inflate(R.layout.fragment_container, container, false);

        View view = inflater.inflate(R.layout.fragment_settings_parental_control, null);

        ViewGroup parent = (ViewGroup) fragmentContainer;
        parent.addView(view);
        bindViews(view);
        bindListeners();

        return fragmentContainer;
    }

    /**
     * Opens the list selection with 8 as both the extra and the request code; onActivityResult has
     * no branch for 8, and the chosen filters appear when onResume reloads them.
     */
    View.OnClickListener kidListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ListSelectionActivity.class);
            intent.putExtra("Request code", 8);
            getParentFragment().startActivityForResult(intent, 8);
        }
    };

    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning the switch off while a limit is stored needs the PIN first. The switch stays
            // off while PinValidationActivity runs, then onActivityResult either clears the limit
            // (OK) or turns the switch back on, which re-enters this listener through the else
            // branch.
            if(!isChecked && AppSettings.getInstance().getParentalControl()!=0){
                //need to validate pin
                Intent intent = new Intent();
                intent.setClass(getActivity(), PinValidationActivity.class);
                getParentFragment().startActivityForResult(intent, 1);
                // The no-limit event is tracked as soon as validation starts, before its result is
                // known.
                trackLimit(CpGoProcess.getAppContext().getString(R.string.settings_parental_control_no_limit));

            }else{
                // Reached when switching on, or when switching off with no limit stored; switching
                // on only reveals the limit row and does not set a limit by itself.
                updateVisibility(isChecked);
                trackLimit(ageLimit);
            }
        }
    };

    private View.OnClickListener limitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ListSelectionActivity.class);
            intent.putExtra("Request code", 0);
            getParentFragment().startActivityForResult(intent, 0);
        }
    };
    
    @Override
    public void onResume() {
        super.onResume();
        if (kidCurrent != null) {
            // Reloads the joined filter names each time the fragment resumes, which also covers
            // coming back from the list opened with code 8.
            kidCurrent.setText(KidsFilters.joinFilterNames());
        }
    }

    private void bindViews(View view){
        parentalSwitch = (Switch) view.findViewById(R.id.parental_control_switch);
        divider = view.findViewById(R.id.parental_control_div);
        settingRow = view.findViewById(R.id.parental_control_setting);
        currentValue = (TextView) view.findViewById(R.id.parental_control_current_val);
        kidButton = (RelativeLayout) view.findViewById(R.id.parental_control_kid_btn);
        kidCurrent= (TextView) view.findViewById(R.id.parental_control_kid_current);
        // Switch.setShowText exists only from API 21 (Lollipop), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
            parentalSwitch.setShowText(true);

        int age = AppSettings.getInstance().getParentalControl();
        if(age == 0){
            ageLimit = getResources().getString(R.string.settings_parental_control_no_limit);
        }else{
            ageLimit = Integer.toString(age);
            // Runs before bindListeners, so this setChecked does not call switchListener.
            parentalSwitch.setChecked(true);
        }
        currentValue.setText(ageLimit);
        // With no stored limit the switch is unchecked, so this hides the row and writes 0 to
        // AppSettings again.
        updateVisibility(parentalSwitch.isChecked());
    }

    private void bindListeners(){
        parentalSwitch.setOnCheckedChangeListener(switchListener);
        settingRow.setOnClickListener(limitListener);
        kidButton.setOnClickListener(kidListener);
    }

    private void updateVisibility(boolean isChecked){
        int visibility;
        if(isChecked){
            visibility = View.VISIBLE;
        }else{
            visibility = View.GONE;
            // Hiding also persists a zero limit and resets the label, while ageLimit keeps its
            // last value.
            AppSettings.getInstance().setParentalControl(0);
            currentValue.setText(getString(R.string.settings_parental_control_no_limit));
        }
        divider.setVisibility(visibility);
        settingRow.setVisibility(visibility);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0: the limit list returns its label in the "age limit" extra. On cancel the
        // switch goes back off only if no limit is stored yet, so a cancelled first choice leaves
        // the feature off.
        if(requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                ageLimit =  data.getStringExtra("age limit");
                trackLimit(ageLimit);
                currentValue.setText(ageLimit);
            } else {
                if(AppSettings.getInstance().getParentalControl() == 0){
                    parentalSwitch.setChecked(false);
                }
            }
        }else if(requestCode == 1){
            if(resultCode == Activity.RESULT_OK){
                updateVisibility(false);
            }else{
                parentalSwitch.setChecked(true);
            }
        }
    }

    /**
     * Sends the no-limit event when the label equals the no-limit string, and an event ending in
     * the number for an all-digit label ("12" gives .../12). Any other label sends nothing, null
     * returns at once, and exceptions thrown while tracking are swallowed.
     */
    private void trackLimit(String limit) {
        if (limit == null)
            return;
        try {
            String gemiusKey = CpGoProcess.getAppContext().getString(R.string.gemius_prism_cat_settings_parental_control);
            if (CpGoProcess.getAppContext().getString(R.string.settings_parental_control_no_limit).equals(limit))
                CpGoProcess.getInstance().trackEvent("Interfejs/Kontrola_Rodzicielska/Bez_Ograniczeń", gemiusKey);
            else {
                //only numeric limits are tracked
                if (TextUtils.isDigitsOnly(limit))
                    CpGoProcess.getInstance().trackEvent("Interfejs/Kontrola_Rodzicielska/" + limit, gemiusKey);
            }

        } catch (Exception ex) {
            // tracking failures are ignored
        }
    }
}
