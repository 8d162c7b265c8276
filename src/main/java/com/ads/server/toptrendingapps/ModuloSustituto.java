// Stand-in for an ad network, which can't be reached here. A banner is a placeholder labelled with
// the network's name; an interstitial is a full-screen placeholder with a close control. It
// reports to CommonAds as a network would: a network that is not ready hands on to the next one.
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

abstract class ModuloSustituto implements IRedAnuncios {

    /**
     * Network name, shown on every placeholder and used as this network's entry in
     * CommonAds.openAdsList.
     */
    final String red;
    /**
     * Background colour of every label this network draws.
     */
    private final int color;
    /**
     * Set only by inicializar; until then every banner is handed on and cargarInterstitial leaves
     * interstitialCargado false.
     */
    boolean inicializado = false;
    /**
     * Gate for mostrarInterstitial: while false, the interstitial goes to the next network instead
     * of showing.
     */
    boolean interstitialCargado = false;

    ModuloSustituto(String red, int color) {
        this.red = red;
        this.color = color;
    }

    @Override
    public void inicializar(Context context, String idBanner, String idInterstitial, String idApp) {
        inicializado = true;
    }

    @Override
    public void mostrarBanner(ViewGroup container, int count, String ubicacion) {
        // Not initialised: count + 1 lets CommonAds give the banner to the next network in the
        // placement's order.
        if (!inicializado) {
            CommonAds.mostrarSiguienteBanner(container, count + 1, ubicacion);
            return;
        }
        // Clears whatever the container held, such as an earlier banner, so only this label
        // remains.
        container.removeAllViews();
        container.addView(etiqueta(container.getContext(), red + " banner " + ubicacion),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void cargarInterstitial(Activity activity) {
        // A load succeeds only when the network is initialised, and nothing here retries a load
        // made too early.
        interstitialCargado = inicializado;
    }

    @Override
    public void mostrarInterstitial(int count, String ubicacion, boolean ignorarTiempos, Activity activity) {
        if (!interstitialCargado) {
            CommonAds.mostrarSiguienteInterestitial(count + 1, ubicacion, ignorarTiempos, activity);
            return;
        }
        // Only interstitials that keep the timing report to CommonAds the moment they were shown;
        // those with ignorarTiempos leave it as it was.
        if (!ignorarTiempos) CommonAds.setAnuncioMostradoAhora();
        // The name stays in openAdsList until Close removes it in the callback below.
        CommonAds.openAdsList.add(red);
        mostrarPantalla(activity, red + " interstitial " + ubicacion, () -> {
            // Runs on Close: the ad is no longer open and CommonAds is told the interstitial has
            // finished.
            CommonAds.openAdsList.remove(red);
            CommonAds.setInterstitialFinished(true);
        });
    }

    /**
     * Hook for subclasses to append text to each label; ModuloAdmob appends its consent state.
     */
    String etiquetaExtra() {
        return "";
    }

    /**
     * Full-screen placeholder over the activity; its Close control removes it and runs alCerrar.
     */
    void mostrarPantalla(Activity activity, String texto, Runnable alCerrar) {
        FrameLayout pantalla = new FrameLayout(activity);
        // Clickable so touches on the placeholder never reach the activity's views beneath it.
        pantalla.setClickable(true);
        pantalla.addView(etiqueta(activity, texto), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView cerrar = new TextView(activity);
        cerrar.setText("Close");
        cerrar.setTextSize(20);
        cerrar.setTextColor(Color.BLACK);
        cerrar.setBackgroundColor(Color.WHITE);
        cerrar.setPadding(24, 12, 24, 12);
        cerrar.setOnClickListener(v -> {
            ((ViewGroup) pantalla.getParent()).removeView(pantalla);
            // The placeholder is taken off the screen first, and only then does alCerrar run.
            alCerrar.run();
        });
        pantalla.addView(cerrar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // addContentView lays the placeholder over the activity's existing content instead of
        // replacing it.
        activity.addContentView(pantalla, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private TextView etiqueta(Context context, String texto) {
        TextView etiqueta = new TextView(context);
        // etiquetaExtra is read each time a label is built, so a label shows the state at that
        // moment.
        etiqueta.setText(texto + etiquetaExtra());
        etiqueta.setTextSize(18);
        etiqueta.setGravity(Gravity.CENTER);
        etiqueta.setTextColor(Color.WHITE);
        etiqueta.setBackgroundColor(color);
        return etiqueta;
    }
}
