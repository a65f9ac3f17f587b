/*
 * Shows a selectable list whose rows, title and outcome depend on the integer passed under
 * REQUEST_CODE_KEY. For one mode the list allows several rows to be checked at once. onCreate
 * fills the SelectionListView and checks the row for the current value. When a row is tapped, the
 * selection listener does one of three things: it returns a result at once, it changes a setting
 * directly, or, for the age-limit list, it first runs PIN validation and finishes later from
 * onActivityResult. finishWithResult stores the chosen value in AppSettings for codes 0, 4 and 5
 * and returns it in the result Intent. onStart starts auto-login when the session has expired or
 * has no key, and a failed login sends the user to LoginActivity.
 */
package pl.prinodex.cpgo.GUI.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.AppSettings;
import pl.prinodex.cpgo.GUI.Components.ListViews.SelectionListView;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.KidsMode;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.AutoLogin;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Session.Management.KidsFilters;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkStateListener;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;

public class ListSelectionActivity extends AppCompatActivity
        implements NetworkStateListener, AuthManager.AuthCallback {
	/**
	 * Logged when the age-limit list hands the listener an item whose label is null; the screen
	 * then cancels.
	 */
	private static final String ITEM_NULL_MESSAGE = "An item on the list is null.";
	/**
	 * Logged when PIN validation succeeds but no age-limit label was remembered for it.
	 */
	private static final String NULL_RESULT_MESSAGE = "Return result nullified mAgeLimitText";
	/**
	 * Extra key under which finishWithResult returns the chosen age-limit label for request code
	 * 0.
	 */
	public static final String AGE_LIMIT_KEY = "age limit";
	/**
	 * These labels are parsed with Integer.parseInt in finishWithResult, so they must stay plain
	 * integers; only the no-limit label is mapped to 0 instead.
	 */
	public static final String AGE_LIMIT_7 = "7";
	public static final String AGE_LIMIT_12 = "12";
	public static final String AGE_LIMIT_16 = "16";
	public static final String AGE_LIMIT_18 = "18";
	/**
	 * Intent extra read in onCreate to pick the list mode; a missing extra gives 0, the age-limit
	 * list.
	 */
	public static final String REQUEST_CODE_KEY = "Request code";

	/**
	 * onCreate, the selection listener, updateTitle and finishWithResult all branch on this value,
	 * so a new mode must be added in each of them.
	 */
	private int requestCode;
	private SelectionListView listView;
	/**
	 * Row that was checked when the age-limit list opened; tapping that same row returns it
	 * without asking for a PIN.
	 */
	private int selectedIndex = 0;
	/**
	 * Age-limit label held while PinValidationActivity runs and read back in onActivityResult.
	 */
	private String pendingAgeLimit = null;
	/**
	 * For request code 6, onCreate replaces this with the keyQualities extra, and the listener
	 * returns the entry that matches the tapped row.
	 */
	private ArrayList<String> qualities = new ArrayList<>();
	
	/**
	 * For code 8 the return value is true after the tapped group is added to the saved filters and
	 * false after it is removed.
	 */
	private SelectionListView.OnSelectionListener selectionListener = new SelectionListView.OnSelectionListener() {
		@Override
		public boolean onSelect( Pair<String, Double> item, int position ) {
			// A changed age limit goes through PIN validation first, and request 1 is matched in
			// onActivityResult. Tapping the already selected row skips this branch and falls to
			// the final else, which finishes at once.
			if( requestCode == 0 && position != selectedIndex ) {
				if( item.first != null ) {
					pendingAgeLimit = item.first;
					Intent intent = new Intent();
					intent.setClass( ListSelectionActivity.this, PinValidationActivity.class );
					startActivityForResult( intent, 1 );
				}
				else {
					AppLog.info( getClass().getName(), ITEM_NULL_MESSAGE );
					AppUtils.logError( ITEM_NULL_MESSAGE, new Exception() );
					finishWithResult( RESULT_CANCELED, null );
					return false;
				}
			}
			else if( requestCode == 6 ) {
				String tmp = null;
				// Matching ignores case. If several entries match, the last one wins; with no
				// match the returned extra is null.
				for( String value: qualities ) {
					if( value.equalsIgnoreCase( item.first ) ) {
						tmp = value;
					}
				}
				Intent intent = new Intent();
				intent.putExtra( "keyQuality", tmp );
				// -1 is the value of RESULT_OK.
				setResult( -1, intent );
				finish();
			}
			else if( requestCode == 7 ) {
				// The tapped position becomes the storage priority: 0 is internal memory and 1 the
				// SD card, in the order onCreate added the rows.
				CpGoProcess.getInstance().getDownloadManager().setPriority( position );
				setResult( -1 );
				finish();
			}
			else if( requestCode == 8 ){

				// Toggles the tapped age group in the saved kids filters. When nothing is stored
				// yet (null), the group is saved as the only filter.
				ArrayList<KidsMode.AgeGroup> filters = KidsFilters.loadFilters();

				if( filters != null ){
					if( KidsFilters.containsAgeGroup(item.first, filters) ){
						filters.remove( KidsFilters.findAgeGroup( item.first ) );
						KidsFilters.saveFilters(filters);
						return false;
					} else {
						filters.add(KidsFilters.findAgeGroup( item.first ));
						KidsFilters.saveFilters(filters);
						return true;
					}
				}else{
					KidsFilters.saveSingleFilter(item.first);
					return true;
				}
			}
			else {
				// Codes 4 and 5, and reselection in code 0, return the tapped label;
				// finishWithResult maps it to a stored setting.
				finishWithResult( RESULT_OK, item.first );
			}
			return true;
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// Window features must be requested before content is set, so this comes before
		// super.onCreate and setContentView.
		supportRequestWindowFeature( Window.FEATURE_NO_TITLE );
		super.onCreate( savedInstanceState );
		setContentView(R.layout.activity_list_selection);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

		if( getResources().getBoolean( R.bool.portrait_only ) ) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}

		/// Set up Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.cpgo_toolbar_list);
		setSupportActionBar( toolbar );
		
		listView = (SelectionListView) findViewById(R.id.list_view);
		listView.setListViewResource(R.layout.list_selection_element);
		listView.setShowBorderDividers( true );

		Intent intent = getIntent();
		requestCode = intent.getIntExtra(REQUEST_CODE_KEY, 0);
		List<String> items = new ArrayList<>();
		if( requestCode == 0 ) {
			items.add( getString( R.string.settings_parental_control_no_limit ) );
			items.add( AGE_LIMIT_7 );
			items.add( AGE_LIMIT_12 );
			items.add( AGE_LIMIT_16 );
			items.add( AGE_LIMIT_18 );
			listView.setItems( items, null );
			// The stored limit is looked up by its text; for example, 12 finds "12" at index 3. A
			// stored 0, or any value not in the list, gives -1 and falls back to row 0, the
			// no-limit entry.
			selectedIndex = items.indexOf( Integer.toString( AppSettings.getInstance().getParentalControl() ) );
			if( selectedIndex == -1 ) {
				selectedIndex = 0;
			}
			listView.setItemChecked( selectedIndex, true );
		}
		else if( requestCode == 4 ) {
			/// Quality
			items.add( getString( R.string.settings_application_quality_best) );
			items.add( getString( R.string.settings_application_quality_lowest) );
			items.add( getString( R.string.settings_application_quality_last) );
			listView.setItems( items, null );
			String quality = AppSettings.getInstance().getDefaultQuality();
			// Stored keys map to rows in order: quality_best to row 0, quality_worst to row 1, and
			// anything else to row 2, the last-used entry.
			if( quality.equals("quality_best") ) {
				listView.setItemChecked( 0, true );
			}
			else if( quality.equals("quality_worst") ) {
				listView.setItemChecked( 1, true );
			}
			else {
				listView.setItemChecked( 2, true );
			}
		}
		else if( requestCode == 5 ){
			/// Screen mode
			items.add( "18:9" );
			items.add( "16:9" );
			items.add( "4:3" );
			listView.setItems( items, null );
			// The stored aspect ratio is matched against the row text; an unknown value leaves no
			// row checked.
			String quality = AppSettings.getInstance().getPlayerAspect();
			if( quality.equals("18:9") ) {
				listView.setItemChecked( 0, true );
			}
			else if( quality.equals("16:9") ) {
				listView.setItemChecked( 1, true );
			}
			else if( quality.equals("4:3") ) {
				listView.setItemChecked( 2, true );
			}
		}
		else if( requestCode == 6 ){
			/// Quality
			qualities = getIntent().getStringArrayListExtra( "keyQualities" );
			String source = getIntent().getStringExtra( "keyQuality" );

			items.addAll( qualities );
			listView.setItemChecked( items.indexOf( source ), true );
			listView.setItems( items, null );
		}
		else if( requestCode == 7){
			List<?> storages = CpGoProcess.getInstance().getDownloadManager().getStorageRoots();

			int internalPath = CpGoProcess.getInstance().getDownloadManager().getPriority();

			// Adds one row per storage root, up to two: the first is labelled internal memory and
			// the second SD card. Further roots get no row.
			if(storages.size() > 0) items.add( getString( R.string.storage_internal_memory ) );
			if(storages.size() > 1) items.add( getString( R.string.storage_sdcard) );

			// The saved priority index is checked as the current storage row.
			listView.setItemChecked(	internalPath, true );

			listView.setItems( items, null );

		}
		else if( requestCode == 8){
			List<Object> mdFilters = new ArrayList<>();
			// Each configured age group becomes a row, in the order given by ConfigurationCache. A
			// row is checked when KidsFilters already holds a filter under that group's name.
			for( KidsMode.AgeGroup ageGroup : ConfigurationCache.getInstance().getAgeGroups() ) {

				items.add( ageGroup.name );
				mdFilters.add( ageGroup.filters.get( 0 ) );
			}
			listView.enableMultiSelect();
			listView.setItems( items, null );
			for( int i = 0; i < mdFilters.size(); i++ ){
				listView.setItemChecked(i, KidsFilters.hasFilter( items.get( i )  ));
			}

		}
		listView.setOnSelectionListener(selectionListener);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

        // The network listener is registered only while the activity is resumed, and it is paired
        // with onResume.
        NetworkUtils.unregisterListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

        NetworkUtils.registerListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// No menu items are added; this only sets the title and back indicator and returns true so
		// the action bar menu is kept.
		updateTitle();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch( item.getItemId() ) {
			case android.R.id.home: {
				// The back arrow cancels, so no setting is changed.
				finishWithResult( RESULT_CANCELED, null );
				break;
			}
		}
		return super.onOptionsItemSelected( item );
	}
	
	/**
	 * Chooses the title by request code; a code with no branch here keeps the toolbar's default
	 * title.
	 */
	private void updateTitle() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		if( requestCode == 0 ) {
			actionBar.setTitle( getString( R.string.settings_parental_control_age_limit_upper ) );
		}
		else if( requestCode == 4 ){
			actionBar.setTitle( getString( R.string.settings_application_quality ).toUpperCase());
		}
		else if( requestCode == 5 ){
			actionBar.setTitle( getString( R.string.settings_application_screen_mode).toUpperCase() );
		}
		else if( requestCode == 6 ) {
			actionBar.setTitle( getString( R.string.player_quality ).toUpperCase() );
		}
		else if( requestCode == 7 ) {
			actionBar.setTitle(getString(R.string.download_storage));
		}
		else if( requestCode == 8 ) {
			actionBar.setTitle(getString(R.string.kid_mode_kid_group));
		}
		// Display back chevron
		Drawable backDrawable = getResources().getDrawable( R.drawable.player_back_selector );
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setHomeAsUpIndicator( backDrawable );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

        // 1: PIN validation started from the age limit selection
        if( requestCode == 1 )
        {
            // Only RESULT_OK with a remembered label applies the new age limit; any other result
            // cancels without changing it.
            if( resultCode == RESULT_OK )
            {
                if(pendingAgeLimit != null){
                    finishWithResult( RESULT_OK, this.pendingAgeLimit );
                }
                else {
                    AppLog.info( getClass().getName(), NULL_RESULT_MESSAGE );
                    AppUtils.logError(NULL_RESULT_MESSAGE, new Exception());
                    finishWithResult( RESULT_CANCELED, null);
                }
            }
            else
                finishWithResult( RESULT_CANCELED, null);
        }
	}

	/**
	 * Saves the choice for codes 0, 4 and 5 only when resultCode is RESULT_OK, then always
	 * finishes with an Intent, which may carry no extras. For those codes, answer must be
	 * non-null.
	 */
	private void finishWithResult(int resultCode, String answer) {
		Intent intent = new Intent();
		if(resultCode == RESULT_OK)
		{
			if( requestCode == 0 )
			{
				intent.putExtra(AGE_LIMIT_KEY, answer);

				int ageLimitInValidFormat;
				// For example, "16" is parsed to 16, while the no-limit label stores 0.
				if (! answer.equals( getString( R.string.settings_parental_control_no_limit ) ) )
					ageLimitInValidFormat= Integer.parseInt( answer );
				else
					ageLimitInValidFormat = 0;

				AppSettings.getInstance().setParentalControl( ageLimitInValidFormat );
			}
			else if( requestCode == 4 )
			{
				intent.putExtra( "settings_quality_default", answer );
				// Translated labels map back to stored keys: best to quality_best, lowest to
				// quality_worst, and anything else to quality_last.
				if( answer.equals(getString(R.string.settings_application_quality_best)) )
					AppSettings.getInstance().setDefaultQuality("quality_best");
				else if( answer.equals(getString(R.string.settings_application_quality_lowest)) )
					AppSettings.getInstance().setDefaultQuality("quality_worst");
				else
					AppSettings.getInstance().setDefaultQuality("quality_last") ;
			}
			else if( requestCode == 5 )
			{
				AppSettings.getInstance().setPlayerAspect( answer );
				intent.putExtra( "player_aspect", answer );
			}
		}
		setResult( resultCode, intent );
		finish();
	}

	@Override
	public void onNetworkStateChanged( boolean activeNetwork ) {
		// AppUtils shows or hides the no-internet state on this screen.
		AppUtils.showNoInternetState( this, activeNetwork );
	}

	@Override
	public void onStart () {
		super.onStart();

		// The session check is skipped when no AuthManager instance exists.
		if (AuthManager.getInstance() == null) {
			return;
		}

		// The outcome of auto-login arrives later in onSuccess or onError.
		if (AuthManager.getInstance().isSessionExpired() || AuthManager.getInstance().getSessionKey() == null) {
			AutoLogin.autoLogin(this, this);
		}
	}

	@Override
	public void onSuccess() {
		// Toast failures are ignored, so a login result cannot crash this screen.
		try {
			ToastHelper.showLong(getString(R.string.login_success_toast), this);
		} catch (Exception e) {}
	}

	@Override
	public void onError(int loginMethod, Object msg) {

		try {
			ToastHelper.showLong(getString(R.string.login_message_login_error), this);

			String detailedErrorMessage = "";

			// A String message, or the server code name of an RpcException, is appended on a new
			// line; other message types add nothing.
			if (msg != null && msg instanceof String)
				detailedErrorMessage = "\n" + msg;
			else if (msg != null && msg instanceof RpcException && ((RpcException) msg).getServerCodeName() != null)
				detailedErrorMessage = "\n" + ((RpcException) msg).getServerCodeName();

			String errorMessage = getString(R.string.login_message_login_error) + detailedErrorMessage;

			AppUtils.logErrorWithTag("LOGIN METHOD: AUTOLOGIN " + " ERROR: " + errorMessage
					+ ", NETWORK STATUS " + Integer.toString(NetworkUtils.getConnectionType()),
					new Exception(),
					ApiResolver.ApiType.AUTHENTICATION_API.getDescription());

			// Opening LoginActivity and finishing are posted to the UI thread, so this works
			// whatever thread delivers the error.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent(getApplicationContext(), LoginActivity.class);
					startActivity(i);
					finish();
				}
			});
		} catch (Exception e) {}
	}
}
