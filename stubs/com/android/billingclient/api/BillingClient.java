// Stand-in for the Play Billing library (the Play store is not rebuilt here): only what the project calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A client of PlayStoreStandIn's store; its answers come on the main looper. */
public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This has no effect here, and build never requires it, unlike the library.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private int state = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesListener = listener;
    }

    /**
     * The context is ignored; the library binds to the store service through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return state;
    }

    /**
     * onBillingServiceDisconnected is never called here. A failed setup is only the
     * SERVICE_UNAVAILABLE answer, counted down from failingSetups.
     */
    public void startConnection(BillingClientStateListener listener) {
        state = ConnectionState.CONNECTING;
        main.post(() -> {
            if (PlayStoreStandIn.failingSetups > 0) {
                PlayStoreStandIn.failingSetups--;
                state = ConnectionState.DISCONNECTED;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "setup failed"));
            } else {
                state = ConnectionState.CONNECTED;
                PlayStoreStandIn.openConnections++;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        if (isReady()) {
            PlayStoreStandIn.openConnections--;
        }
        state = ConnectionState.CLOSED;
    }

    private BillingResult result(int code) {
        return new BillingResult(isReady() ? code : BillingResponseCode.SERVICE_DISCONNECTED, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.products) {
            ProductDetails details = PlayStoreStandIn.products.get(wanted.productId);
            if (details != null) {
                found.add(details);
            }
        }
        BillingResult result = result(BillingResponseCode.OK);
        main.post(() -> listener.onProductDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK ? found : new ArrayList<>()));
    }

    /**
     * No purchase screen is shown, unlike the library. The outcome is fixed now by nextFlowPaid,
     * which is cleared here, and only the first product is read.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult launched = result(BillingResponseCode.OK);
        if (launched.getResponseCode() != BillingResponseCode.OK) {
            return launched;
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        boolean paid = PlayStoreStandIn.nextFlowPaid;
        PlayStoreStandIn.nextFlowPaid = false;
        main.post(() -> {
            if (PlayStoreStandIn.owned(productId) != null) {
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, ""), null);
            } else if (!paid) {
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, ""), null);
            } else {
                String id = UUID.randomUUID().toString();
                Purchase purchase = new Purchase(productId, "GPA." + id, "token-" + id);
                PlayStoreStandIn.purchases.add(purchase);
                List<Purchase> list = new ArrayList<>();
                list.add(purchase);
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), list);
            }
        });
        return launched;
    }

    /**
     * The product type in params is ignored, so every stored purchase is returned.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult result = result(BillingResponseCode.OK);
        List<Purchase> owned = new ArrayList<>(PlayStoreStandIn.purchases);
        main.post(() -> listener.onQueryPurchasesResponse(result, owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = PlayStoreStandIn.byToken(params.purchaseToken);
        BillingResult result = result(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            PlayStoreStandIn.purchases.remove(purchase);
        }
        main.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = PlayStoreStandIn.byToken(params.purchaseToken);
        BillingResult result = result(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            purchase.acknowledged = true;
        }
        main.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }
}
