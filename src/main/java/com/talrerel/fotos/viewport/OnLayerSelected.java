package com.talrerel.fotos.viewport;

// declare the listener told when a layer is selected
public interface OnLayerSelected {

    // declare the on layer selected
    void onLayerSelected(Layer layer);
}
