package com.elviTia.elviTia.autodiscovery;

/**
 * Fetches the door controller's configuration document.
 */
public class AutoDiscoveryManager {
    private static AutoDiscoveryManager sInstance;

    public static AutoDiscoveryManager getInstance() {
        if (sInstance == null) {
            sInstance = new AutoDiscoveryManager();
        }
        return sInstance;
    }

    public void startAutoDiscoveryForSyncing(String url, String user, String password, IAutoDiscoveryListener listener) {
    }

    public void saveBackgroundSettings() {
    }
}
