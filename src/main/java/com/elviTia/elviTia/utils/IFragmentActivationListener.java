package com.elviTia.elviTia.utils;

/**
 * A wizard page that is told when the pager shows it.
 */
public interface IFragmentActivationListener {
    void onFragmentActivated();
}
