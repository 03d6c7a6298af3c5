/*
 * Wraps the Play Billing client as a lazily created singleton that native code drives through
 * static entry points and answers through native callbacks. A call first goes through
 * ConnectToBillingService, which builds the client from the activity set by setMainActivity and,
 * until setup reports OK, schedules reconnects with doubling delays on the main looper and drops
 * the call. Product details, purchases and consume results come back asynchronously through
 * listener methods of this class. Those methods fill the shared caches of requested ids, details
 * by id and last purchases, then pass plain Product or PurchaseItem arrays to the native side.
 */
package com.galreto.android_billing_v3;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.galreto.android_billing_v3.util.Product;
import com.galreto.android_billing_v3.util.PurchaseItem;
import com.galreto.flurry.FbnFlurry;
import com.galreto.logging.FbnLogger;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object acts as purchases-updated, connection-state and product-details listener, so every
 * callback reads and writes the same caches and connection flags held by the singleton.
 */
public class FBNBillingClient implements PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener {

    private static final String TAG = "studio:Billing";

    // Reconnection settings
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    /**
     * Upper bound for the reconnect delay; doubling from one second passes this after ten steps
     * (1,024,000 ms), so the delay stops growing at 900,000 ms.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L; // 15 minutes

    /**
     * Created on first getInstance and kept after Destroy; only the wrapped billing client is
     * dropped and rebuilt.
     */
    private static FBNBillingClient _instance = null;
    /**
     * Must be set before the first getInstance or ConnectToBillingService call, since the client
     * is built from this activity's application and the purchase flow is launched on it.
     */
    private static Activity mActivity = null;
    /**
     * Built on the main looper, so every delayed reconnect runs on the main thread whatever thread
     * scheduled it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Current delay before the next reconnect attempt; doubled after each scheduling and reset to
     * the start value once setup finishes with OK.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Set only by onBillingSetupFinished with OK and cleared on disconnect; Destroy leaves it as
     * is, so readiness after a rebuild also depends on the client's isReady check.
     */
    private boolean billingSetupComplete = false;

    // Cached data
    private List<Purchase> _purchasesList = new ArrayList<>();
    /**
     * Details from the last successful query, keyed by product id; LaunchBillingFlow needs an
     * entry here before it can start a purchase.
     */
    private Map<String, ProductDetails> _productsDetailList = new HashMap<>();
    /**
     * Ids last passed to SetProductsList; used as the expected count when details arrive and as
     * the query list when a purchase is started before details exist.
     */
    private List<String> _productsList = new ArrayList<>();

    /**
     * Null until built by the constructor or ConnectToBillingService and again after Destroy;
     * every request path checks it through ConnectToBillingService first.
     */
    private BillingClient billingClient = null;

    /**
     * Only builds the client and never starts the connection; the first connection attempt comes
     * from the reconnect runnable scheduled by ConnectToBillingService.
     */
    private FBNBillingClient() {
        if (mActivity != null) {
            billingClient = BillingClient.newBuilder(mActivity.getApplication())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        } else {
            FbnLogger.e(TAG, "FBNBillingClient: mActivity is null! billingClient didn't create");
        }
    }

    public static void setMainActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Creation is guarded by the class lock so that concurrent first calls share one object; if
     * the constructor throws, the error is logged and null is returned, and the next call tries
     * again.
     */
    public static FBNBillingClient getInstance() {
        synchronized (FBNBillingClient.class) {
            if (_instance == null) {
                try {
                    _instance = new FBNBillingClient();
                } catch (Exception e) {
                    e.printStackTrace();
                    FbnLogger.e(TAG, "getInstance: " + e.getMessage());
                }
            }
        }
        return _instance;
    }

    /**
     * Ensure BillingClient is initialized and connected, retry on failed, connection state.
     * @return `true` if BillingClient is connected, `false` if not.
     */
    public boolean ConnectToBillingService() {
        // Rebuilds the client after Destroy or after the singleton was made while the activity was
        // still null.
        if (billingClient == null) {
            if (mActivity != null) {
                billingClient = BillingClient.newBuilder(mActivity.getApplication())
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();
            } else {
                FbnLogger.e(TAG, "FBNBillingClient: mActivity is null! billingClient didn't create");
                return false;
            }
        }
        // On the first call setup is not yet complete, so this schedules a connection and returns
        // false; the caller's request is not queued and must be made again once setup has
        // finished.
        if (!billingSetupComplete || !billingClient.isReady()) {
            // Each call here adds another delayed attempt and doubles the delay, so repeated
            // requests while disconnected stretch the wait toward the fifteen-minute limit.
            retryBillingServiceConnectionWithExponentialBackoff(this);
            return false;
        }
        return true;
    }

    /**
     * Ends the connection only if it is live, then drops the client and clears all caches; a later
     * request rebuilds the client through ConnectToBillingService.
     */
    public void Destroy() {
        if (billingClient != null) {
            if (billingClient.isReady() && billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
                FbnLogger.i(TAG, "BillingClient can only be used once -- closing connection");
                billingClient.endConnection();
            }
            billingClient = null;
        }

        // Clear cached data
        _productsList.clear();
        _purchasesList.clear();
        _productsDetailList.clear();
    }

    // BillingClientStateListener implementation
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // A non-OK code schedules another attempt with the grown delay; OK resets the delay so a
        // later disconnect starts again from one second.
        int response = billingResult.getResponseCode();
        Log.i(TAG, "Billing setup finished: " + billingResult.getDebugMessage());

        if (response != BillingClient.BillingResponseCode.OK) {
            retryBillingServiceConnectionWithExponentialBackoff(this);
        } else {
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            billingSetupComplete = true;
        }
    }

    /**
     * The runnable reads the billingClient field when it runs rather than when it is scheduled, so
     * after Destroy has cleared the field a pending attempt does nothing.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff(BillingClientStateListener billingClientStateListener) {
        Runnable reconnectionRunnable = new Runnable() {
            @Override
            public void run() {
                if (billingClient != null) {
                    billingClient.startConnection(billingClientStateListener);
                }
            }
        };

        if (handler != null) {
            // The runnable is posted with the current delay before it is doubled; for example the
            // first three attempts wait 1000, 2000 and 4000 ms.
            handler.postDelayed(reconnectionRunnable, reconnectMilliseconds);
            // Exponentially back off when we encounter an error
            reconnectMilliseconds = Math.min(
                    (reconnectMilliseconds * 2),
                    RECONNECT_TIMER_MAX_TIME_MILLISECONDS
            );
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.i(TAG, "Billing Service Disconnected...");
        // Cleared first so that requests made during the reconnect fail fast in
        // ConnectToBillingService instead of using a dropped connection.
        billingSetupComplete = false;
        retryBillingServiceConnectionWithExponentialBackoff(this);
    }

    /**
     * Method calls to determine the price and item information for each item sold via your application.
     * @param products Array of product SKUs.
     */
    public static void requestPurchasesInfo(String[] products) {
        // The id list is stored before the query so that onProductDetailsResponse can compare the
        // returned count against it.
        FbnLogger.i(TAG, "Starting requesting products info.");
        try {
            // Set prepared products array
            List<String> skuList = getInstance().SetProductsList(products);
            // Start background query for products details.
            getInstance().QueryProductsDetails(skuList);
        } catch (Exception e) {
            e.printStackTrace();
            FbnLogger.e(TAG, "requestPurchasesInfo: " + e.getMessage());
        }
    }

    /**
     * Replaces the stored ids with the array in order, keeping duplicates, and returns the cached
     * list itself rather than a copy of it.
     */
    public List<String> SetProductsList(String[] products) {
        _productsList.clear();
        for(String item : products) {
            _productsList.add(item);
        }
        return _productsList;
    }

    public void QueryProductsDetails(List<String> productList) {
        // When not connected the query is silently skipped; no details callback reaches the native
        // side for this request.
        if (!ConnectToBillingService()) return;

        List<QueryProductDetailsParams.Product> queryProductsList = new ArrayList<>();
        // Every id is queried as a one-time in-app product; subscription ids would not be matched
        // by this query.
        for(String productId : productList){
            QueryProductDetailsParams.Product queryProduct = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            queryProductsList.add(queryProduct);
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(queryProductsList)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
    }

    /**
     * Returns true for the ASCII space and a set of Unicode space characters; tab and newline are
     * not treated as spaces here.
     */
    public Boolean IsSymbolSpace(final char ch) {
        if (ch == ' '){ return true; }                                    //space
        if (ch == '\u1680'){ return true; }                               //ogham space mark
        if (ch >= '\u2000' && ch <= '\u200a'){ return true; }             //from en quad through hair space
        if (ch == '\u202f'){ return true; }                               //narrow no-break space
        if (ch == '\u205f'){ return true; }                               //medium mathematical space
        if (ch == '\u3000'){ return true; }                               //ideographic space

        return false;
    }

    /**
     * Returns true only for the listed characters, so punctuation outside this set, such as an
     * apostrophe or a currency sign, counts as part of a currency marker.
     */
    public Boolean IsSymbolPunctuation(final char ch) {
        if (ch == ','){ return true; } //Common, Latin, Chinese, Japanese comma
        if (ch == '.'){ return true; } //Common, Latin, Chinese, Japanese full pot
        if (ch == '!'){ return true; } //Common, Latin, Chinese, Japanese exclamation mark
        if (ch == '?'){ return true; } //Common, Latin, Chinese, Japanese question mark
        if (ch == ':'){ return true; } //Common, Latin, Chinese, Japanese colon
        if (ch == ';'){ return true; } //Common, Latin, Chinese, Japanese semicolon
        if (ch == '\u00ad'){ return true; } //soft hyphen
        if (ch == '\u2013'){ return true; } //En Dash
        if (ch == '\u2026'){ return true; } //Horizontal ellipsis (...)
        if (ch == '-'){ return true; } //Common, Latin, Chinese, Japanese hyphen
        if (ch == '\u3001'){ return true; } //Japanese comma
        if (ch == '\u3002'){ return true; } //Japanese full pot
        if (ch == '\uff1a'){ return true; } //Japanese colon
        if (ch == '\uff1b'){ return true; } //Japanese semicolon
        if (ch == '\uff1f'){ return true; } //Japanese question mark
        if (ch == '\uff01'){ return true; } //Japanese exclamation mark
        if (ch == '\u2014'){ return true; } //Em dash
        if (ch == '\u2015'){ return true; } //Horizontal bar
        if (ch == '\uff0c'){ return true; } //Full width comma
        if (ch == '\uff0e'){ return true; } //Full width full pot
        if (ch == '\uff0d'){ return true; } //Full width hyphen
        if (ch == '\u300d'){ return true; } //Right Corner Bracket
        if (ch == '\uff63'){ return true; } //Right Corner Bracket

        return false;
    }

    /**
     * Accepts ASCII and full-width decimal digits only; other scripts' digits count as
     * non-numeric.
     */
    public Boolean IsSymbolNumber(final char ch) {
        if (ch >= '0' && ch <= '9'){ return true; }            // 0 - 9
        if (ch >= '\uff10' && ch <= '\uff19'){ return true; }  // full width 0 - 9
        return false;
    }

    /**
     * Validate received price by removing all numbers and symbols. At list currency symbol must remain.
     * @param str String of price.
     * @return `true` if symbols was found, `false` if not found any.
     */
    public Boolean IsStringWithCurrency(final String str) {
        // Returns true at the first character that is not a digit, listed punctuation or space;
        // for example "$1.99" stops at '$', while "1,99" and an empty string return false.
        for (char ch: str.toCharArray()){
            if (IsSymbolNumber(ch)){ continue; }
            if (IsSymbolPunctuation(ch)){ continue; }
            if (IsSymbolSpace(ch)){ continue; }
            return true;
        }
        return false;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productsDetails) {
        // The product count check below only logs a shortfall; processing still goes on with
        // whatever details came back.
        if (billingResult == null) {
            FbnLogger.e(TAG, "onProductDetailsResponse: BillingResult is null. Exit!");
            return;
        }
        // Process the result
        if (productsDetails == null || (productsDetails.size() < _productsList.size())) {
            int foundedProductsCount = productsDetails == null ? 0 : productsDetails.size();
            FbnLogger.e(TAG, "onProductDetailsResponse: Expected " + _productsList.size() + ", Found " + foundedProductsCount + " Products."
                    + " Check to see if the products you requested are correctly published in the Google Play Console.");
        }

        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {

            // Cache and native list are rebuilt only on OK; on other codes the previous details
            // cache is kept and no details callback is made.
            List<Product> javaProducts = new ArrayList<>();

            // Save product details to cache
            _productsDetailList.clear();

            // Keeps the first product's price, used as a sample in the analytics event for prices
            // without a currency marker.
            String lastPrice = "";
            String lastCurrency = "";

            for(ProductDetails details : productsDetails){
                // Later entries with the same id overwrite earlier ones in the cache, while each
                // still becomes its own Product in the native list.
                _productsDetailList.put(details.getProductId(), details);

                Product product             = new Product();
                String productId            = details.getProductId();
                // Reads the one-time offer, which only in-app products queried by
                // QueryProductsDetails carry.
                String price                = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
                String currencyCode         = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();

                if (lastPrice.isEmpty()){ lastPrice = price; }
                if (lastCurrency.isEmpty()){ lastCurrency = currencyCode; }

                FbnLogger.i(TAG, "onProductDetailsResponse: Product " + productId + " price is: " + price);

                /// If the price has no currency symbol, append the currency code or, when the code
                /// is not available, the generic currency sign.
                if (!IsStringWithCurrency(price)) {
                    // Example: a price "1,99" with code "EUR" becomes "1,99 EUR"; with an empty
                    // code it becomes "1,99" followed by a space and the generic currency sign.
                    FbnFlurry.LogEventParams("ProductsReceivedBug", "Price|" + lastPrice + "|Currency|" + currencyCode);
                    price += " ";
                    if (!currencyCode.isEmpty()){
                        price += currencyCode;
                    } else {
                        price += "\u00A4";
                    }
                }

                product.SetPrice(price);
                product.SetSku(details.getProductId());
                product.SetDescription(details.getDescription());
                product.SetTitle(details.getTitle());

                javaProducts.add(product);
            }

            Product[] products = new Product[javaProducts.size()];
            products = javaProducts.toArray(products);
            // The native side gets all products in one array, in the order the details were
            // returned.
            cppRequestDetailsCallback(products);

        } else {
            FbnLogger.e(TAG, "onProductDetailsResponse: BillingResult is " + responseCode + " message: "+ billingResult.getDebugMessage());
        }
    }

    /**
     * Sends current in-app purchases through processPurchases and so through the purchase
     * callback; a non-OK result is dropped without logging or a callback.
     */
    public void QueryPurchases() {
        if (!ConnectToBillingService()) return;
        FbnLogger.i(TAG, "QueryPurchases start");
        // Query for existing products that have been purchased.
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
            new PurchasesResponseListener() {
                public void onQueryPurchasesResponse(
                    BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            processPurchases(purchases);
                        }
                }
            }
        );
    }

    /**
     * Static entry point for the native side; its results arrive as a purchase callback, not
     * through the restore callback.
     */
    public static void restoreRequest() {
        getInstance().QueryPurchases();
    }

    // PurchasesUpdatedListener implementation.
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only OK forwards purchases to the native side; cancel, error and unknown codes are
        // logged and no failure callback is made.
        if (billingResult == null) {
            FbnLogger.e(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK: {
                FbnLogger.i(TAG, "onPurchasesUpdated: ResponseCode is OK");
                processPurchases(purchases);
                break;
            }
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                FbnLogger.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                FbnLogger.i(TAG, "onPurchasesUpdated: The user already owns this item");
                // Re-queries owned purchases so the item the user already holds is reported again
                // through processPurchases.
                QueryPurchases(); // Restore purchases to the user.
                break;
            }
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
                FbnLogger.e(TAG, "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. "
                        + "If you are just getting started, make sure you have configured the application correctly in the "
                        + "Google Play Console. The SKU product ID must match and the APK you are using must be signed with "
                        + "release keys."
                );
                break;
            }
            default: {
                FbnLogger.i(TAG, "onPurchasesUpdated: Unhandled responseCode: " + responseCode);
                break;
            }
        }
    }

    /**
     * Works from the purchases cached by the last processPurchases call, so it needs a prior
     * purchase update or QueryPurchases; with an empty cache nothing is consumed.
     */
    public void ConsumePurchase(final String productId) {
        if (!ConnectToBillingService()) return;

        if (_purchasesList == null) {
            FbnLogger.e(TAG, "ConsumePurchase: _purchaseList is null");
            return;
        }

        for (Purchase purchase : _purchasesList) {

            // Compares only the first product id of each purchase, ignoring case; every matching
            // purchase is consumed, not just the first.
            if(purchase.getProducts().get(0).equalsIgnoreCase(productId)) {

                // Built before the async call and captured by the listener so that the native
                // callback gets the purchase data once consumption succeeds.
                final PurchaseItem item = new PurchaseItem();
                item.setSku(purchase.getProducts().get(0));
                item.setOrderId(purchase.getOrderId());
                item.setOriginalJson(purchase.getOriginalJson());
                item.setToken(purchase.getPurchaseToken());

                // Prepare consume request
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                // Prepare consume response callback
                ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Error code is always 0 here; a failed consume produces no callback,
                            // so the native side only ever hears of successes.
                            cppConsumeCallback(0, item);
                        }
                    }
                };

                // Start BillingClient consume process
                billingClient.consumeAsync(consumeParams, consumeResponseListener);
            }
        }
    }

    public static void consumePurchase(String productId) {
        FbnLogger.i(TAG, "consumePurchase productId: " + productId);
        getInstance().ConsumePurchase(productId);
    }

    public static void consumeAll() {
        FbnLogger.i(TAG, "consumeAll");
        getInstance().ConsumeAll();
    }

    /**
     * Unlike ConsumePurchase, queries the store afresh instead of using the cache, and consumes
     * every returned purchase whatever its state.
     */
    public void ConsumeAll() {
        if (!ConnectToBillingService()) return;

        // Query for existing products that have been purchased.
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
            new PurchasesResponseListener() {
                public void onQueryPurchasesResponse(
                    BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Each purchase gets its own consume request and listener, so
                            // callbacks arrive independently and in no fixed order.
                            for (Purchase purchase : purchases) {
                                final PurchaseItem item = new PurchaseItem();
                                item.setSku(purchase.getProducts().get(0));
                                item.setOrderId(purchase.getOrderId());
                                item.setOriginalJson(purchase.getOriginalJson());
                                item.setToken(purchase.getPurchaseToken());

                                // Prepare consume request
                                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                                // Prepare consume response callback
                                ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String s) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            cppConsumeCallback(0, item);
                                        }
                                    }
                                };

                                // Start BillingClient consume process
                                billingClient.consumeAsync(consumeParams, consumeResponseListener);
                            }
                        } else {
                            // A failed query is only logged; the native side gets no consume
                            // callbacks at all.
                            FbnLogger.e(TAG, "consumeAll: BillingResponseCode is " + billingResult.getResponseCode()
                                    + " message:" + billingResult.getDebugMessage());
                        }
                }
            }
        );

    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    private void processPurchases(List<Purchase> purchasesList) {

        // Reset BillingClient Purchases cache list
        _purchasesList.clear();

        // The cache is cleared before the null check, so a null list leaves it empty and makes no
        // native callback.
        if (purchasesList != null) {
            FbnLogger.i(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");

            // The cache now refers to the given list itself, including pending purchases, so
            // ConsumePurchase can also find purchases that were not yet reported as bought.
            _purchasesList = purchasesList;
            List<PurchaseItem> javaItems = new ArrayList<>();
            for (Purchase purchase : purchasesList) {
                // Purchases in any state other than PURCHASED, such as pending ones, are kept out
                // of the native array but still count in the acknowledgement log.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    FbnLogger.i(TAG, "processPurchases: skipping purchase in state " + purchase.getPurchaseState());
                    continue;
                }
                final PurchaseItem item = new PurchaseItem();
                item.setOrderId(purchase.getOrderId());
                item.setOriginalJson(purchase.getOriginalJson());
                item.setSku(purchase.getProducts().get(0));
                item.setToken(purchase.getPurchaseToken());
                javaItems.add(item);
            }

            // Counts the whole list, not just the purchased items sent on, so the totals can
            // exceed the array length.
            LogAcknowledgementStatus(purchasesList);

            PurchaseItem[] items = new PurchaseItem[javaItems.size()];
            items = javaItems.toArray(items);
            // Called even when no purchase passed the filter, in which case the native side gets
            // an empty array.
            cppPurchaseCallback(0, items);

        } else {
            FbnLogger.i(TAG, "processPurchases: purchaseList is null");
        }
    }

    /**
     * Same PURCHASED filter as processPurchases but reports through the restore callback, and a
     * null list still yields an empty restore array.
     */
    private void restorePurchases(List<Purchase> purchasesList) {
        if (purchasesList != null) {
            FbnLogger.i(TAG, "Restore " + purchasesList.size() + " purchase(s)");
            List<PurchaseItem> javaItems = new ArrayList<>();

            for (Purchase purchase : purchasesList) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                final PurchaseItem item = new PurchaseItem();
                item.setOrderId(purchase.getOrderId());
                item.setOriginalJson(purchase.getOriginalJson());
                item.setSku(purchase.getProducts().get(0));
                item.setToken(purchase.getPurchaseToken());
                javaItems.add(item);
            }
            PurchaseItem[] restored = new PurchaseItem[javaItems.size()];
            restored = javaItems.toArray(restored);
            cppRequestRestoreCallback(restored);
        } else {
            FbnLogger.i(TAG, "Restore with no purchases");
            cppRequestRestoreCallback(new PurchaseItem[0]);
        }
    }

    // Logs how many of the given purchases are acknowledged and unacknowledged.
    private void LogAcknowledgementStatus(List<Purchase> purchases) {
        // Counts over every purchase, whatever its state, and only logs the totals; nothing is
        // acknowledged here.
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchases) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        FbnLogger.i(TAG, "LogAcknowledgementStatus: acknowledged=" + ack_yes
                + " unacknowledged=" + ack_no);
    }

    /**
     * Starts purchase flow for given `productSku`.
     * @param productSku Product SKU for which purchase flow must start.
     */
    public static void startPurchase(String productSku) {
        getInstance().LaunchBillingFlow(productSku);
    }

    /**
     * A purchase can only start after details have been cached; if the cache is empty this starts
     * a details query and returns without opening the flow.
     */
    public void LaunchBillingFlow(String productSku) {
        // 1. Check if product with given SKU was exists in BillingClient buffer.
        // 2. Initialize billingFlowParams with required fields.
        // 3. Launch purchase flow.

        if (!ConnectToBillingService()) return;

        FbnLogger.i(TAG, "LaunchBillingFlow: Start launching UI");

        if (!_productsDetailList.isEmpty()) {
            // Product Details was retrieved. Check to see if the given product is available.
            if (_productsDetailList.containsKey(productSku)) {
                // The flow is built from the single cached details object, so the id must exactly
                // match a returned product id, unlike the case-insensitive match in
                // ConsumePurchase.
                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(_productsDetailList.get(productSku))
                                .build()
                );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // Launch the billing flow
                BillingResult result = billingClient.launchBillingFlow(mActivity, billingFlowParams);

                int responseCode = result.getResponseCode();
                // A failed launch is only logged; the native side gets no failure callback.
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    FbnLogger.e(TAG, "LaunchBillingFlow: BillingResponseCode is" + responseCode);
                }
            } else {
                FbnLogger.e(TAG, "LaunchBillingFlow: productId " + productSku + " doesn't exist in productsDetailsList");
            }
        } else {
            FbnLogger.i(TAG, "LaunchBillingFlow: productsDetailsList is empty.Start queryProductDetailsAsync");
            // Uses the ids stored by the last requestPurchasesInfo; the caller has to call
            // startPurchase again after the details arrive.
            QueryProductsDetails(_productsList);
        }
    }

    public static void Acknowledge(String purchaseToken) {
        getInstance().AcknowledgePurchase(purchaseToken);
    }

    /**
     * The token is not checked against the cached purchases; the result code is only logged and
     * nothing is reported to the native side.
     */
    public void AcknowledgePurchase(String purchaseToken) {
        if (!ConnectToBillingService()) return;

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken).build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        FbnLogger.i(TAG,"AcknowledgePurchase was finished: responseCode="
                                + billingResult.getResponseCode());
                    }
                }
        );
    }

    /**
     * Bodies come from native code through JNI; at the call sites in this class the error argument
     * is always 0.
     */
    public static native void cppInitializedCallback(Boolean isInitializeSuccess);
    public static native void cppConsumeCallback(int error, PurchaseItem purchaseItem);
    public static native void cppPurchaseCallback(int error, PurchaseItem[] purchaseItem);
    public static native void cppPurchaseFailedCallback(int error);
    public static native void cppRequestDetailsCallback(Product[] productList);
    public static native void cppRequestRestoreCallback(PurchaseItem[] purchaseList);
}
