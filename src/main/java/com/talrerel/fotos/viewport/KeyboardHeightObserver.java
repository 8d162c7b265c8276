/*
 * Callback that receives a new keyboard height together with an orientation value.
 */
package com.talrerel.fotos.viewport;

public interface KeyboardHeightObserver {

    void onKeyboardHeightChanged(int height, int orientation);
}
