package com.talrerel.fotos.viewport;

// declare the main keyboard height observer interface
public interface KeyboardHeightObserver {

    // declare the on keyboard height changed
    void onKeyboardHeightChanged(int height, int orientation);
}
