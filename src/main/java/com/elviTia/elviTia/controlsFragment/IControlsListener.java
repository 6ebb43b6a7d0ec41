package com.elviTia.elviTia.controlsFragment;

/**
 * Told by CommandsSender when the relay states have been read back.
 */
public interface IControlsListener {
    void refreshListView();
}
