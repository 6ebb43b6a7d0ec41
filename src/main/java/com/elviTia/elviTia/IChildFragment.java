package com.elviTia.elviTia;

/**
 * A page of MainActivity's pager; told when its page is selected and left.
 */
public interface IChildFragment {
    void onFragmentActivated();

    void onFragmentDeactivated();
}
