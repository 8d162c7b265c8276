// Stand-in for the Unity Ads network, which can't be reached here (see ModuloSustituto).
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

class ModuloUnity extends ModuloSustituto {

    ModuloUnity() {
        super("Unity", Color.rgb(55, 71, 79));
    }

    void inicializarAct(Context context, String idBanner, String idInterstitial, String idIncentivado, String idApp, Activity activity, boolean testMode) {
        inicializar(context, idBanner, idInterstitial, idApp);
    }
}
