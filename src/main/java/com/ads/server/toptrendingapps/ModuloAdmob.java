// Stand-in for the AdMob network, which can't be reached here (see ModuloSustituto). It also
// shows rewarded ads and keeps the user's answer to the consent form for the ads it shows.
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.graphics.Color;

class ModuloAdmob extends ModuloSustituto {

    boolean anunciosPersonalizados = false;

    ModuloAdmob() {
        super("AdMob", Color.rgb(21, 101, 192));
    }

    void setNewConsent(boolean personalizados, Activity activity) {
        anunciosPersonalizados = personalizados;
    }

    @Override
    String etiquetaExtra() {
        return anunciosPersonalizados ? " (personalized)" : " (non-personalized)";
    }

    /**
     * The reward is earned when the user has watched the ad to its Close control.
     */
    void mostrarIncentivado(int count, String ubicacion, Activity activity, AuxiliarIncentivado auxiliarIncentivado) {
        if (!inicializado) {
            CommonAds.mostrarSiguienteIncentivado(count + 1, ubicacion, activity, auxiliarIncentivado);
            return;
        }
        mostrarPantalla(activity, red + " rewarded " + ubicacion, auxiliarIncentivado::recompensaObtenida);
    }
}
