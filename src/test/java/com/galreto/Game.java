/*
 * Stands in for the game side in Robolectric tests. Shadows replace the native callbacks of the
 * billing, local push and ad classes, and every call goes through receive, which appends a
 * rendered line to received, keeps the raw arguments by callback name and prints the line. Tests
 * call forget before a scenario, then read received for order and last for typed arguments.
 * getStatic and setStatic let tests clear static state such as a singleton before each run.
 */
package com.galreto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.galreto.android_billing_v3.FBNBillingClient;
import com.galreto.android_billing_v3.util.Product;
import com.galreto.android_billing_v3.util.PurchaseItem;
import com.galreto.facebookads.FbnFacebookAds;
import com.galreto.notifications.FBNLocalPush;
import com.galreto.videoads.FbnVideoAds;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's part, which its C++ code and its Activity play on a device: the launch activity, and shadows of
 * the classes with native callbacks that record (and print) what the game receives. The shadows are named
 * in robolectric.properties.
 */
public final class Game {
    /** The callbacks the game received, one line each, in order. */
    public static final List<String> received = new ArrayList<>();
    /**
     * Only the latest argument array per callback name is kept; a second call overwrites the
     * first, while received keeps both lines.
     */
    private static final Map<String, Object[]> lastArgs = new HashMap<>();

    private Game() {
    }

    /** The game's launch activity. */
    public static class MainActivity extends Activity {
    }

    /** Registers MainActivity as the launch activity, as the game's manifest does. */
    public static void registerLaunchActivity() {
        // Component for MainActivity in the test application's package, so intents resolved
        // against the package manager can find it.
        ComponentName main = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The IfNotPresent form makes repeated registration from several setup methods harmless.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // With ACTION_MAIN and CATEGORY_LAUNCHER the app's launch intent resolves to MainActivity,
        // which LocalPushTest expects a plain push's tap to open.
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Forgets what the game received. */
    public static void forget() {
        received.clear();
        // Both stores are static, so lines from an earlier test stay until this runs.
        lastArgs.clear();
    }

    /** The arguments of the latest call of the callback, or null when it was not called. */
    public static Object[] last(String callback) {
        return lastArgs.get(callback);
    }

    /** A static field of the project's code, to read or to set back to what a new process has. */
    public static Object getStatic(Class<?> owner, String name) {
        try {
            // A null receiver reads a static field; for an instance field, Field.get would throw a
            // NullPointerException instead.
            return field(owner, name).get(null);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test as an assertion error, so callers
            // need not catch checked exceptions.
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            field(owner, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        // setAccessible lets tests reach private fields such as FBNBillingClient's _instance;
        // setting a static final field still fails, surfacing as an AssertionError.
        field.setAccessible(true);
        return field;
    }

    /**
     * Example: receive("cppPurchaseCallback", 0, items) for one item with sku gem and order o1
     * records "cppPurchaseCallback(0, [gem o1])" and keeps the items array itself for last.
     */
    private static void receive(String callback, Object... args) {
        StringBuilder line = new StringBuilder(callback).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i > 0 ? ", " : "").append(show(args[i]));
        }
        received.add(line.append(')').toString());
        lastArgs.put(callback, args);
        System.out.println("game <- " + line);
    }

    private static String show(Object arg) {
        // Arrays render recursively as a bracketed list, so an empty product array shows as []; a
        // null argument is not an array and renders as "null".
        if (arg instanceof Object[]) {
            List<String> items = new ArrayList<>();
            for (Object item : (Object[]) arg) {
                items.add(show(item));
            }
            return items.toString();
        }
        if (arg instanceof Product) {
            // Only sku and price of a product, and sku and order id of a purchase, go into the
            // line, enough for tests to compare whole lines.
            return ((Product) arg).sku + " " + ((Product) arg).price;
        }
        if (arg instanceof PurchaseItem) {
            return ((PurchaseItem) arg).sku + " " + ((PurchaseItem) arg).orderId;
        }
        return String.valueOf(arg);
    }

    @Implements(FBNBillingClient.class)
    public static class Billing {
        @Implementation
        protected static void cppRequestDetailsCallback(Product[] products) {
            // The cast to Object passes the array as one argument; without it varargs would spread
            // the products into separate arguments.
            receive("cppRequestDetailsCallback", (Object) products);
        }

        @Implementation
        protected static void cppPurchaseCallback(int error, PurchaseItem[] items) {
            receive("cppPurchaseCallback", error, items);
        }

        @Implementation
        protected static void cppConsumeCallback(int error, PurchaseItem item) {
            receive("cppConsumeCallback", error, item);
        }
    }

    @Implements(FBNLocalPush.class)
    public static class LocalPush {
        @Implementation
        protected static void onPermissionResult(int result) {
            receive("onPermissionResult", result);
        }
    }

    @Implements(FbnFacebookAds.class)
    public static class FacebookAds {
        @Implementation
        protected static void onFacebookAdsReward(int reward) {
            receive("onFacebookAdsReward", reward);
        }
    }

    @Implements(FbnVideoAds.class)
    public static class VideoAds {
        @Implementation
        protected static void onGDPRStatusChanged() {
            receive("onGDPRStatusChanged");
        }

        @Implementation
        protected static void onInitializedAdMob() {
            receive("onInitializedAdMob");
        }

        @Implementation
        protected static void onLoadAdMobRewarded() {
            receive("onLoadAdMobRewarded");
        }

        @Implementation
        protected static void onRewardAdMob(int amount) {
            receive("onRewardAdMob", amount);
        }
    }
}
