/*
 * Shows the packet-type products from the payment service in a list or grid, in two steps: first
 * the product catalogue, then the user's purchases, which are matched back onto catalogue entries
 * by id to set expiration dates. One shared paymentListener handles both steps and decides what a
 * result means from the request number held in productTransaction, so each fetch must be preceded
 * by setting that number. Failures are retried up to three times and then shown as a dialog or a
 * tap-to-retry error layout. showPurchases instead puts the fragment into a my-packets mode built
 * from a supplied purchase list.
 */
package pl.prinodex.cpgo.GUI.Fragments.Sections;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.ProductCache;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.Components.BaseFragment;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.PacketGridAdapter;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.GetProductTransaction;
import pl.prinodex.cpgo.Media.Payments.Product;
import pl.prinodex.cpgo.Media.Payments.Purchase;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.PaymentService;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils.ErrorEmailListener;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class PacketsFragment extends BaseFragment {
    /**
     * Intent extra under which the clicked adapter position is passed to MediaCardActivity.
     */
    public static final String PACKET_KEY = "packet";

    private RecyclerView recyclerView;
    private View loadingWheel;
    private LinearLayout errorLayout;

    /**
     * Null until the first catalogue result or a showPurchases call; refreshContent treats null as
     * nothing to show yet.
     */
    private List<Product> products = null;
    private List<Purchase> purchases = null;
    /**
     * Set only by showPurchases; it changes the analytics category and media type of clicks and
     * lets refreshContent skip the cache expiry check.
     */
    private boolean myPackets = false;

    /**
     * Shared by both request types and not reset anywhere here, so the three-retry budget covers
     * the fragment's whole life.
     */
    private int retryCount = 0;

    /**
     * Recreated by each loadPackets call; only its current request number is used here.
     */
    private GetProductTransaction productTransaction = null;

    // Request 4 loads the product list, request 5 loads the user's purchases.
    private PaymentService.PaymentCallback paymentListener = new PaymentService.PaymentCallback() {
        @Override
        public void onResult(Object object, boolean secondPageLoaded) {
            // A result can arrive after the fragment is detached; returning early avoids touching
            // views or a missing activity.
            if (!isAdded()) {
                return;
            }

            if (productTransaction.getCurrentRequest() == 4) {
                List<Product> newProducts = (List<Product>) object;
                // Removes non-packet products in place; the i-- keeps the index on the element
                // that shifted into the freed slot, e.g. in [packet, other, other] removing index
                // 1 moves the second "other" to index 1, which is then checked.
                for (int i = 0; i < newProducts.size(); i++) {
                    if (!newProducts.get(i).getSubType().equals("packet")) {
                        newProducts.remove(i);
                        i--;
                    }
                }

                products = newProducts;

                // Purchases are fetched only when at least one packet remains; with none, this
                // branch makes no further call.
                if (products.size() > 0) {
                    ProductCache.getInstance().setProducts(products);
                    // The request number must change before fetchPurchases so the listener reads
                    // the next result as purchases.
                    productTransaction.setCurrentRequest(5);
                    PaymentService.getInstance().fetchPurchases(null, true, null, null, paymentListener);
                }
            } else if (productTransaction.getCurrentRequest() == 5) {
                // Rebuilt on every purchases result; elements that are not Purchase objects, have
                // no product, or are not packets are skipped.
                purchases = new ArrayList<Purchase>();
                if (object instanceof List) {
                    List list = (List) object;
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Object element = iterator.next();

                        if (element instanceof Purchase) {
                            Purchase purchase = (Purchase) element;
                            Product product = purchase.getProduct();
                            if (product != null && product.getSubType().equals("packet")) {
                                purchases.add(purchase);

                                // Finds the catalogue entry with the same id; the break means only
                                // the first match is updated.
                                Iterator productIterator = products.iterator();
                                while (productIterator.hasNext()) {
                                    Product productIterated = (Product) productIterator.next();
                                    String id1 = productIterated.getId();
                                    String id2 = product.getId();
                                    if (id1.equals(id2)) {
                                        Date expiryDate = purchase.getExpiryDate();

                                        if (expiryDate != null) {
                                            // Formatted as two-digit day and month and four-digit
                                            // year, separated by dots.
                                            productIterated.setExpirationDate(new SimpleDateFormat("dd.MM.yyyy").format(expiryDate));
                                            // markExpired is called when the expiry time is now or
                                            // later, and also when there is no expiry date; a past
                                            // expiry leaves only the date text set.
                                            if (expiryDate.getTime() >= System.currentTimeMillis()) {
                                                productIterated.markExpired();
                                            }
                                        } else {
                                            productIterated.markExpired();
                                        }

                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (getActivity() != null) {
                    // showPackets changes views, so it is handed to the main thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPackets();
                        }
                    });
                }
            }
        }

        @Override
        public void onError(RpcException error, int errorCode, boolean cancelByUser) {
            // Logged before the isAdded check so failures are recorded even after detach.
            AppLog.info(getTitle(), "Payments fail " + errorCode);

            if (!isAdded()) {
                return;
            }

            if (error != null) {
                // Retry up to three times before showing the error dialog
                if (retryCount < 3) {
                    retryCount++;
                    // Only the first retry shows a toast, so later retries stay silent.
                    if (retryCount == 1) {
                        AppUtils.showRetryToast(getActivity());
                    }

                    if (productTransaction.getCurrentRequest() == 4) {
                        // The catalogue retry goes through loadPackets on the main looper because
                        // it changes view visibility; it also creates a new transaction and resets
                        // the cache.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadPackets();
                            }
                        });
                    } else if (productTransaction.getCurrentRequest() == 5) {
                        // The purchases retry waits two seconds on the calling thread, then
                        // reissues the fetch with the request number still at 5.
                        AppUtils.sleepQuietly(2000L);
                        PaymentService.getInstance().fetchPurchases(null, true, null, null, paymentListener);
                    }
                } else {
                    // Reached on the fourth error that carries an exception.
                    AppUtils.showGenericErrorDialog(getActivity(), new ErrorEmailListener(error));
                }
            } else if (productTransaction.getCurrentRequest() == 5 && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPackets();
                    }
                });
            } else {
                // Any other failure without an exception shows the error layout; tapping it calls
                // refreshContent, which reloads unless products are loaded and still fresh.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingWheel.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        errorLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshContent();
                            }
                        });
                    }
                });
            }
        }
    };

    private PacketGridAdapter.OnPacketClickListener packetClickListener = new PacketGridAdapter.OnPacketClickListener() {
        @Override
        public void onPacketClick(int position, String packetName) {
            String prismCategory;
            // The category is the my-packets or packets analytics path, extended with "/name" when
            // a packet name is known.
            if (myPackets) {
                prismCategory = CpGoProcess.getAppContext().getString(R.string.gemius_prism_cat_my_packets);
            } else {
                prismCategory = CpGoProcess.getAppContext().getString(R.string.gemius_prism_cat_packets);
            }

            if (packetName != null && prismCategory != null) {
                prismCategory = prismCategory + "/" + packetName;
            }

            Intent intent = new Intent();
            intent.setClass(getActivity(), MediaCardActivity.class);
            intent.putExtra(PACKET_KEY, position);
            // Media type 4 is passed in my-packets mode and 3 for the catalogue.
            if (myPackets) {
                intent.putExtra("Media_type", 4);
            } else {
                intent.putExtra("Media_type", 3);
            }
            // prismCatPath is only added when a packet name exists.
            if (packetName != null) {
                intent.putExtra("prismCatPath", prismCategory);
            }
            startActivity(intent);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_container, container, false);
        // The content is inflated separately and added into the container root so
        // onConfigurationChanged can swap it out.
        View contentView = inflater.inflate(R.layout.fragment_packets, null);
        ((ViewGroup) rootView).addView(contentView);

        initViews(contentView);
        onShown();

        refreshContent();

        return rootView;
    }

    private void refreshContent() {
        // Existing products are reused when in my-packets mode, which does not depend on the
        // catalogue cache, or when the cache has not expired; otherwise the network load runs.
        if (products != null && (myPackets || !ProductCache.getInstance().isProductsExpired())) {
            showPackets();
        } else {
            loadPackets();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // In catalogue mode, a resume reloads when the cache is expired or flagged as loading, but
        // not while this fragment's wheel is showing; the loading flag is cleared first.
        if (!myPackets && (ProductCache.getInstance().isProductsExpired() || ProductCache.getInstance().isLoading())) {
            if (loadingWheel.getVisibility() != View.VISIBLE) {
                ProductCache.getInstance().setLoading(false);
                loadPackets();
            }
        }
    }

    @Override
    public int getPageType() {
        return 8;
    }

    @Override
    public String getTitle() {
        return CpGoProcess.getAppContext().getString(R.string.title_packets);
    }

    @Override
    public String getAnalyticsCategory() {
        String prismCategory = CpGoProcess.getAppContext().getString(R.string.gemius_prism_cat_packets);
        return prismCategory;
    }

    @Override
    public void initViews(View rootView) {
        loadingWheel = rootView.findViewById(R.id.packets_loading_wheel);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.packets_grid);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.packets_error_layout);

        // Starts linear; showPackets swaps in a two-column grid on phones.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reinflating picks up resources for the new configuration; the old views are removed, the
        // new ones bound, and refreshContent rerun.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.fragment_packets, null);
        ViewGroup rootView = (ViewGroup) getView();
        rootView.removeAllViews();
        rootView.addView(contentView);
        initViews(contentView);
        onShown();

        refreshContent();
    }

    @Override
    public void onShown() {
    }

    /**
     * Builds products from the given purchases: those with no expiry or an expiry now or later are
     * marked and kept, past ones are dropped. No views change here; the list appears on the next
     * refreshContent, which accepts non-null products in this mode.
     */
    public void showPurchases(List<Purchase> purchases) {
        myPackets = true;
        this.purchases = purchases;
        products = new ArrayList<Product>();

        if (this.purchases != null) {
            Iterator iterator = this.purchases.iterator();
            while (iterator.hasNext()) {
                Purchase purchase = (Purchase) iterator.next();
                Product product = purchase.getProduct();
                Date expiryDate = purchase.getExpiryDate();

                if (expiryDate != null) {
                    product.setExpirationDate(new SimpleDateFormat("dd.MM.yyyy").format(expiryDate));
                    if (expiryDate.getTime() >= System.currentTimeMillis()) {
                        product.markExpired();
                        products.add(product);
                    }
                } else {
                    product.markExpired();
                    products.add(product);
                }
            }
        }

        if (products.size() > 0) {
            // The cache is only updated when at least one packet was kept.
            ProductCache.getInstance().setPackets(products);
        }
    }

    private void loadPackets() {
        loadingWheel.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        // A new transaction set to request 4 before the fetch makes the listener read the first
        // result as the catalogue.
        productTransaction = new GetProductTransaction();
        productTransaction.setCurrentRequest(4);

        ProductCache.getInstance().reset();
        ProductCache.getInstance().fetchProducts("packet", paymentListener);
    }

    private void showPackets() {
        loadingWheel.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        // Phones get a two-column grid; tablets keep the linear manager from initViews, and the
        // adapter mode matches.
        if (!ScreenUtils.isTablet()) {
            final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
            recyclerView.setLayoutManager(layoutManager);
        }

        recyclerView.setHasFixedSize(true);

        PacketGridAdapter gridAdapter;
        if (ScreenUtils.isTablet()) {
            gridAdapter = new PacketGridAdapter(PacketGridAdapter.PacketLayoutMode.LINEAR, products);
        } else {
            gridAdapter = new PacketGridAdapter(PacketGridAdapter.PacketLayoutMode.GRID, products);
        }

        gridAdapter.setListener(packetClickListener);
        recyclerView.setAdapter(gridAdapter);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are never consumed here.
        return false;
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        return false;
    }
}
