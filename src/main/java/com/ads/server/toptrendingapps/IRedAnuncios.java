package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * An ad network. count is the network's position in the placement's order: a network that can't
 * show the ad hands on to the next one (count + 1) through CommonAds.
 */
interface IRedAnuncios {

    void inicializar(Context context, String idBanner, String idInterstitial, String idApp);

    void mostrarBanner(ViewGroup container, int count, String ubicacion);

    void cargarInterstitial(Activity activity);

    void mostrarInterstitial(int count, String ubicacion, boolean ignorarTiempos, Activity activity);
}
