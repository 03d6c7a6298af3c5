/*
 * Forwards one analytics event with its parameters, unpacked from a single pipe-separated string,
 * to FlurryAgent.
 */
package com.galreto.flurry;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends analytics events to Flurry.
 */
public class FbnFlurry {
    /**
     * Logs event with the parameters given as "key|value|key|value". A key without a value is dropped.
     */
    public static void LogEventParams(String event, String params) {
        Map<String, String> map = new HashMap<>();
        // The limit of -1 keeps trailing empty parts, so a key with an empty value still pairs up;
        // "k|1|x" splits into k, 1, x, and x is dropped because 2 + 1 < 3 fails.
        String[] parts = params.split("\\|", -1);
        for (int i = 0; i + 1 < parts.length; i += 2) {
            map.put(parts[i], parts[i + 1]);
        }
        FlurryAgent.logEvent(event, map);
    }
}
