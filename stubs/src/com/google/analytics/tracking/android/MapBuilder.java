/*
 * Stand-in for Google Analytics v3's MapBuilder (see EasyTracker): builds an event hit as the
 * parameter map the tracker sends.
 */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mHit = new LinkedHashMap<>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.mHit.put("&t", "event");
        builder.mHit.put("&ec", category);
        builder.mHit.put("&ea", action);
        builder.mHit.put("&el", label);
        if (value != null) {
            builder.mHit.put("&ev", value.toString());
        }
        return builder;
    }

    public Map<String, String> build() {
        return new LinkedHashMap<>(mHit);
    }
}
