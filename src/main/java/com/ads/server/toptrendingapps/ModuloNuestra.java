// Stand-in for the house ad network "Nuestra" (see ModuloSustituto). Its ads ship with the app, so
// its interstitial is ready without loading.
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

class ModuloNuestra extends ModuloSustituto {

    ModuloNuestra() {
        super("Nuestra", Color.rgb(183, 28, 28));
    }

    void inicializarAct(Activity activity, Context context) {
        inicializado = true;
        interstitialCargado = true;
    }
}
