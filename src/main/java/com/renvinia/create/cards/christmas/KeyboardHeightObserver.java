/*
 * Callback contract for reporting a new keyboard height together with an orientation value.
 */
package com.renvinia.create.cards.christmas;

public interface KeyboardHeightObserver {

    void onKeyboardHeightChanged(int height, int orientation);


}
