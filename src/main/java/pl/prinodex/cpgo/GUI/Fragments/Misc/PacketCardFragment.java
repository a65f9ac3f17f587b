/*
 * Shows a card for one packet product: it loads the product through a chain of asynchronous
 * requests, then fills in the thumbnail, title, description, price badge and access options, and
 * loads a tabbed media grid below them. transactionCallback drives the chain by reading the step
 * number stored on the current GetProductTransaction (3, then 4, then 2, then 5) to know what a
 * reply means and which request to send next. Failed steps are retried after two seconds, and
 * repeated failures end in an error dialog or error panel. View updates made from callbacks are
 * posted to the main thread. loadProduct starts a fresh transaction on creation, on retry and
 * after a successful payment, and on configuration changes the views are re-bound into the same
 * outer container so the loaded state and tabs carry over.
 */
package pl.prinodex.cpgo.GUI.Fragments.Misc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pl.prinodex.cpgo.Common.ProductCache;
import pl.prinodex.cpgo.GUI.Activities.CommonActivity;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.OtgActivity;
import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.GUI.Components.AccessOptionComponent;
import pl.prinodex.cpgo.GUI.Components.IconBox;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.CollectionsLoader;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridFragment;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.SectionsCallback;
import pl.prinodex.cpgo.GUI.Components.StateIndicator;
import pl.prinodex.cpgo.GUI.Components.SuperScrollView;
import pl.prinodex.cpgo.GUI.Components.SlidingTabs.SlidingTabsController;
import pl.prinodex.cpgo.GUI.Components.FilterBar.FilterBarComponent;
import pl.prinodex.cpgo.GUI.CustomViews.AspectRatioImageView;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.GetProductTransaction;
import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.Payments.Product;
import pl.prinodex.cpgo.Media.Payments.Purchase;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.PaymentService;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

/**
 * Holds the loaded product, the current transaction and the tab state in fields shared by all the
 * listeners and callbacks. The views are looked up again by bindViews whenever the card is
 * re-inflated, so listeners read the view fields at call time and always reach the newest views.
 */
public class PacketCardFragment extends Fragment {

    private final String logTag = getClass().getSimpleName();
    /**
     * Title of the selected tab, appended to catalogPath in analytics events; it stays null until
     * pageChangeListener has read a tab title.
     */
    private String tabPath;
    private AspectRatioImageView thumbnailView;
    private TextView descriptionView;
    private TextView titleView;
    private TableRow otgRow;
    private StateIndicator otgIndicator;
    private IconBox priceBox;
    private ImageButton backButton;
    private String catalogPath; // Category path used for analytics.
    private LoadingWheel loadingWheel;
    private LinearLayout mainLayout;
    private SuperScrollView scrollView;
    private LinearLayout errorView;
    private LinearLayout accessOptionsContainer;
    private boolean isReady = false;
    private Product product;
    /**
     * Expiry of the first returned purchase, formatted as dd.MM.yyyy and shown as the access end
     * date; it stays null while no expiry is known.
     */
    private String validToDate = null;
    /**
     * State of the current load: the step number that tells transactionCallback what a reply
     * means, plus the shared error count and access flags. loadProduct replaces it on each load,
     * and status polling compares against it to stop once it has been replaced.
     */
    private GetProductTransaction transaction;
    /**
     * Filter bar used as the tab header; bindViews creates it only once, so it is kept when the
     * views are re-bound.
     */
    private FilterBarComponent accessHelper;
    private FrameLayout contentContainer;
    private SlidingTabsController slidingTabs;
    private MediaGridFragment currentTab;
    /**
     * One MediaGridFragment per tab, in tab order, so a page index from the pager maps straight to
     * its fragment.
     */
    private List<MediaGridFragment> tabFragments;
    private SectionsCallback gridListener;
    /**
     * Section loader from the last grid load, kept so a later load can cancel it.
     */
    private CollectionsLoader mediaGridTask;
    /**
     * Tab navigation interface.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        // Runs on each tab switch: the filter bar follows the new index, scrolling is switched
        // off, the new tab takes over the shared scroll view, and the tab title becomes tabPath.
        // Example: catalogPath "Movies" and tab title "Drama" send the event path "Movies/Drama".
        @Override
        public void onPageSelected(int index) {
            // Collapse expanded layout if any.
            if (accessHelper != null) {
                accessHelper.onTabSelected(index);
                accessHelper.scheduleHide(false);
            }

            // Disable scrolling.
            scrollView.setScrollAllowed(false);

            // Set current tab reference.
            currentTab = tabFragments.get(index);
            // Attach to the scroll listener.
            currentTab.setScrollView(scrollView);

            // tabPath is only replaced when a tab is selected; otherwise the previous title is
            // kept for the event.
            if (slidingTabs != null && slidingTabs.getSelectedTab() != null)
                tabPath = SlidingTabsController.getTabTitle(slidingTabs, slidingTabs.getCurrentIndex());

            if (catalogPath != null && tabPath != null) {
                CpGoProcess.getInstance().trackEvent("Interfejs/Przeglądanie", catalogPath + "/" + tabPath);
                CpGoProcess.getInstance().sendPageView();
            }
        }
    };
    /**
     * Toggles between the shortened and the full description.
     */
    private View.OnClickListener descriptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Equal lengths are taken to mean the full text is showing, so a click shortens it;
            // otherwise the full text is shown. Example: a 350-character description starts
            // shortened, one click shows all 350 characters, and the next click shortens it again.
            if (descriptionView.getText().length() == product.getDescription().length()) {
                showDescription(true);
            } else {
                showDescription(false);
            }
        }
    };
    /**
     * Handles the steps of loading the product and its access state.
     */
    private PaymentService.PaymentCallback transactionCallback = new PaymentService.PaymentCallback() {
        // Advances the load chain. Each branch sets the next step number before sending its
        // request, so the reply lands in the matching branch: 3 takes the packet row and fetches
        // the full product (4), 4 stores that product and checks its access status (2), 2 fetches
        // the purchases (5), and 5 settles access and shows the card.
        @Override
        public void onResult(Object result, boolean isCache) {

            // Replies can arrive after the fragment has been detached; they are dropped so no view
            // or activity is touched then.
            if (!isAdded()) return;

            // Step 3 reply: the row returned by the packet or product list lookup started in
            // loadProduct.
            if (transaction.getCurrentRequest() == 3) {
                product = (Product) result;

                // Set before the request so its reply is read as a step 4 result.
                transaction.setCurrentRequest(4);

                MDProduct prod = new MDProduct();
                prod.setId(product.getId());
                prod.setType(product.getType());
                prod.setSubType(product.getSubType());
                ProductCache.getInstance().getProduct(prod, transactionCallback);

            } else if (transaction.getCurrentRequest() == 4) {
                // The full product replaces the row from step 3 and is used by every later step
                // and by the card.
                product = (Product) result;

                transaction.setCurrentRequest(2);

                MDProduct prod = new MDProduct();
                prod.setId(product.getId());
                prod.setType(product.getType());
                prod.setSubType(product.getSubType());

                // A successful status reply returns to the step 2 branch of onResult; onError with
                // a null error at step 2 is handled as a no-access status.
                PaymentService.getInstance().checkProductStatus(prod, transactionCallback);
            } else if (transaction.getCurrentRequest() == 2) {
                // After a successful status check the purchases are fetched (step 5) to read the
                // expiry date.
                transaction.setCurrentRequest(5);
                PaymentService.getInstance().fetchPurchases(new MDProduct(product.getId(), product.getType(), product.getSubType()), true, null, null, transactionCallback);
            } else if (transaction.getCurrentRequest() == 5) {
                // Only the first purchase is read. A missing expiry date counts as unlimited
                // access; otherwise access holds while the expiry is not in the past. Example: an
                // expiry later today, checked now, gives access and sets validToDate to today's
                // date. A null list leaves hasAccess unchanged.
                List<Purchase> list = (List<Purchase>) result;
                if (list != null) {
                    Date expiryDate = list.get(0).getExpiryDate();
                    if (expiryDate != null) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                        validToDate = dateFormat.format(expiryDate);
                        if (list.get(0).getExpiryDate().getTime() >= System.currentTimeMillis()) {
                            transaction.hasAccess = true;
                        } else
                            transaction.hasAccess = false;
                    } else
                        transaction.hasAccess = true;

                }

                // While the buy option is active after a started payment, only the access section
                // is rebuilt instead of redrawing the whole card.
                if (!transaction.showBuyAccess) {
                    scheduleShowContent();
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buildAccessOptions();
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onError(final RpcException error, int state, boolean isCache) {

            if (!isAdded()) return;

            if (transaction.getCurrentRequest() == 3) {
                // Error state 201 shows the error panel at once, with no retry.
                if (state == 201) {
                    // Show the error panel.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loadingWheel.setVisibility(View.GONE);
                            errorView.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    transaction.errorCount++;
                    if (transaction.errorCount < 3) {
                        if (transaction.errorCount == 1) {
                            AppUtils.showRetryToast(getActivity());
                        }

                        // The retry thread sleeps so the request repeats 2 seconds later without
                        // blocking the caller; the callback is unchanged, so its reply re-enters
                        // the step 3 branch.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Sleep for a while
                                AppUtils.sleepQuietly(2000L);

                                // The retry repeats the packet or media load using the stored
                                // packetId. Any mediaType other than 3 and 4 reloads media here, even
                                // though loadProduct calls loadAll for types other than 3 and 4.
                                if ((transaction.mediaType == 3) || (transaction.mediaType == 4)) {
                                    ProductCache.getInstance().getPacketAt(transaction.packetId, transactionCallback);
                                } else {
                                    ProductCache.getInstance().getProductAt(transaction.packetId, transactionCallback);
                                }
                            }
                        }).start();

                    } else {
                        // Show error dialog.
                        AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(error));

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadingWheel.setVisibility(View.GONE);
                                errorView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }

            } else if (transaction.getCurrentRequest() == 4) {
                // A step 4 failure without an RpcException goes straight to the error panel, with
                // no retry.
                if (error != null) {
                    transaction.errorCount++;
                    if (transaction.errorCount < 3) {
                        if (transaction.errorCount == 1) {
                            AppUtils.showRetryToast(getActivity());
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Sleep for a while.
                                AppUtils.sleepQuietly(2000L);
                                // product is still null when the first load started from
                                // keyPacketId; that request is then repeated from the same
                                // arguments and defaults.
                                try {
                                    MDProduct prod = product != null ? new MDProduct(product.getId(), product.getType(), product.getSubType())
                                            : new MDProduct(getArguments().getString("keyPacketId"), getArguments().getString("keyPacketType", "multiple"), getArguments().getString("keyPacketSubtype", "packet"));
                                    ProductCache.getInstance().getProduct(prod, transactionCallback);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        // Show error dialog.
                        AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(error));

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadingWheel.setVisibility(View.GONE);
                                errorView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loadingWheel.setVisibility(View.GONE);
                            errorView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else if (transaction.getCurrentRequest() == 2) {
                // A non-null error is a failed status request and is retried; a null error is a
                // real status answer and is handled in the else branch.
                if (error != null) {
                    transaction.errorCount++;
                    if (transaction.errorCount < 3) {
                        if (transaction.errorCount == 1) {
                            AppUtils.showRetryToast(getActivity());
                        }

                        // The product is copied before the thread starts, so the retry re-sends
                        // the same status check.
                        final MDProduct prod = new MDProduct();
                        prod.setId(product.getId());
                        prod.setType(product.getType());
                        prod.setSubType(product.getSubType());

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Sleep for a while.
                                AppUtils.sleepQuietly(2000L);
                                PaymentService.getInstance().checkProductStatus(prod, transactionCallback);
                            }
                        }).start();
                    } else {
                        // Show error dialog.
                        AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(error));
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadingWheel.setVisibility(View.GONE);
                                errorView.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                } else {
                    // hasAccess is cleared, and state 1 switches on the buy option. tmp records
                    // whether the buy option was off before this reply, so the card is drawn when
                    // the option first turns on but not on every polled reply. Example: first
                    // reply with state 1 gives tmp true, so the card is shown and polling starts;
                    // later replies with state 1 give tmp false, and only polling continues.
                    transaction.hasAccess = false;
                    boolean tmp = !transaction.showBuyAccess;
                    //Platnosc rozpoczeta
                    if (state == 1) {
                        transaction.showBuyAccess = true;
                    }
                    if (tmp) scheduleShowContent();
                    // Polling keeps the state at 2, so each reply comes back through this branch
                    // until the status succeeds. A reply is dropped once loadProduct has replaced
                    // the transaction it polls for, which ends that polling.
                    if (transaction.showBuyAccess) {
                        final GetProductTransaction polled = transaction;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Sleep for a while.
                                AppUtils.sleepQuietly(2000L);
                                PaymentService.getInstance().checkProductStatus(new MDProduct(product.getId(), product.getType(), product.getSubType()), new PaymentService.PaymentCallback() {
                                    @Override
                                    public void onResult(Object result, boolean isCached) {
                                        if (polled == transaction) transactionCallback.onResult(result, isCached);
                                    }

                                    @Override
                                    public void onError(RpcException error, int errorCode, boolean isCached) {
                                        if (polled == transaction) transactionCallback.onError(error, errorCode, isCached);
                                    }
                                });
                            }
                        }).start();
                    }
                }
            } else if (transaction.getCurrentRequest() == 5) {
                // Here the count is raised even for a null error, which then finishes the load
                // like a successful step 5 without changing hasAccess.
                transaction.errorCount++;
                if (error != null) {
                    if (transaction.errorCount < 3) {
                        if (transaction.errorCount == 1) {
                            AppUtils.showRetryToast(getActivity());
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Sleep for a while.
                                AppUtils.sleepQuietly(2000L);

                                // Retries the purchases request; its reply re-enters the step 5
                                // branch.
                                PaymentService.getInstance().fetchPurchases(new MDProduct(product.getId(), product.getType(), product.getSubType()), true, null, null, transactionCallback);
                            }
                        }).start();
                    } else {
                        AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(error));
                    }
                } else {
                    if (!transaction.showBuyAccess) {
                        scheduleShowContent();
                    } else {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    buildAccessOptions();
                                }
                            });
                        }
                    }
                }
            }

        }
    };
    /**
     * Hands the tap to the activity's back handling; when the fragment is detached the tap is
     * ignored.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (getActivity() == null) return;
            getActivity().onBackPressed();
        }
    };

    /**
     * Show OTG activation.
     */
    private View.OnClickListener otgClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent2 = new Intent(getActivity(), OtgActivity.class);
            startActivity(intent2);
        }
    };

    /**
     * Show payment screen.
     */
    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PaymentActivity.class);
            // Passes the packet id stored on the transaction; request code 2 is what
            // onActivityResult checks to reload after a payment.
            intent.putExtra("packet", transaction.packetId);
            startActivityForResult(intent, 2);
        }
    };
    View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Show progress wheel
            loadingWheel.setVisibility(View.VISIBLE);
            // The error panel is swapped for the wheel before the reload, so the panel can't be
            // tapped again meanwhile.
            errorView.setVisibility(View.GONE);

            // loadProduct touches views before starting its own thread, so it runs on the main
            // thread.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Load product content
                    loadProduct();
                }
            });
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are optional at this point, but loadProduct sends no request without them.
        if (getArguments() != null) {
            catalogPath = getArguments().getString("prismCatPath");
        }

        // Inflate main frame.
        View view = inflater.inflate(R.layout.fragment_container, container, false);

        // Inflate internal frame.
        View viewPacketCard = inflater.inflate(R.layout.fragment_packet_card, null);

        ((ViewGroup) view).addView(viewPacketCard);

        // Bind views.
        bindViews(viewPacketCard);

        // BindBackButton.
        bindBackButton();

        // Load product.
        loadProduct();

        return view;
    }

    private void bindBackButton() {
        backButton.setOnClickListener(backClickListener);
    }

    /**
     * Starts a new load: the wheel is shown on the calling thread, then a new thread replaces
     * transaction and sends the first request. With keyPacketId the list lookup is skipped and the
     * chain starts at step 4, with type and subtype defaulting to multiple and packet. Otherwise
     * packet (default -1) and Media_type (default 3) choose the row to load at step 3.
     */
    private void loadProduct() {
        loadingWheel.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                transaction = new GetProductTransaction();
                transaction.setCurrentRequest(3);

                if (getArguments() != null) {

                    int packetId;
                    // Default media type, replaced only on the packet path below.
                    transaction.mediaType = 3;

                    // Collect data from the arguments
                    if (getArguments().getString("keyPacketId") != null) {
                        String id = getArguments().getString("keyPacketId");
                        String type = "multiple";
                        String subType = "packet";

                        if (getArguments().getString("keyPacketType") != null) {
                            type = getArguments().getString("keyPacketType");
                        }
                        if (getArguments().getString("keyPacketSubtype") != null) {
                            subType = getArguments().getString("keyPacketSubtype");
                        }

                        transaction.setCurrentRequest(4);

                        MDProduct prod = new MDProduct(id, type, subType);

                        ProductCache.getInstance().getProduct(prod, transactionCallback);
                        // Returns early so the list requests below are not sent as well.
                        return;
                    } else {
                        packetId = getArguments().getInt("packet", -1);
                        transaction.mediaType = getArguments().getInt("Media_type", 3);
                    }

                    // Download packet or media list.
                    transaction.packetId = packetId;
                    // mediaType 3 loads a packet, 4 one of the user's packets (the rows My packets
                    // shows are the cached packet list), and any other value loads everything.
                    if (transaction.mediaType == 3) {
                        ProductCache.getInstance().getPacketAt(packetId, transactionCallback);
                    } else if (transaction.mediaType == 4) {
                        ProductCache.getInstance().getPacketAt(packetId, transactionCallback);
                    } else {
                        ProductCache.getInstance().getProduct(transactionCallback);
                    }
                }
            }
        }).start();

    }

    /**
     * Bind views.
     *
     */
    private void bindViews(View view) {

        // Bind packet thumbnail.
        thumbnailView = (AspectRatioImageView) view.findViewById(R.id.packet_card_thumbnail);
        // Bind description view.
        descriptionView = (TextView) view.findViewById(R.id.packet_card_description);
        // Bind title view.
        titleView = (TextView) view.findViewById(R.id.packet_card_title);
        // Bind otg row.
        otgRow = (TableRow) view.findViewById(R.id.packet_card_otg_row);
        // Bind otg indicator.
        otgIndicator = (StateIndicator) view.findViewById(R.id.packet_card_otg);
        // Bind price view.
        priceBox = (IconBox) view.findViewById(R.id.packet_card_price_box);
        // Bind back button.
        backButton = (ImageButton) view.findViewById(R.id.packet_card_back_arrow);
        // Bind loading wheel.
        loadingWheel = (LoadingWheel) view.findViewById(R.id.packet_card_loading_wheel);
        // Bind main layout.
        mainLayout = (LinearLayout) view.findViewById(R.id.packet_card_main_layout);
        // Bind scroll view.
        scrollView = (SuperScrollView) view.findViewById(R.id.packet_card_scrollview);
        // Bind ErrorPanel.
        errorView = (LinearLayout) view.findViewById(R.id.packet_card_error);
        // Bind retry listener.
        errorView.setOnClickListener(retryClickListener);
        // Bind access options container.
        accessOptionsContainer = (LinearLayout) view.findViewById(R.id.packet_card_access_options_container);

        // The filter bar depends on the device type.
        boolean isTablet = ScreenUtils.isTablet();

        // Created only once, so the filter bar and its state survive re-binding; it receives the
        // sliding tabs later, in onSectionsLoaded.
        if (accessHelper == null)
            accessHelper = new FilterBarComponent(PacketCardFragment.this, isTablet, null, FilterBarComponent.MODE_SORT);

        // Bind content container.
        contentContainer = (FrameLayout) view.findViewById(R.id.packet_content_container);

        // Recreated on every bind. It turns the loaded sections into sliding tabs inside
        // contentContainer, starting at tab 0.
        gridListener = new SectionsCallback() {

            @Override
            public void onSectionsLoaded(List<Pair<String, Fragment>> fragments) {

                slidingTabs = new SlidingTabsController(contentContainer, fragments, 0, MainActivity.getInstance());
                slidingTabs.setTabView(accessHelper.getRootView());
                slidingTabs.setFragmentManager(getChildFragmentManager());
                contentContainer.setVisibility(View.VISIBLE);

                tabFragments = new ArrayList<>();
                for (int i = 0; i < fragments.size(); i++) {
                    // Every section fragment is cast to MediaGridFragment, so the loader must
                    // supply only grid fragments here.
                    tabFragments.add((MediaGridFragment) fragments.get(i).second);
                }

                currentTab = tabFragments.get(0);

                // Now that slidingTabs exists, this hooks the first tab to the scroll view and
                // sets the page listener and tab height.
                applyTabLayout();

                // Attach the filter bar to the tabs.
                if (accessHelper != null) {
                    accessHelper.setSlidingTabs(slidingTabs);
                }

            }

            @Override
            public void onError(RpcException e) {
                // Shows the container that loadMediaGrid hid, even though no tabs were built.
                contentContainer.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Connects the current tab and the sliding tabs to the present scroll view and sizes the tab
     * view to the full screen height. It runs after the tabs are built and again after re-binding,
     * when scrollView is a newly inflated object.
     */
    private void applyTabLayout() {
        // Set the current scroll view to control the sliding tabs.
        if (currentTab != null) {
            currentTab.setScrollView(scrollView);
        }

        // slidingTabs is null until the sections are loaded.
        if (slidingTabs != null) {
            // Set page change listener.
            slidingTabs.setPageChangeListener(pageChangeListener);

            // Apply height for the sliding tabs view.
            if (slidingTabs.getView() != null) {
                ViewGroup.LayoutParams layoutParams = slidingTabs.getView().getLayoutParams();
                int height = ScreenUtils.getScreenHeight();
                layoutParams.height = height;
                slidingTabs.getView().setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Hides the tab area and loads the product's sections in compact form with two columns; the
     * result arrives in gridListener, which shows the area again. product must be set, which
     * showProductContent checks before calling.
     */
    private void loadMediaGrid() {
        contentContainer.setVisibility(View.GONE);

        // Cancels a loader still held from an earlier call before starting another.
        if (mediaGridTask != null && product != null) {
            mediaGridTask.cancel(true);
        }

        int columns = 2;

        mediaGridTask = new CollectionsLoader(product.getId(), gridListener, true);
        mediaGridTask.enableCompact();
        mediaGridTask.setColumns(columns);
        mediaGridTask.execute();
    }

    /**
     * Scrolling is switched off on each resume. Tracking is sent only when a catalog path was
     * given, and the tab title is appended once one is known, for example "Movies/Drama".
     */
    @Override
    public void onResume() {
        super.onResume();
        // Disable scrolling.
        if (scrollView != null)
            scrollView.setScrollAllowed(false);

        // Send screen name.
        if (catalogPath != null) {
            if (tabPath != null) {
                CpGoProcess.getInstance().trackEvent("Interfejs/Przeglądanie", catalogPath + "/" + tabPath);
            } else {
                CpGoProcess.getInstance().trackEvent("Interfejs/Przeglądanie", catalogPath);
            }

            CpGoProcess.getInstance().sendPageView();
        }
    }

    /**
     * Show product content.
     */
    private void showProductContent() {

        // Does nothing until the product is loaded. It also runs after re-binding on a
        // configuration change, filling the fresh views from the stored fields.
        if (product != null) {
            loadingWheel.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);

            // Fade in animation.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration(300);
            mainLayout.startAnimation(alphaAnimation);

            RelativeLayout.LayoutParams thumbnailViewParams = (RelativeLayout.LayoutParams) thumbnailView.getLayoutParams();
            if (product.getThumbnails() != null) {
                // Sets the thumbnail height from the thumbnail set's proportions, passing the
                // value of getThumbnailHeight as the width; without thumbnails the height stays as
                // inflated.
                thumbnailViewParams.height = product.getThumbnails().heightForWidth(getThumbnailHeight());
            }

            ImageUtils.loadImage(getActivity(), thumbnailView, product.getThumbnails(), getThumbnailHeight(), false);
            // Set required PIN indicator.
            ImageUtils.setIndicatorActive(AuthManager.getInstance().getPinRequired(), otgIndicator, otgRow);
            // Title.
            titleView.setText(product.getName());
            // Description.
            descriptionView.setText(product.getDescription());
            // Shows the description shortened when it is 200 characters or longer.
            showDescription(true);

            // Price badge.
            if (transaction.hasAccess || (product.getMinPrice() == Integer.MAX_VALUE && product.isExpired())) {
                priceBox.showCheckedIcon();
            } else {
                priceBox.setPrice(product.getMinPrice(), getString(R.string.payments_zl), true);
                // Hide price and leave only 'buy' icon if there is no price.
                if (product.getMinPrice() == Integer.MAX_VALUE) {
                    priceBox.hidePriceBox();
                }
            }

            // Configure 'access options'
            buildAccessOptions();

            // Load media grid.
            if (slidingTabs == null)
                loadMediaGrid();
        }
    }

    /**
     * Show the description, shortened with a 'more' link when it is long.
     */
    private void showDescription(boolean moreBtn) {
        // A null description leaves the text as already set. Example: 250 characters with moreBtn
        // true shows the first 200 plus a 'more' span and enables toggling; 199 characters, or
        // moreBtn false, shows the whole text.
        if (product.getDescription() != null) {
            if ((product.getDescription().length() >= 200) && moreBtn) {

                String descriptionText = product.getDescription().substring(0, 200);

                descriptionView.setText(TextSpanUtils.createMoreSpan(descriptionText, (getActivity())));
                descriptionView.setOnClickListener(descriptionClickListener);
            } else {
                descriptionView.setText(product.getDescription());
            }
        }

    }

    /**
     * Configuration of access options section UI.
     */
    private void buildAccessOptions() {

        // Each time this method is called, we remove all items from this container
        // and rebuild the access options section.
        accessOptionsContainer.removeAllViews();


        // Display product material access options.
        if (!transaction.hasAccess && product != null && !product.hasOnlyCatalogues()) {

            // It stays null, so when a PIN is required the buy row gets no info text, only the
            // platform list.
            String infoText = null;

            // Prepare platforms list to be displayed in info text.
            List<String> stbOnly = new ArrayList<String>();

            // Without a required PIN only the set-top box is listed; with one, all four platforms
            // are listed.
            stbOnly.add(getString(R.string.material_card_stb));

            if (AuthManager.getInstance().getPinRequired()) {
                stbOnly = new ArrayList<String>();
                stbOnly.add(getString(R.string.material_card_stb));
                stbOnly.add(getString(R.string.material_card_pc));
                stbOnly.add(getString(R.string.material_card_tablet));
                stbOnly.add(getString(R.string.material_card_mobile));
            }

            final AccessOptionComponent accessOption1 = new AccessOptionComponent(getActivity());
            final String actionText = getString(R.string.material_card_buy_access);

            // The extra true argument is passed only while the buy option is active after a
            // started payment.
            if (transaction.showBuyAccess) {
                accessOption1.setAccessInfo(!AuthManager.getInstance().getPinRequired() ? getString(R.string.material_card_stb_only) : infoText, actionText, stbOnly, R.drawable.selector_icon_buy, true);
            } else {
                accessOption1.setAccessInfo(!AuthManager.getInstance().getPinRequired() ? getString(R.string.material_card_stb_only) : infoText, actionText, stbOnly, R.drawable.selector_icon_buy);
            }

            accessOption1.setOnClickListener(buyClickListener);

            // The buy row is added only when the product has at least one offer.
            if (product.getOffers() != null && product.getOffers().size() > 0)
                accessOptionsContainer.addView(accessOption1);
        }

        // Display catalogues list.
        else if (product != null && product.hasOnlyCatalogues()) {
            // A product available only through catalogues shows the catalogue list instead, and a
            // tap opens CommonActivity.
            final AccessOptionComponent accessOption1 = new AccessOptionComponent(getActivity());
            accessOption1.setCatalogueInfo(product.getAvailableCataloguesList());
            accessOption1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CommonActivity.class);
                    startActivity(intent);
                }
            });
            accessOptionsContainer.addView(accessOption1);
        } else if (transaction.hasAccess || (product.getMinPrice() == Integer.MAX_VALUE && product.isExpired())) {

            // With access, or in the no-price expired case, the row shows 'valid to' and the date
            // when validToDate is known; otherwise the suffix is empty.
            String vTo = "";
            if (validToDate != null) {
                vTo = getString(R.string.packet_activated_access_valid_to) + " " + validToDate;
            }

            // Without a PIN the text names the set-top box; with a PIN a generic activated text is
            // used, with no platform list.
            if (!AuthManager.getInstance().getPinRequired()) {
                List<String> stbOnly = new ArrayList<String>();
                stbOnly.add(getString(R.string.material_card_stb));
                final AccessOptionComponent accessOption1 = new AccessOptionComponent(getActivity());
                accessOption1.setAccessInfo(String.format(getString(R.string.access_granted_watch_stb), vTo), null, stbOnly, R.drawable.selector_icon_buy);
                accessOptionsContainer.addView(accessOption1);

            } else {
                final AccessOptionComponent accessOption1 = new AccessOptionComponent(getActivity());
                accessOption1.setAccessInfo(getString(R.string.packet_activated) + vTo, null, null, R.drawable.selector_icon_buy);
                accessOptionsContainer.addView(accessOption1);
            }


        }
        //OTG

        List<String> stbOnly = new ArrayList<String>();
        stbOnly.add(getString(R.string.material_card_pc));
        stbOnly.add(getString(R.string.material_card_mobile));
        final AccessOptionComponent otgOption = new AccessOptionComponent(getActivity());

        // The OTG row lists the product's platforms, defaulting to Mobile and PC when none are
        // given, joined by commas into the info text; it is added only when no PIN is required.
        List<String> allPlatforms = product.getPlatforms();
        if (allPlatforms == null || allPlatforms.size() <= 0) {
            allPlatforms = Arrays.asList("Mobile", "PC");
        }

        String oftText = TextSpanUtils.joinWithComma(allPlatforms);
        otgOption.setAccessInfo(String.format(getString(R.string.payments_otg_info), oftText), getString(R.string.payments_otg_activate), stbOnly, R.drawable.selector_icon_otg);
        otgOption.setOnClickListener(otgClickListener);

        if (!AuthManager.getInstance().getPinRequired())
            accessOptionsContainer.addView(otgOption);

        // Add a divider while we have access options rows and hide it if not.
        if (accessOptionsContainer.getChildCount() > 0) {
            View view = new View(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ScreenUtils.dpToPx(1));
            params.topMargin = (int) getResources().getDimension(R.dimen.margin_xlarge);
            view.setLayoutParams(params);
            view.setBackgroundColor(getResources().getColor(R.color.cpgo_divider_gray));
            accessOptionsContainer.addView(view);
        }
    }

    /**
     * Show product content on the UI thread.
     */
    private void scheduleShowContent() {
        // Callbacks may arrive on background threads, so the card is drawn through the activity's
        // UI thread; without an activity the request is dropped.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProductContent();
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 comes from buyClickListener, so only a completed payment triggers this.
        // The view scrolls to the top and a new transaction starts, which re-reads the access
        // state.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (scrollView != null) {
                // Enable scrolling.
                scrollView.setScrollAllowed(true);
                scrollView.scrollTo(0, 0);
            }
            // Payment finished
            loadProduct();
            ProductCache.getInstance().setLoading(true);
        }
    }

    /**
     * Moves the existing tabs into the newly inflated contentContainer after re-binding, keeping
     * the selected index and attaching the child fragment manager again.
     */
    private void refreshTabs() {
        if (slidingTabs != null) {
            int position = slidingTabs.getCurrentIndex();
            slidingTabs.setEnabled(false);
            slidingTabs.setContainer(contentContainer);
            slidingTabs.setCurrentIndex(position);
            slidingTabs.setFragmentManager(getChildFragmentManager());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the card's views for the new configuration without reloading data: a fresh card
        // replaces the old one inside the same container, the fields are re-bound, and then either
        // the error panel or the loaded content and tabs are restored.
        super.onConfigurationChanged(newConfig);
        // Inflate a fresh layout.
        View viewPacketCard = getActivity().getLayoutInflater().inflate(R.layout.fragment_packet_card, null, false);

        ViewGroup parent = (ViewGroup) getView();

        // Remember if user scrolled to the bottom.
        boolean listOnBottom = scrollView.getChildAt(0).getHeight() - scrollView.getHeight() - scrollView.getScrollY() == 0;

        // Captured before re-binding replaces errorView.
        boolean errorVisible = errorView != null && errorView.getVisibility() == View.VISIBLE;

        // Rebind views.
        parent.removeAllViews();
        parent.addView(viewPacketCard);

        bindViews(viewPacketCard);
        bindBackButton();

        if (errorVisible) {
            errorView.setVisibility(View.VISIBLE);
            loadingWheel.setVisibility(View.GONE);
        } else {
            showProductContent();
            refreshTabs();
            applyTabLayout();

            if (listOnBottom) {
                // Waits for a layout pass in which the scroll view reaches the full screen height,
                // then re-enables scrolling and scrolls to the bottom; the listener stays
                // registered until that happens. Before API 16 the removal method has the older
                // name.
                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        if (scrollView.getHeight() == ScreenUtils.getScreenHeight()) {
                            scrollView.setScrollAllowed(true);
                            scrollView.scrollTo(0, scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
                            if (Build.VERSION.SDK_INT < 16) {
                                scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Tablets use 30% of the screen width in landscape or 50% in portrait, minus the m60dp or
     * m24dp dimension in pixels; phones use the full width. Example: a tablet 1280px wide in
     * landscape gives 384 minus the m60dp pixel size.
     */
    private int getThumbnailHeight() {
        if (ScreenUtils.isTablet()) {
            if (ScreenUtils.isLandscape())
                return (int) (ScreenUtils.getScreenWidth() * 0.3) - (getResources().getDimensionPixelSize(R.dimen.m60dp));
            else
                return (int) (ScreenUtils.getScreenWidth() * 0.5) - (getResources().getDimensionPixelSize(R.dimen.m24dp));

        } else
            return (int) (ScreenUtils.getScreenWidth() * 1.0);
    }

}
