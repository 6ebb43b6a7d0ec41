package com.elviTia.elviTia.autodiscovery;

/**
 * Told on the main thread how an auto-discovery request ended.
 */
public interface IAutoDiscoveryListener {
    void onFailedAutoDiscovery();

    void isSyncingRequired(boolean value);

    void onSuccesfullAutoDiscovery();
}
