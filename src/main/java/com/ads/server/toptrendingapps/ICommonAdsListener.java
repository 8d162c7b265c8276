package com.ads.server.toptrendingapps;

/**
 * Told by CommonAds.inicializar: onStart when it begins, onInicialize once the timeout has passed.
 */
public interface ICommonAdsListener {

    void onStart();

    void onInicialize();
}
