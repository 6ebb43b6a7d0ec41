package com.elviTia.elviTia.autodiscovery;

/**
 * The wizard's pages in pager order.
 */
public enum EAutoDiscoveryPage {
    PresentationOfAutoDiscovery,
    ServerAndCredentials,
    MasterPassword,
    Completed
}
