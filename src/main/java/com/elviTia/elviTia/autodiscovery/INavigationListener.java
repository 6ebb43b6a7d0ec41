package com.elviTia.elviTia.autodiscovery;

/**
 * How a wizard page moves the wizard to another page.
 */
public interface INavigationListener {
    void goToPage(EAutoDiscoveryPage page);
}
