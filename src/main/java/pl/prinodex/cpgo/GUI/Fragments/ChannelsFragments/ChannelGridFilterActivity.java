/*
 * Hosts the same channel filter component as a full-screen activity. It receives the filter lists
 * and selections as serializable Intent extras and returns the chosen selections through
 * setResult. Apply finishes with RESULT_OK and both selections under ACCESS_SELECTION_KEY and
 * CHANNEL_SELECTION_KEY; close finishes with RESULT_CANCELED and an Intent without extras. While
 * resumed it listens for network changes, and on start it runs auto-login if the session has
 * expired or has no key. A failed auto-login opens LoginActivity and closes this screen.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.Components.ChannelFilterComponent;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.AutoLogin;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Network.NetworkStateListener;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;

public class ChannelGridFilterActivity extends FragmentActivity implements NetworkStateListener, AuthManager.AuthCallback {

    /**
     * Extra keys shared by the launching code and this activity: the filter keys carry the
     * available filters in, and the selection keys carry current selections in and the chosen ones
     * back out.
     */
    public static final String CHANNEL_SELECTION_KEY = "Channel selection";
    /**
     * Only MODE_ALL is checked anywhere in this code.
     */
    public static final int MODE_ALL                 = 0;
    public static final int MODE_CHANNEL_FILTER      = 1;
    public static final int MODE_ACCESS_FILTER       = 2;
    public static final String ACCESS_FILTERS_KEY    = "Access filters";
    public static final String CHANNEL_FILTERS_KEY   = "Channel filters";
    public static final String ACCESS_SELECTION_KEY  = "Access selection";

    private LinearLayout filterComponent;
    private FrameLayout  sortContainer;

    private List<Filter> accessFilters;
    private List<Filter> channelFilters;
    /**
     * Never reassigned in this class, so onCreate always builds the component.
     */
    private int mode = MODE_ALL;

    private List<Filter> accessSelection = null;
    private List<Filter> channelSelection = null;

    /**
     * Both callbacks finish the activity, so one apply or close ends this screen.
     */
    private ChannelFilterComponent.SortComponentListener componentListener = new ChannelFilterComponent.SortComponentListener() {
        @Override
        public void onApply(List<Filter> access, List<Filter> filter) {
            finishWithResult(Activity.RESULT_OK, new Object[]{access, filter});
        }

        @Override
        public void onClose() {
            finishWithResult(Activity.RESULT_CANCELED, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort);
        // portrait_only is a boolean resource, so whether orientation is locked depends on which
        // resource variant matches the device.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        sortContainer = (FrameLayout) findViewById(R.id.sort_container);

        // Extracts arguments from Intent extras.
        Intent intent = getIntent();
        if (intent != null) {
            // An absent extra leaves the matching field null, and that null is passed on to the
            // component unchanged; the unchecked casts fail at runtime if an extra holds another
            // type.
            this.accessSelection = (List<Filter>) intent.getSerializableExtra(ACCESS_SELECTION_KEY);
            this.channelSelection = (List<Filter>) intent.getSerializableExtra(CHANNEL_SELECTION_KEY);
            this.accessFilters = (List<Filter>) intent.getSerializableExtra(ACCESS_FILTERS_KEY);
            this.channelFilters = (List<Filter>) intent.getSerializableExtra(CHANNEL_FILTERS_KEY);
        }

        // Creates sort and filter component.
        if (mode == MODE_ALL) {
            filterComponent = new ChannelFilterComponent(this, accessSelection, accessFilters, channelSelection, channelFilters);
            ((ChannelFilterComponent) filterComponent).setSortComponentListener(componentListener);
        }

        sortContainer.addView(filterComponent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registerListener in onResume, so network callbacks stop while the activity
        // is paused.
        NetworkUtils.unregisterListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkUtils.registerListener(this);
    }

    /**
     * Expects o to be an Object[] whose first element is the access selection and second the
     * category selection. Both must be ArrayList instances, since the casts select the
     * Serializable overload of putExtra. With o null the result Intent carries no extras.
     */
    private void finishWithResult(int resultCode, Object o) {
        Intent result = new Intent();
        if (o != null) {
            Object[] result_array = (Object[]) o;
            result.putExtra(ACCESS_SELECTION_KEY,  (ArrayList<Filter>) result_array[0]);
            result.putExtra(CHANNEL_SELECTION_KEY, (ArrayList<Filter>) result_array[1]);
        }
        setResult(resultCode, result);
        finish();
    }

    @Override
    public void onNetworkStateChanged(boolean connectionType) {
        AppUtils.showNoInternetState(this, connectionType);
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no AuthManager instance the session check is skipped entirely.
        if(AuthManager.getInstance()==null){
            return;
        }
        if(AuthManager.getInstance().isSessionExpired() || AuthManager.getInstance().getSessionKey()==null) {
            // This activity is both the Context and the AuthCallback, so the outcome arrives in
            // onSuccess or onError below.
            AutoLogin.autoLogin(this, this);
        }
    }

    @Override
    public void onSuccess() {
        // Any exception from the toast or from notifying the service is swallowed, leaving the
        // activity open and unchanged.
        try {
            ToastHelper.showLong(getString(R.string.login_success_toast), this);
            AppContext.getInstance().getService().onLoginSuccess();
        } catch (Exception e) {
            // Failures here are ignored.
        }
    }

    @Override
    public void onError(int errorCode, Object errorMessage) {

        try {
            ToastHelper.showLong(getString(R.string.login_message_login_error), this);

            // The suffix starts on a new line: a String "timeout" gives "\ntimeout". An
            // RpcException with a server code name replaces the suffix with that name, and any
            // other type leaves it empty.
            String message = "";
            if(errorMessage != null && errorMessage instanceof String) {
                message = "\n" + errorMessage;
            }
            if(errorMessage != null && errorMessage instanceof RpcException && ((RpcException)errorMessage).getServerCodeName() != null) {
                message = "\n" +((RpcException)errorMessage).getServerCodeName();
            }

            String errorMessageString = getString(R.string.login_message_login_error) + message;
            // The logged text adds the current connection type as an integer next to the error
            // message.
            AppUtils.logErrorWithTag("LOGIN METHOD: AUTOLOGIN  ERROR: " + errorMessageString  + ", NETWORK STATUS " + Integer.toString(NetworkUtils.getConnectionType()), new Exception(), ApiResolver.ApiType.AUTHENTICATION_API.getDescription());

            // Starting LoginActivity and finishing are posted to the UI thread, so they run there
            // whichever thread delivered the error.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } catch (Exception e) {
            // Failures here are ignored.
        }
    }
}
