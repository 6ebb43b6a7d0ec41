/*
 * Keeps dialogs in one static map for the whole process, keyed by string; each key can later be
 * asked whether its dialog is showing, or be dismissed, which also drops it from the map.
 */
package com.elviTia.elviTia.utils;

import android.app.Dialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialogs kept by key, so they can be dismissed before their window goes away.
 */
public class DialogsHolder {
    private static final Map<String, Dialog> sDialogs = new HashMap<>();

    public static void addDialogToCollection(String key, Dialog dialog) {
        sDialogs.put(key, dialog);
    }

    public static boolean isShowing(String key) {
        Dialog dialog = sDialogs.get(key);
        return dialog != null && dialog.isShowing();
    }

    public static void dismissDialog(String key) {
        Dialog dialog = sDialogs.remove(key);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void dismissAllRegisteredDialogs() {
        // The keys are copied first because dismissDialog removes entries, and removing while
        // looping over the live key set would throw ConcurrentModificationException.
        for (String key : sDialogs.keySet().toArray(new String[0])) {
            dismissDialog(key);
        }
    }
}
