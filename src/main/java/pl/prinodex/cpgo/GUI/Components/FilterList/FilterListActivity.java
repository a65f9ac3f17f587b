/*
 * Hosts the same FilterListComponent as a full-screen activity that returns its choice through
 * setResult. Input arrives as four serializable intent extras. Ready finishes with RESULT_OK and
 * an intent carrying the selected filters and sort under the SELECTED_* keys, while Close finishes
 * with RESULT_CANCELED and no extras. While in the foreground it listens for network changes. On
 * start it re-authenticates if the session is expired or has no key, and it sends the user to
 * LoginActivity when that fails.
 */
package pl.prinodex.cpgo.GUI.Components.FilterList;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.AutoLogin;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkStateListener;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;

public class FilterListActivity extends Activity implements NetworkStateListener, AuthManager.AuthCallback {

    public static int requestCode = 12;

    /**
     * The two SELECTED_* keys serve both directions: they carry the current selection in and the
     * new selection back out.
     */
    public static final String FILTER_LIST_KEY = "key_filter_list";
    public static final String SELECTED_FILTER_LIST_KEY = "key_selected_filter_list";
    public static final String SORT_LIST_KEY = "key_sort_list";
    public static final String SELECTED_SORT_LIST_KEY = "key_selected_sort_list";

    private FrameLayout container;
    private LinearLayout filterComponent;

    private List<Navigation.FilterList> filterList = null;
    private List<Filter> selectedFilters = null;
    private List<Collection> sortList;
    private Collection selectedSort;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before the content view is set, as window features must be.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_sort);

        if (getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        container = (FrameLayout) findViewById(R.id.sort_container);

        Intent i = getIntent();
        if (i != null) {
            // Any extra may be absent, which leaves its field null; the component then hides the
            // sort header when sortList is null and adds no filter groups when filterList is null.
            filterList = (List<Navigation.FilterList>) i.getSerializableExtra(FILTER_LIST_KEY);
            selectedFilters = (List<Filter>) i.getSerializableExtra(SELECTED_FILTER_LIST_KEY);
            sortList =  (List<Collection>) i.getSerializableExtra(SORT_LIST_KEY);
            selectedSort = (Collection) i.getSerializableExtra(SELECTED_SORT_LIST_KEY);
        }

        filterComponent = new FilterListComponent(this, filterList, selectedFilters, sortList, selectedSort);
        ((FilterListComponent) filterComponent).setSortComponentListener(componentListener);
        container.addView(filterComponent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so network callbacks reach the activity only
        // while it is in the foreground.
        NetworkUtils.unregisterListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkUtils.registerListener(this);
    }

    private void finishWithResult(int resultCode, Object response) {
        Intent i = new Intent();

        if (response != null) {
            // In this class response is either null or the array built in onReady: index 0 is the
            // component's ArrayList of checked filters, and index 1 is the chosen sort, which is
            // null when no sort list was given.
            Object[] res = (Object[]) response;
            i.putExtra(SELECTED_FILTER_LIST_KEY, (ArrayList) res[0]);
            i.putExtra(SELECTED_SORT_LIST_KEY, (Collection) res[1]);
        }

        // A cancel still sets an empty intent, so the caller gets a non-null data intent either
        // way.
        this.setResult(resultCode, i);
        this.finish();
    }

    private FilterListComponent.SortComponentListener componentListener = new FilterListComponent.SortComponentListener() {

        @Override
        public void onReady(List<Filter> filterList, Collection selectedCollection) {
            Object[] res = new Object[2];
            res[0] = filterList;
            res[1] = selectedCollection;

            finishWithResult(Activity.RESULT_OK, res);
        }

        @Override
        public void onClose() {
            finishWithResult(Activity.RESULT_CANCELED, null);
        }
    };

    @Override
    public void onNetworkStateChanged(boolean available) {
        AppUtils.showNoInternetState(this, available);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without an AuthManager instance no session check is possible, so the activity carries on
        // as it is.
        if (AuthManager.getInstance() == null) {
            return;
        }

        // Either an expired session or a missing key triggers auto-login; the outcome comes back
        // through onSuccess or onError on this activity.
        if (AuthManager.getInstance().isSessionExpired() || AuthManager.getInstance().getSessionKey() == null) {
            AutoLogin.autoLogin(this, this);
        }
    }

    @Override
    public void onSuccess() {
        try{
            ToastHelper.showLong(getString(R.string.login_success_toast), this);
        } catch (Exception ignore) {}
    }

    @Override
    public void onError(int code, Object response) {
        try{
            ToastHelper.showLong(getString(R.string.login_message_login_error), this);

            String message = "";

            // Example: a String response "timeout" yields "\ntimeout"; an RpcException with a
            // server code name replaces that with "\n" plus the name; any other type leaves the
            // suffix empty, so only the localized login error is logged.
            if (response != null && response instanceof String) {
                message = "\n" + response;
            }

            if (response != null && response instanceof RpcException) {
                RpcException e = (RpcException) response;
                if (e.getServerCodeName() != null) message = "\n" + ((RpcException) response).getServerCodeName();
            }

            message = getString(R.string.login_message_login_error) + message;
            // The new Exception only supplies a stack trace for the log entry and is not thrown.
            AppUtils.logErrorWithTag("LOGIN METHOD: " + "AUTOLOGIN" + "  ERROR: " + message + ", NETWORK STATUS " + Integer.toString(NetworkUtils.getConnectionType()), new Exception(), ApiResolver.ApiType.AUTHENTICATION_API.getDescription());

            // Posted to the UI thread because starting an activity must happen there; finishing
            // removes this screen, so Back from login does not return to the filters.
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                  startActivity(intent);
                                  finish();
                              }
                          }
            );
        } catch (Exception ignore) {}
    }
}
