package com.elviTia.elviTia;

/**
 * MainActivity's pages; an ordinal is the page index and matches SectionsPagerAdapter's titles.
 */
public enum EChildPage {
    Intercom,
    Controls,
    History
}
