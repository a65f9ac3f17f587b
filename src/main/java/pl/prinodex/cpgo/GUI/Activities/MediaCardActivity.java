/*
 * Shows one media card screen. onCreate reads the media type and related extras from the launching
 * intent, copies them into an argument Bundle and hosts one matching fragment under a fixed tag.
 * That tag lets network changes and results for request 9 be passed on to the hosted fragment.
 * Stats settings from the selection extras are applied on create and again on every resume, and a
 * network listener is held only between onResume and onPause. redirectToLoginIfNeeded fetches
 * products and opens a new card for the VIP packet, and the destroyed flag stops its callbacks
 * from acting after onDestroy.
 */
package pl.prinodex.cpgo.GUI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import pl.prinodex.cpgo.Common.ProductCache;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.GUI.Fragments.categorycard.DefaultCategoryCardFragment;
import pl.prinodex.cpgo.GUI.Fragments.categorycard.KidMediaCardFragment;
import pl.prinodex.cpgo.GUI.Fragments.Misc.LiveMaterialCardFragment;
import pl.prinodex.cpgo.GUI.Fragments.Misc.MaterialCardFragment;
import pl.prinodex.cpgo.GUI.Fragments.Misc.PacketCardFragment;
import pl.prinodex.cpgo.GUI.Fragments.Misc.ProgramCardFragment;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.Payments.PaymentListener;
import pl.prinodex.cpgo.Media.Payments.Product;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.PaymentService;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkStateListener;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.report.StatsManager;

public class MediaCardActivity extends SessionActivity implements PaymentListener, NetworkStateListener {

    private static final String TAG = "MediaCardActivity";
    private static final String FRAGMENT_TAG = "mediaCard";
    private static final boolean DEBUG = false;
    /**
     * Set in onCreate and cleared in finish. The payment toasts use it as their Context.
     */
    private static MediaCardActivity instance = null;

    /**
     * Intent extra holding one of the MEDIA_TYPE values below. onCreate treats a missing extra as
     * MEDIA_TYPE_MOVIE, while onBackPressed reads it as -1.
     */
    public static final String MEDIA_TYPE_KEY = "Media_type";
    public static final int MEDIA_TYPE_MOVIE = 0;
    public static final int MEDIA_TYPE_SERIES = 1;
    public static final int MEDIA_TYPE_CHANNEL = 2;
    /**
     * PACKET, PROGRAM, PLAYLIST and any value not matched earlier all reach the last branch in
     * onCreate and open PacketCardFragment.
     */
    public static final int MEDIA_TYPE_PACKET = 3;
    public static final int MEDIA_TYPE_PROGRAM = 4;
    public static final int MEDIA_TYPE_PLAYLIST = 5;
    public static final int MEDIA_TYPE_KID_CATEGORY = 6;
    public static final int MEDIA_TYPE_CATEGORY = 7;

    /**
     * Set in onDestroy and checked first by both product callbacks, so they do nothing once the
     * activity is gone.
     */
    private boolean destroyed = false;
    /**
     * Read from keySelectionSource and keyAlgoId. A value of -1 means the extra was absent, and
     * the stats settings are then left untouched.
     */
    private int selectionSource = -1;
    private int algoId = -1;

    //region [Singleton access]
    public static MediaCardActivity getInstance() {
        return instance;
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, as window features must be set
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        String prismCatPath = null;
        String prismMediaTitle = null;

        // The category path and media title go to every fragment type through the same Bundle, and
        // they stay null when the extras are absent.
        if(getIntent() != null) {
            prismCatPath =  getIntent().getStringExtra("prismCatPath");
            prismMediaTitle = getIntent().getStringExtra("prismMediaTitle");
        }

        instance = this;

        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // Remove notification bar
        setContentView(R.layout.activity_material_card);

        Intent intent = getIntent();
        int mediaType = intent.getIntExtra(MEDIA_TYPE_KEY, MEDIA_TYPE_MOVIE);

        //pass prism category path to the fragment as a bundle
        Bundle args = new Bundle();
        args.putString("prismCatPath", prismCatPath);
        args.putString("prismMediaTitle", prismMediaTitle);

        selectionSource = getIntent().getIntExtra("keySelectionSource",-1);
        algoId = getIntent().getIntExtra("keyAlgoId", -1);

        // The two values reach StatsManager only when a selection source was given. onResume
        // repeats this, so they are set again each time this card comes back to the front.
        if(selectionSource != -1){
            StatsManager.getInstance().setMaxRetries(selectionSource);
            StatsManager.getInstance().setLimit(algoId);
        }

        Fragment fragment;

        if( mediaType == MEDIA_TYPE_MOVIE) {
            String mediaId = getIntent().getStringExtra("keyMediaId");
            boolean isMovie = getIntent().getBooleanExtra("keyIsMovie", false);
            // A missing media id is passed as the string null_id rather than null, so the movie,
            // series and channel cards always receive a non-null keyMediaId.
            args.putString("keyMediaId", mediaId == null ? "null_id" : mediaId);
            args.putBoolean("keyIsMovie", isMovie);
            fragment = new MaterialCardFragment();
        } else if(mediaType == MEDIA_TYPE_SERIES) {
            String mediaId = getIntent().getStringExtra("keyMediaId");
            args.putString("keyMediaId", mediaId == null ? "null_id" : mediaId);
            fragment = new LiveMaterialCardFragment();
        }else if(mediaType == MEDIA_TYPE_CHANNEL) {
            ChannelItem channelItem = getIntent().getParcelableExtra("keyChannelItem");
            String mediaId = getIntent().getStringExtra("keyMediaId");
            args.putString("keyMediaId", mediaId == null ? "null_id" : mediaId);
            args.putParcelable("keyChannelItem",channelItem);
            fragment = new ProgramCardFragment();
        }  else if (mediaType == MEDIA_TYPE_KID_CATEGORY) {
            int categoryId = getIntent().getIntExtra("keyCategoryId", -1);
            args.putInt("keyCategoryId", categoryId);
            if (getIntent().getBooleanExtra("kidMode", false)) {
                fragment = new KidMediaCardFragment();
            } else {
                fragment = new DefaultCategoryCardFragment();
            }
        } else if (mediaType == MEDIA_TYPE_CATEGORY) {
            int categoryId = getIntent().getIntExtra("keyCategoryId", -1);
            args.putInt("keyCategoryId", categoryId);
            fragment = new DefaultCategoryCardFragment();
        } else {
            // The packet index defaults to -1. The packet type and subtype are added only together
            // with a packet id, so without an id neither is passed on. The media type that led
            // here is also stored under Media_type.
            int index = getIntent().getIntExtra("packet", -1);
            String packetId = getIntent().getStringExtra("keyPacketId");
            String packetType = getIntent().getStringExtra("keyPacketType");
            String packetSubtype = getIntent().getStringExtra("keyPacketSubtype");

            args.putInt("packet", index);
            if (packetId != null) {
                args.putString("keyPacketId", packetId);
                args.putString("keyPacketType", packetType);
                args.putString("keyPacketSubtype", packetSubtype);
            }
            args.putInt("Media_type", mediaType);
            fragment = new PacketCardFragment();
        }

        fragment.setArguments(args);

        // Replaces the container's content under FRAGMENT_TAG, which the network and result
        // handlers later look up. The commit goes ahead even if state has already been saved, and
        // the transaction is added to the back stack with no name.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.material_card_activity_container, fragment, FRAGMENT_TAG)
                .addToBackStack((String) null) // Add the transaction to back stack with no name.
                .commitAllowingStateLoss();

        destroyed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    //region [Activity lifecycle] when app is paused, remove network listener
    @Override
    protected void onPause() {
        super.onPause();
        NetworkUtils.unregisterListener();
    }
    //endregion

    //region [Activity lifecycle] when app is resumed, register new network listener
    @Override
    protected void onResume() {
        super.onResume();
        NetworkUtils.registerListener(this);

        if(selectionSource != -1){
            StatsManager.getInstance().setMaxRetries(selectionSource);
            StatsManager.getInstance().setLimit(algoId);
        }

    }
    //endregion

    @Override
    public void onBackPressed() {

        // Every defined media type finishes the activity on back. Any other value, including a
        // missing extra read as -1, makes back do nothing, so the back stack entry added in
        // onCreate is not popped either.
        int mediaType = getIntent().getIntExtra(MEDIA_TYPE_KEY, -1);

        switch (mediaType){
            case MEDIA_TYPE_MOVIE:
            case MEDIA_TYPE_SERIES:
            case MEDIA_TYPE_CHANNEL:
            case MEDIA_TYPE_PACKET:
            case MEDIA_TYPE_PROGRAM:
            case MEDIA_TYPE_PLAYLIST:
            case MEDIA_TYPE_KID_CATEGORY:
            case MEDIA_TYPE_CATEGORY:
            {
                finish();
                break;
            }
            default:
            {
                break;
            }
        }
    }

    @Override
    public void onNetworkStateChanged(boolean hasNetworkAccess) {
        // The card fragment gets the change when it implements NetworkStateListener. Only
        // otherwise, and only outside offline mode, does the activity show the no-internet state
        // itself.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        if (fragment != null && fragment instanceof NetworkStateListener) {
            ((NetworkStateListener)fragment).onNetworkStateChanged(hasNetworkAccess);
        } else if (!CpGoProcess.getInstance().isOfflineMode()) {
            AppUtils.showNoInternetState(this, hasNetworkAccess);
        }
    }

    /**
     * Fetches all products, keeps those with subtype packet and stores them in ProductCache. If
     * one has the id VIP in any letter case, it opens a new MediaCardActivity for that packet. For
     * example, a list [movie, packet A, packet VIP] is cut to [A, VIP], and the new card gets
     * packet index 1. Errors and any result arriving after onDestroy are ignored.
     */
    public void redirectToLoginIfNeeded() {
        // Fetch all products
        ProductCache.getInstance().fetchProducts((String) null, new PaymentService.PaymentCallback() {
            @Override
            public void onResult(Object products, boolean fromCache) {
                if (destroyed) {
                    return;
                }
                List<Product> productsList = (List<Product>) products;

                // Filter out all the non packet products
                for (int i = 0; i < productsList.size(); i++) {
                    if (!productsList.get(i).getSubType().equals("packet")) {
                        productsList.remove(i);
                        i--;
                    }
                }

                if (productsList == null || productsList.size() <= 0) {
                    return;
                }

                ProductCache.getInstance().setProducts(productsList);

                // open VIP packet
                for (int i = 0; i < productsList.size(); i++) {
                    if (productsList.get(i).getId().equalsIgnoreCase("VIP")) {
                        Intent intent = new Intent();
                        intent.setClass(MediaCardActivity.this, MediaCardActivity.class);
                        intent.putExtra(MediaCardActivity.MEDIA_TYPE_KEY, MEDIA_TYPE_PACKET);
                        // The index is a position in the filtered list just stored in
                        // ProductCache, not in the list as fetched.
                        intent.putExtra("packet", i);
                        startActivity(intent);
                        break;
                    }
                }
            }

            @Override
            public void onError(RpcException e, int errorId, boolean fromCache) {
                if (destroyed) {
                    return;
                }

            }
        });
    }

    @Override
    public void onPayment(String productId, MDProduct product) {
        // Shows only the success toast; onPaymentWithData below shows the failure toast, and
        // neither does anything more.
        ToastHelper.showShort(getString(R.string.payment_success), instance);
    }

    @Override
    public void onPaymentWithData(String productId, MDProduct product, String extraData) {
        ToastHelper.showShort(getString(R.string.payment_failure), instance);
    }

    @Override
    public void finish() {
        // Clears the static instance before finishing, so getInstance returns null once this card
        // starts to close.
        instance = null;
        super.finish();
    }

    /**
     * Uses the portrait background variant only on a tablet that is not in landscape. Any
     * exception is printed, and the background is left as it was.
     */
    public void updateBackground() {
        try {
            int backgroundRes = R.drawable.dzieci_bg;
            if (ScreenUtils.isTablet() &&
                    !ScreenUtils.isLandscape()) {
                backgroundRes = R.drawable.dzieci_bg_v;
            }
            findViewById(R.id.activity_media_card_layout).setBackgroundResource(backgroundRes);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for request 9 that carries a keyMediaId updates the hosted card, but only when
        // that card is a MaterialCardFragment. Other requests go only to super.
        if (requestCode == 9) {
            if (data != null) {
                final String mediaId = data.getStringExtra("keyMediaId");
                if (mediaId != null) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                    if (fragment != null && fragment instanceof MaterialCardFragment) {
                        ((MaterialCardFragment)fragment).setMediaId(mediaId);
                    }
                }
            }
        }
    }

}
