/*
 * Checks FBNBillingClient against the PlayStoreStandIn store: connection with a doubling back-off,
 * product details with the currency in the price, purchase flows that report only when paid,
 * restore, consume, acknowledge and destroy. Each test starts from no client singleton, a reset
 * store holding four products and an empty Game record. Most tests then connect and request
 * details before the step they check.
 */
package com.galreto.android_billing_v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.Purchase;
import com.galreto.Game;
import com.galreto.android_billing_v3.util.Product;
import com.galreto.android_billing_v3.util.PurchaseItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Details come back in this order, and missing has no store product, so only four of the five
     * are returned.
     */
    private static final String[] SKUS = {"gem", "coins", "yen", "bare", "missing"};
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void gameStarts() {
        Game.forget();
        // Clearing the singleton makes each test build and connect a new client instead of reusing
        // the one from an earlier test.
        Game.setStatic(FBNBillingClient.class, "_instance", null);
        PlayStoreStandIn.reset();
        PlayStoreStandIn.addProduct("gem", "Gem", "A gem", "$0.99", "USD");
        PlayStoreStandIn.addProduct("coins", "Coins", "100 coins", "100", "RUB");
        // Full-width digits are kept as they are; the currency code is still appended after a
        // space.
        PlayStoreStandIn.addProduct("yen", "Yen pack", "Full-width digits", "\uff11\uff10\uff10\uff10", "JPY");
        // Without a currency code the price is followed by the generic currency sign U+00A4, as
        // the check on products[3] shows.
        PlayStoreStandIn.addProduct("bare", "Bare", "No currency code", "5", "");
        FBNBillingClient.setMainActivity(Robolectric.setupActivity(Game.MainActivity.class));
    }

    /** The first call only schedules the connection; the looper runs past the back-off. */
    private void connect() {
        FBNBillingClient.requestPurchasesInfo(SKUS);
        // One second covers the first connection delay measured in the back-off test; plain idle
        // would leave the connection task pending.
        looper.idleFor(Duration.ofSeconds(1));
    }

    private void buy(String sku) {
        PlayStoreStandIn.payNextFlow();
        FBNBillingClient.startPurchase(sku);
        looper.idle();
    }

    private Purchase owned(String sku) {
        for (Purchase purchase : PlayStoreStandIn.purchases()) {
            if (purchase.getProducts().contains(sku)) {
                return purchase;
            }
        }
        return null;
    }

    @Test
    public void connectsOnFirstUseAndRetriesFailedSetupWithDoubledDelay() {
        PlayStoreStandIn.failNextSetups(1);
        long start = SystemClock.uptimeMillis();
        FBNBillingClient.requestPurchasesInfo(SKUS);
        // Worked timing: the first attempt is due at start + 1000 ms; it fails, so the next is due
        // 2000 ms later at start + 3000 ms, and that one connects.
        assertEquals(start + 1000, looper.getNextScheduledTaskTime().toMillis());

        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(0, PlayStoreStandIn.openConnections());
        assertEquals(start + 1000 + 2000, looper.getNextScheduledTaskTime().toMillis());

        looper.idleFor(Duration.ofSeconds(2));
        assertEquals(1, PlayStoreStandIn.openConnections());
        // Connecting alone reports nothing to the game.
        assertTrue(Game.received.isEmpty());
    }

    @Test
    public void requestPurchasesInfoGivesStoreProductsWithCurrency() {
        connect();
        FBNBillingClient.requestPurchasesInfo(SKUS);
        looper.idle();

        Product[] products = (Product[]) Game.last("cppRequestDetailsCallback")[0];
        // Five SKUs asked, four returned: missing is left out, not reported empty.
        assertEquals(4, products.length);
        assertEquals("gem", products[0].sku);
        assertEquals("Gem", products[0].title);
        assertEquals("A gem", products[0].description);
        assertEquals("$0.99", products[0].price);
        // '100' with RUB becomes '100 RUB', while '$0.99' with USD stays '$0.99' with no code
        // added.
        assertEquals("100 RUB", products[1].price);
        assertEquals("\uff11\uff10\uff10\uff10 JPY", products[2].price);
        assertEquals("5 \u00a4", products[3].price);
    }

    @Test
    public void startPurchaseQueriesDetailsFirstAndReportsOnlyPaidFlows() {
        connect();
        FBNBillingClient.startPurchase("gem");
        looper.idle();
        // With no details fetched yet, startPurchase only requests details and reports them; no
        // flow opens, so there is just that one line.
        assertEquals(1, Game.received.size());
        assertEquals(4, ((Product[]) Game.last("cppRequestDetailsCallback")[0]).length);

        FBNBillingClient.startPurchase("gem");
        looper.idle();
        assertNull(Game.last("cppPurchaseCallback"));

        PlayStoreStandIn.payNextFlow();
        // A SKU with no details opens no flow, so the paid flow goes to the gem call and the store
        // ends with one purchase.
        FBNBillingClient.startPurchase("missing");
        FBNBillingClient.startPurchase("gem");
        looper.idle();
        Object[] args = Game.last("cppPurchaseCallback");
        PurchaseItem item = ((PurchaseItem[]) args[1])[0];
        Purchase purchase = owned("gem");
        // Error code 0 comes with a paid flow; the item copies order id, token and original JSON
        // from the store's purchase.
        assertEquals(0, args[0]);
        assertEquals("gem", item.sku);
        assertEquals(purchase.getOrderId(), item.orderId);
        assertEquals(purchase.getPurchaseToken(), item.token);
        assertEquals(purchase.getOriginalJson(), item.originalJson);
        assertEquals(1, PlayStoreStandIn.purchases().size());
    }

    @Test
    public void restoreAndAlreadyOwnedGiveOwnedPurchases() {
        connect();
        FBNBillingClient.requestPurchasesInfo(SKUS);
        looper.idle();
        buy("gem");
        buy("coins");
        Game.forget();

        FBNBillingClient.restoreRequest();
        looper.idle();
        FBNBillingClient.startPurchase("gem");
        looper.idle();
        String owned = "cppPurchaseCallback(0, [gem " + owned("gem").getOrderId() + ", coins " + owned("coins").getOrderId() + "])";
        // restoreRequest and a startPurchase of an owned SKU both report the full owned list, gem
        // then coins, as identical lines.
        assertEquals(List.of(owned, owned), Game.received);
    }

    @Test
    public void consumePurchaseAndConsumeAllEmptyTheStore() {
        connect();
        FBNBillingClient.requestPurchasesInfo(SKUS);
        looper.idle();
        buy("gem");
        buy("coins");
        String coins = owned("coins").getOrderId();
        // Restore runs before forget, so its callback line is not counted in the checks below.
        FBNBillingClient.restoreRequest();
        looper.idle();
        Game.forget();

        FBNBillingClient.consumePurchase("gem");
        looper.idle();
        assertNull(owned("gem"));
        // Consuming removes the purchase from the store and reports the consumed item as the
        // second argument.
        assertEquals("gem", ((PurchaseItem) Game.last("cppConsumeCallback")[1]).sku);

        FBNBillingClient.consumeAll();
        looper.idle();
        assertTrue(PlayStoreStandIn.purchases().isEmpty());
        // consumeAll reports only coins, the one purchase left, so received holds gem's consume
        // line and this one.
        assertEquals("cppConsumeCallback(0, coins " + coins + ")", Game.received.get(1));
        assertEquals(2, Game.received.size());
    }

    @Test
    public void acknowledgeMarksThePurchaseAndDestroyEndsTheConnectionAndCaches() {
        connect();
        FBNBillingClient.requestPurchasesInfo(SKUS);
        looper.idle();
        buy("gem");

        // Acknowledge takes the purchase token, not the SKU.
        FBNBillingClient.Acknowledge(owned("gem").getPurchaseToken());
        looper.idle();
        assertTrue(owned("gem").isAcknowledged());

        FBNBillingClient.getInstance().Destroy();
        assertEquals(0, PlayStoreStandIn.openConnections());
        FBNBillingClient.startPurchase("coins");
        // After Destroy the first startPurchase only brings the connection back; a minute of clock
        // covers any back-off.
        looper.idleFor(Duration.ofMinutes(1));
        Game.forget();
        FBNBillingClient.startPurchase("coins");
        looper.idle();
        // The reconnected client has no cached details, so startPurchase reports an empty product
        // list instead of opening a flow.
        assertEquals(List.of("cppRequestDetailsCallback([])"), Game.received);
    }
}
