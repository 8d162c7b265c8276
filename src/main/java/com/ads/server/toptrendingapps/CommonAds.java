/*
 * Sets up three ad modules, keeps a downloaded ad configuration cached on the device, and routes
 * banner, interstitial and rewarded requests through each placement's ordered list of network
 * names. inicializar checks connectivity and requests consent, refreshes the cached JSON when it
 * is older than hoursToRenew, parses it into app_data, creates the admob, unity and nuestra
 * modules, sets inicializado and preloads interstitials. The display methods read app_data and the
 * modules, so they start initialization themselves when app_data is still null and show nothing on
 * that call. Interstitial pacing depends on shared static state: interstitialFinished,
 * tiempo_bloqueo, tiempo_ultimo_anuncio, contador_de_anuncios and ignoreModuleList. Consent forms,
 * an install ping, rate-us overlays and the persisted rate-us counter are handled through the same
 * static fields and SharedPreferences.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

/**
 * Clase principal, contiene todos los metodos
 */

public class CommonAds {
    /**
     * Log tag for ordinary messages; TAG_E below is used for consent errors.
     */
    final static String TAG = "SDK_INFO";
    final static String TAG_E = "SDK_INFO_ERROR";

    //Valores de la aplicacion
    static int id_app = 1315;
    /**
     * Sent with id_app and user as query parameters by getJsonAppData to select this app's
     * configuration.
     */
    static int version_app = 8;
    /**
     * Publisher id derived in inicializar from admob_banner_id; it is null until then and is the
     * only id passed to the consent info request.
     */
    static String id_editor;
    /**
     * Not assigned or read anywhere in this class.
     */
    static String id_banner;
    /**
     * Page URL handed to the consent form builder; if it cannot be parsed as a URL the builder
     * receives null instead.
     */
    static String privacy = "https://privacy.example/htmls/privacy.html";
    /**
     * Account name sent as the user query parameter of the configuration request.
     */
    static String user = "admin";

    //Ruta de la politica de privacidad en assets
    static String urlPrivacyAssets = "privacy_policy.html";


    //ID de los modulos
    static String admob_banner_id = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Production interstitial unit passed to the admob module by inicializar; inicializarTest
     * substitutes the _test value.
     */
    static String admob_interstitial_id = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Passed as the fourth argument of admob.inicializar in normal mode; the test path passes
     * admob_incentivado_id_test in that position instead.
     */
    static String admob_app_id = "ca-app-pub-0000000000000000~0000000000";
    /**
     * Not passed to any module in the normal initialization path shown here.
     */
    static String admob_incentivado_id = "ca-app-pub-3940256099942544/5224354917";

    /**
     * Values inicializarTest hands to the admob module in place of the production ids above.
     */
    static String admob_banner_id_test = "ca-app-pub-3940256099942544/6300978111";
    /**
     * Test interstitial unit used only by inicializarTest.
     */
    static String admob_interstitial_id_test = "ca-app-pub-3940256099942544/8691691433";
    /**
     * Passed by inicializarTest as the fourth argument of admob.inicializar.
     */
    static String admob_incentivado_id_test = "ca-app-pub-3940256099942544/5224354917";


    /**
     * Placement names passed together to ModuloUnity.inicializarAct by both initialization paths.
     */
    static String unity_banner_id = "banner";
    static String unity_interstitial_id = "video";
    static String unity_incentivado_id = "rewardedVideo";
    /**
     * App id passed to ModuloUnity.inicializarAct by both initialization paths.
     */
    static String unity_app_id = "0000000";

    /**
     * The facebook fields are not read by any method in this class.
     */
    static String facebook_app_id = "";
    static String facebook_banner_id = "";
    static String facebook_interstitial_id = "";

    //Modulos
    static IRedAnuncios admob;
    /**
     * The module fields stay null until an online initialization reaches module creation; every
     * display path checks inicializado before touching them.
     */
    static IRedAnuncios unity;
    /**
     * Handles both its own requests and every network name the routing switches do not recognise.
     */
    static IRedAnuncios nuestra;

    //Booleanos necesarios para funcionamiento interno

    static boolean inicializado = false;
    /**
     * Set at the start of each initialization; the display methods and getVariableEspecial test it
     * so that, while app_data is still null, repeated calls do not start a second initialization.
     */
    static boolean inicializando = false;
    /**
     * Becomes true once a consent info update succeeds; until then loadConsent shows an error
     * toast instead of building a form.
     */
    static boolean canLoadConsent = false;


    /**
     * Parsed configuration; null until fileToObject succeeds, and replaced by recargar after a
     * fresh download.
     */
    static AuxiliarApp app_data;
    /**
     * Set when interstitial preloading has been requested from both modules.
     */
    static boolean interCargados = false;
    /**
     * True when no interstitial is in progress. mostrarInterstitial only routes a new request
     * while it is true and flips it to false first; every path that ends up showing nothing sets
     * it back.
     */
    static boolean interstitialFinished = true;
    /**
     * Set by cargarIncentivado once it runs while initialized and online.
     */
    static boolean incentivadoCargado = false;

    //Estado interno
    static private ConsentForm consentFormRef;
    /**
     * Alternation memory for interstitials. A name is added when its network is asked to show and
     * removed the next time routing reaches it, which then skips to the next position. With order
     * [AdMob, Unity, Nuestra]: call 1 adds AdMob and shows it; call 2 removes AdMob, moves to
     * Unity, adds it and shows it; call 3 finds AdMob absent and shows it again.
     */
    static ArrayList<String> ignoreModuleList = new ArrayList<>();
    /**
     * isInterstitialBlocked clears a stuck interstitial only while this list is empty; both block
     * resets empty it.
     */
    static ArrayList<String> openAdsList = new ArrayList<>();
    /**
     * Reposts the connectivity poller from createRunnabler every 20 seconds.
     */
    private static Handler handler = new Handler();
    /**
     * Reposts the interstitial preload poller every 10 seconds.
     */
    private static Handler handlerCargarInter = new Handler();
    /**
     * Reposts the rewarded poller every 5 seconds.
     */
    private static Handler handlerCargarIncentivado = new Handler();

    //Contadores necesarios
    static long tiempo_ultimo_anuncio = 0;
    /**
     * Millisecond timestamp taken when an interstitial starts (setInterstitialFinished(false)); 0
     * means none is pending. Both block checks measure elapsed time from this value.
     */
    static long tiempo_bloqueo = 0;
    /**
     * Number of interstitial pacing checks that have passed; tiempoCompletado uses it minus one as
     * the index into tiempo_entre_inters.
     */
    static int contador_de_anuncios = 0;
    /**
     * Rate-us prompt counter, stored in adsPrefs so it survives restarts.
     */
    static int contador_de_anuncios_rateus = 0;

    //Vistas
    static RateUs rateUs;
    /**
     * The overlays are kept here so the hide methods can set them to GONE later.
     */
    static ThanksForRate thanksForRate;

    /**
     * Set to true by inicializarTest.
     */
    static boolean testMode = false;

    /**
     * Fallback configuration that fileToObject parses when nothing is cached. It is a single JSON
     * object, the same shape objectToFile stores, whereas the server response is an array that
     * readJsonAppData unwraps.
     */
    static String defaultJson = "{\"_id\":\"61791081ae3573427b092de2\",\"user\":\"admin\",\"id\":1315,\"nombre\":\"Crea Tarjetas Navidad\",\"version\":\"6\",\"plataforma\":\"Android\",\"variables_especiales\":\"\",\"tiempo_entre_inter\":60,\"tiempo_entre_inters\":[\"\"],\"categories\":[\"Aplicación\",\"Navidad\"],\"ubicaciones\":[{\"id_ubicacion\":\"1315-6-Banner-728x90px-1\",\"nombre_ubicacion\":\"Banner\",\"resolucion_ubicacion\":\"728 x 90px\",\"orden_redes\":[\"AdMob\",\"Nuestra\",\"Unity\"],\"descripcion\":\"\"},{\"id_ubicacion\":\"1315-6-Interstitial-720x1080px-1\",\"nombre_ubicacion\":\"Interstitial\",\"resolucion_ubicacion\":\"720 x 1080px\",\"orden_redes\":[\"AdMob\",\"Unity\",\"Nuestra\"],\"descripcion\":\"\",\"ignorarTiempos\":false},{\"id_ubicacion\":\"1315-6-Interstitial-720x1080px-2\",\"nombre_ubicacion\":\"Interstitial\",\"resolucion_ubicacion\":\"720 x 1080px\",\"orden_redes\":[\"Nuestra\"],\"descripcion\":\"Mas Apps\",\"ignorarTiempos\":true}]}";

    /**
     * Cache age limit in hours: 0.5 means a configuration saved more than 30 minutes ago is
     * downloaded again.
     */
    static float hoursToRenew = 0.5f;

    /**
     * Initializes with no listener and the default listener delay.
     */
    public static void inicializar(Activity context) {
        inicializar(context, null);
    }
    /**
     * A timeout of -1 makes launchHandler use its 2000 ms default.
     */
    public static void inicializar(Activity context, ICommonAdsListener commonAdsListener){
        inicializar(context, commonAdsListener, -1);
    }

    /**
     * Steps: listener onStart, schedule onInicialize, then either defer to a polling thread when
     * offline or run the full online setup. onInicialize fires after the delay whatever the
     * outcome, so a listener cannot rely on inicializado being true at that point.
     */
    public static void inicializar(Activity context, ICommonAdsListener commonAdsListener, int timeout){
        inicializando = true;

        // Derives the publisher id for the consent request from the banner unit id, for example
        // "ca-app-pub-123/456" becomes "pub-123". It must run before inicializarConsent, which
        // reads id_editor.
        id_editor = admob_banner_id.replaceAll("ca-app-","");
        id_editor = id_editor.replaceAll("\\/.*","");

        if (commonAdsListener!= null){
            commonAdsListener.onStart();
        }
        launchHandler(commonAdsListener, timeout);

        // The device id is read only for the debug log below.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        Log.d("SDK_INFO_KEY", "ID: "+ androidId);

        // Offline: createRunnabler polls until the device is online and then calls
        // inicializar(activity) again, without the listener.
        if(!CommonAds.isOnline(context.getApplicationContext())){
            CommonAds.createRunnabler(context.getApplicationContext(), context);
        }else{
            inicializarConsent(context.getApplicationContext(), context);
            // Loads the persisted rate-us counter before any showRateUsOrShowInterstitial call can
            // use it.
            getContadorRateUs(context);
            Log.d("SDK_INFO-INTERNET", "Con internet");
            try{
                // getJsonAppData is asynchronous, so the fileToObject call below still reads the
                // previous cache or defaultJson; the downloaded configuration replaces app_data
                // later through recargar.
                if (renewData(context.getApplicationContext()))
                    getJsonAppData(context.getApplicationContext());
                // When the stored JSON has the wrong shape, Gson's getAs calls throw
                // IllegalStateException, which is handled by the catch below.
                app_data = fileToObject(context.getApplicationContext());
                //Modulos
                admob = new ModuloAdmob();
                admob.inicializar(context.getApplicationContext(), admob_banner_id, admob_interstitial_id, admob_app_id);
                unity = new ModuloUnity();
                ((ModuloUnity) unity).inicializarAct(context.getApplicationContext(), unity_banner_id, unity_interstitial_id, unity_incentivado_id, unity_app_id, context, false);
                nuestra = new ModuloNuestra();
                ((ModuloNuestra) nuestra).inicializarAct(context, context.getApplicationContext());
                // Set only after all three modules exist, so any check of inicializado also
                // guarantees the module fields are assigned.
                inicializado = true;
                // Starts interstitial preloading right away; if the device went offline in the
                // meantime this falls back to the 10-second poller.
                CommonAds.cargarInterstial(context.getApplicationContext(), context);
            }catch(IllegalStateException e){
                e.printStackTrace();
                // Retries through the polling thread; because the device is online its first run
                // calls inicializar again straight away.
                CommonAds.createRunnabler(context.getApplicationContext(), context);
            }
        }
    }

    /**
     * Test-mode initialization with no listener.
     */
    public static void inicializarTest(Activity context) {
        inicializarTest(context, null);
    }
    public static void inicializarTest(Activity context, ICommonAdsListener commonAdsListener){
        inicializarTest(context, commonAdsListener, -1);
    }

    /**
     * Same sequence as inicializar, with testMode set, a warning toast shown, test unit ids given
     * to the admob module and true passed to the unity module.
     */
    public static void inicializarTest(Activity context, ICommonAdsListener commonAdsListener, int timeout){
        inicializando = true;
        testMode = true;
        Toast.makeText(context.getApplicationContext(), "El modo test esta activado. Recuerda desactivarlo antes de subir tu app.", Toast.LENGTH_LONG).show();
        id_editor = admob_banner_id.replaceAll("ca-app-","");
        id_editor = id_editor.replaceAll("\\/.*","");

        if (commonAdsListener!= null){
            commonAdsListener.onStart();
        }
        launchHandler(commonAdsListener, timeout);

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        Log.d("SDK_INFO_KEY", "ID: "+ androidId);

        if(!CommonAds.isOnline(context.getApplicationContext())){
            // Offline recovery calls the production inicializar, not inicializarTest, once
            // connectivity returns.
            CommonAds.createRunnabler(context.getApplicationContext(), context);
        }else{

            inicializarConsent(context.getApplicationContext(), context);
            getContadorRateUs(context);
            Log.d("SDK_INFO-INTERNET", "Con internet");
            try{

                if (renewData(context.getApplicationContext()))
                    getJsonAppData(context.getApplicationContext());
                app_data = fileToObject(context.getApplicationContext());
                //Modulos
                admob = new ModuloAdmob();
                // Test ids replace the production unit ids for the admob module.
                admob.inicializar(context.getApplicationContext(), admob_banner_id_test, admob_interstitial_id_test, admob_incentivado_id_test);
                unity = new ModuloUnity();
                ((ModuloUnity) unity).inicializarAct(context.getApplicationContext(), unity_banner_id, unity_interstitial_id, unity_incentivado_id, unity_app_id, context, true);
                nuestra = new ModuloNuestra();
                ((ModuloNuestra) nuestra).inicializarAct(context, context.getApplicationContext());
                // As in inicializar, set only after all modules have been created.
                inicializado = true;
                CommonAds.cargarInterstial(context.getApplicationContext(), context);
            }catch(IllegalStateException e){
                e.printStackTrace();
                CommonAds.createRunnabler(context.getApplicationContext(), context);
            }
        }
    }

    /**
     * Reports whether module setup has completed.
     */
    public static boolean isInicialized(){
        return inicializado;
    }

    /**
     * Metodo interno para esperar a tener internet y reintentar la inicializacion
     * @param context contexto de la app
     * @param current actividad actual
     */
    static void createRunnabler(Context context, Activity current){
        // Local poller. Its first run happens on a new thread; whenever it finds the device
        // offline it reposts itself on handler every 20 seconds, and once online it calls
        // inicializar(activity) with no listener.
        class runnabler implements Runnable{
            Context context;
            Activity activity;
            runnabler(Context context, Activity activity){
                this.context = context;
                this.activity = activity;
            }
            @Override
            public void run() {
                // Without both references there is nothing to re-initialize, so it logs and stops
                // polling.
                if(context== null || activity==null){
                    Log.d(TAG, "Me faltan datos: runnabler");
                }else{
                    Log.d(TAG, "Esperando que cargue internet");
                    if(!CommonAds.isOnline(context)){
                        Log.d("SDK_INFO-INTERNET", "Sin Internet");
                        handler.postDelayed(this, 20000);
                    }else{
                        Log.d("SDK_INFO-INTERNET", "Con internet");
                        CommonAds.inicializar(activity);
                    }
                }
            }
        }

        // The first check runs on a separate thread because isOnline blocks while it waits for the
        // socket test.
        Thread t = new Thread(new runnabler(context, current));
        t.start();
    }

    /**
     * Metodo interno para esperar a la inicializacion y despues cargar el intersticial
     * @param context contexto de la app
     * @param current actividad actual
     */
    static void createRunnablerCargarInter(Context context, Activity current){
        // Local poller that keeps retrying until both initialization and connectivity hold, and
        // then preloads through cargarInterstial.
        class runnablerCargarInter implements Runnable{
            Context context;
            Activity activity;
            runnablerCargarInter(Context context, Activity activity){
                this.context = context;
                this.activity = activity;
            }
            @Override
            public void run() {
                Log.d(TAG, "Esperando que cargue internet");
                // Polls every 10 s until initialization completes and the device is online, then
                // preloads.
                if(!inicializado || !isOnline(context)){
                    handlerCargarInter.postDelayed(this, 10000);
                }else{
                    CommonAds.cargarInterstial(context, activity);
                }
            }
        }
        // Starts the first check off the calling thread because isOnline blocks.
        Thread t = new Thread(new runnablerCargarInter(context, current));
        t.start();
    }

    /**
     * Metodo para detectar si hay internet de manera rapida y segura
     * @param context contexto de la app
     * @return true si hay internet, false en caso contrario
     */
    public static boolean isOnline(Context context) {

        // Needs both the system's active network report and a real socket connection; a device
        // that reports itself connected but cannot reach the host counts as offline.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the check below handles
        // that case.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        //netInfo es null si no hay red activa
        return (netInfo != null && netInfo.isConnected()) && isInternetAvailable();
    }

    /**
     * Metodo para  detectar si estas en Europa
     * @param context contexto de la app
     * @return true si estas en Europa en caso contrario false
     */
    public static boolean imInEurope(Context context){

        try {
            // Any exception from the consent SDK yields true, which treats the user as being
            // inside the region.
            return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
        }catch (Exception e){
            Log.d("imInEurope catch", "Algo fallo! T.T");
            return true;
        }
    }

    /**
     * True when no interstitial is currently being shown or routed.
     */
    public static boolean isInterstitialFinished() {
        return interstitialFinished;
    }

    /**
     * Starting an interstitial (false) stamps tiempo_bloqueo with the current time and finishing
     * (true) resets it to 0, so both block timeouts measure from the moment routing began.
     */
    static void setInterstitialFinished(boolean finished) {
        if(finished){
            eraseBlockTime();
        }else{
            setBlockTime();
        }
        interstitialFinished = finished;
    }



    static boolean isInternetAvailable() {
        // One-element array so the lambda running on the worker thread can hand its result back.
        final boolean[] hasInternet = {false};
        // The latch makes the check synchronous: the caller blocks until the worker counts it
        // down.
        final CountDownLatch latch = new CountDownLatch(1);

        new Thread(() -> {
            try {
                Socket socket = new Socket();
                try {
                    // The address is a setting (8.8.8.8:53 by default), so runs and tests can
                    // point the check at this machine.
                    socket.connect(new InetSocketAddress(System.getProperty("commonads.online.host", "8.8.8.8"),
                            Integer.getInteger("commonads.online.port", 53)), 3500);
                    // Reached only when the connection succeeds within the 3500 ms timeout.
                    hasInternet[0] = true;
                } catch (IOException e) {
                    Log.d("SDK_INFO_INT", e.getMessage() + " ASD");
                    hasInternet[0] = false;
                } finally {
                    // Closing can throw as well; that IOException is caught by the outer handler
                    // and also reports false.
                    socket.close();
                }
            } catch (IOException e) {

                Log.d("SDK_INFO_INT", e.getMessage() + " ASD2");
                hasInternet[0] = false;
                e.printStackTrace();
            } finally {
                // Counted down in finally so await returns even when the worker throws.
                latch.countDown();
            }
        }).start();

        try {
            latch.await(); // Espera hasta que la rutina en segundo plano haya finalizado
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // If the wait is interrupted the value may still be the initial false.
        return hasInternet[0];
    }

    /**
     * Metodo interno para solicitar el consentimiento al usuario (Solo Europa)
     * @param context: contexto de la app
     */
    private static void inicializarConsent(Context context, Activity activity) {
        // Shared consent state is fetched with the application context passed in by inicializar.
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        // Uses the publisher id that inicializar derives before calling this method.
        String[] publisherIds = {id_editor};

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                canLoadConsent = true;

                // Only an unknown status inside the region, or where the region is unknown, opens
                // the form automatically; an already stored status is left as it is.
                if(consentStatus== ConsentStatus.UNKNOWN){
                    if(consentInformation.isRequestLocationInEeaOrUnknown()) {
                        loadConsentOriginal(activity);
                    }
                }
            }
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.d(TAG_E,"Error onFailedToUpdateConsentInfo: "+errorDescription);
            }
        });


    }

    /**
     * Builds a form offering both personalized and non-personalized ads and loads it
     * asynchronously; the loaded callback shows it through showConsent.
     */
    static void loadConsentOriginal(Activity activity){
        URL privacyURL = null;
        try {
            // If the URL is malformed, privacyURL stays null and that null goes to the builder.
            privacyURL = new URL(privacy);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The static field holds the form until it closes or fails, so it is not collected while it
        // loads or shows, and then lets the activity go. onConsentFormLoaded re-reads it.
        consentFormRef = new ConsentForm.Builder(activity, privacyURL)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        Log.d(TAG+"Consent", "Cargado el consentForm");
                        if ((consentFormRef!= null)) {

                            // Shows the form stored in the field rather than a local reference, so
                            // a form cleared by an error is not shown.
                            showConsent(consentFormRef, activity);
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        Log.d(TAG+"Consent", "Abierto el consentForm");
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        Log.d(TAG+"Consent", "Cerrado el consentForm");
                        consentFormRef = null;
                        // Stores the chosen status and then tells the admob module whether
                        // personalized ads are allowed; this cast assumes admob has already been
                        // created as a ModuloAdmob.
                        ConsentInformation.getInstance(activity).setConsentStatus(consentStatus);
                        if (consentStatus.equals(ConsentStatus.PERSONALIZED)){
                            ((ModuloAdmob) admob).setNewConsent(true, activity);
                        }else{
                            ((ModuloAdmob) admob).setNewConsent(false, activity);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.d("SDK_INFO_ERROR","Error en el consentForm, error: "+ errorDescription);
                        // Dropping the reference releases the form and the activity it holds.
                        consentFormRef = null;
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        // load is asynchronous; the form appears from onConsentFormLoaded.
        if(consentFormRef!= null)
            consentFormRef.load();
    }

    /**
     * Metodo para cargar un formulario de consentimiento manualmente, tienes que asegurarte segun el
     * metodo cargar consentimiento que ha de cargarse de manera correcta
     * @param context: contexto de la app
     * @param activity: actividad en la que queremos cargar el formulario
     */
    public static void loadConsent(Context context, Activity activity){

        // User-triggered version of the consent form. It checks connectivity first, then whether
        // consent info was updated successfully, and only then builds the same form as
        // loadConsentOriginal.
        if(!isOnline(context)){
            Toast.makeText(context, "No internet access to change your Ads Settings",Toast.LENGTH_LONG).show();
        }else if(!canLoadConsent){
            // canLoadConsent is still false, meaning the earlier consent info update failed or has
            // not finished.
            Toast.makeText(context, "Error trying to connect with Google servers, please try again later.", Toast.LENGTH_LONG).show();
        }else{
            URL privacyURL = null;
            try {
                privacyURL = new URL(privacy);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            consentFormRef = new ConsentForm.Builder(activity, privacyURL)
                    .withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormLoaded() {
                            Log.d(TAG+"Consent", "Cargado el consentForm");
                            if ((consentFormRef!= null)) {

                                showConsent(consentFormRef, activity);
                            }
                        }

                        @Override
                        public void onConsentFormOpened() {
                            Log.d(TAG+"Consent", "Abierto el consentForm");
                        }

                        @Override
                        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            Log.d(TAG+"Consent", "Cerrado el consentForm");
                            // Releases the form once the user has chosen.
                            consentFormRef = null;
                            ConsentInformation.getInstance(activity).setConsentStatus(consentStatus);
                            if (consentStatus.equals(ConsentStatus.PERSONALIZED)){
                                ((ModuloAdmob) admob).setNewConsent(true, activity);
                            }else{
                                ((ModuloAdmob) admob).setNewConsent(false, activity);
                            }
                        }

                        @Override
                        public void onConsentFormError(String errorDescription) {
                            Log.d("SDK_INFO_ERROR","Error en el consentForm, error: "+ errorDescription);
                            consentFormRef = null;
                        }
                    })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build();
            // Loading finishes asynchronously and shows the form through showConsent.
            if(consentFormRef!= null)
                consentFormRef.load();
        }
    }

    /**
     * Skips a null form, a form already on screen, or an activity that is finishing; any exception
     * thrown by show is logged and ignored.
     */
    static void showConsent(ConsentForm consentForm, Activity activity){
        if(consentForm!= null && !consentForm.isShowing() && !activity.isFinishing()) {
            try {
                consentForm.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Metodo interno para medir la instalacion de la app
     * @param context: conteto de la app
     */
  static void estaInstalada(Context context){
        // Install flag store: instalada becomes true only after installSender gets a successful
        // response, so the ping is sent again on each reload until one succeeds.
        SharedPreferences sharedPreferences = context.getSharedPreferences("insPrefs", Activity.MODE_PRIVATE);
      Log.d(TAG, sharedPreferences.getBoolean("instalada", false)+ "");
      // The query carries the app id, name, platform and version from app_data, the locale country
      // in both c and l, and the device id.
      if(!sharedPreferences.getBoolean("instalada", false)){
          Log.d(TAG,"https://analytics.example/analytic-recieve?i="+ app_data.getId()+"&n="+app_data.getNombre()+"&p="+app_data.getPlataforma()+"&c="+context.getResources()
                  .getConfiguration().locale.getCountry().toUpperCase()+"&l="+context.getResources().getConfiguration().locale.getCountry().toUpperCase()+"&d="+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)+
                  "&v="+app_data.getVersion());
          // Sent asynchronously; installSender records the flag on success.
          new installSender(context).execute("https://analytics.example/analytic-recieve?i="+ app_data.getId()+"&n="+app_data.getNombre()+"&p="+app_data.getPlataforma()+"&c="+context.getResources()
                  .getConfiguration().locale.getCountry().toUpperCase()+"&l="+context.getResources().getConfiguration().locale.getCountry().toUpperCase()+"&d="+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)+
                  "&v="+app_data.getVersion());
      }
  }

    /**
     * Metodo interno para recargar la AppData
     * @param context: contexto de la aplicación
     */
  static void recargar(Context context){
        // In this class it is reached from DownloadJsonFile.onPostExecute, after objectToFile has
        // saved the new configuration, so app_data picks up the fresh data and the install ping
        // runs with it.
        try {
            app_data = fileToObject(context);
            Log.d("SDK_INFO_234", app_data.toString());
            estaInstalada(context);
        }catch(IllegalStateException e){e.printStackTrace();}

  };

    /**
     * Metodo principal para mostrar AdView
     * @param container la posicion donde se insertará el AdView, de tamaño {@code Fill_Parent}
     *                  sino lo tiene se aconseja crear uno
     * @param ubicacion el nombre de la ubicacion
     * @param c contexto de la app
     * @param activity actividad actual
     */
  public static void mostrarBanner(ViewGroup container, String ubicacion, Context c, Activity activity){
      // Before configuration exists this call only starts initialization, so the caller has to
      // request the banner again later.
      if (app_data == null){
          Log.d("SDK_INFO_INTERSTITIAL", "app data no inicializada, inicializando");
          if (!inicializando) {
              inicializar(activity);
          }
      }else if(isOnline(c) && inicializado){
          Log.d("SDK_INFO",app_data.getOrdenRedes("Banner", ubicacion).toString());
          // Position 0 of the placement's Banner network list decides the module; a name not
          // listed in the cases goes to nuestra.
          switch (app_data.getOrdenRedes("Banner", ubicacion).get(0)){
              case "AdMob":
                  admob.mostrarBanner(container, 0, ubicacion);
                  break;
              case "Unity":
                  unity.mostrarBanner(container, 0, ubicacion);
                  break;
              case "Nuestra":
                  nuestra.mostrarBanner(container, 0, ubicacion);
                  break;
              default:
                  Log.d("SDK_INFO", "No se ha encontrado ningun match");
                  nuestra.mostrarBanner(container, 0, ubicacion);
                  break;
          }
      }else{
          Log.d(TAG, "Esperando que cargue internet");
      }

   }


    /**
     * Metodo interno, necesario recoger si ha fallado la carga del ultimo anuncio para mostrar el
     * siguiente
     * @param count posicion en la lista de redes donde se mostrara
     * @param container padre del Adview
     * @param ubicacion ubicacion del modulo
     */
    static void mostrarSiguienteBanner(ViewGroup container, int count, String ubicacion) {
        Log.d(TAG, "unity "+ count);
        // When count passes the end of the list nothing is shown and the container is left
        // unchanged.
        if(app_data.getOrdenRedes("Banner", ubicacion).size()>count){
            Log.d(TAG, "unity "+ app_data.getOrdenRedes("Banner", ubicacion).get(count));
            // count is forwarded so the chosen module knows its own position in the list.
            switch (app_data.getOrdenRedes("Banner", ubicacion).get(count)){
                case "AdMob":
                    admob.mostrarBanner(container, count, ubicacion);
                    break;
                case "Unity":
                    unity.mostrarBanner(container, count, ubicacion);
                    break;
                case "Nuestra":
                    nuestra.mostrarBanner(container, count, ubicacion);
                    break;
                default:
                    Log.d(TAG, "No se ha encontrado ningun match");
                    nuestra.mostrarBanner(container, count, ubicacion);
                    break;
            }
        }
    }

    /**
     * Metodo principal para eliminar un Adview de la jerarquia de vistas de un ViewGroup
     * @param container ViewGroup que se quiere remover
     */

    public static void ocultarBanner(ViewGroup container) {
        // Removes every child of the container, not only the ad view.
        container.removeAllViews();
    }

    /**
     * Only the admob and unity modules are asked to preload; when not ready, the 10-second poller
     * retries until both conditions hold.
     */
    public static void cargarInterstial(Context context, Activity activity) {
        if(inicializado && isOnline(context)) {
            admob.cargarInterstitial(activity);
            unity.cargarInterstitial(activity);
            interCargados = true;
        }else{
            Log.d(TAG, "Esperando que cargue internet");
            createRunnablerCargarInter(context, activity);
        }

    }

    /**
     * Routes one interstitial for a placement. It first clears stuck state, drops the call if an
     * interstitial is still running, marks one as started, checks pacing, then picks the network
     * at position 0 through the ignoreModuleList alternation.
     */
    public static void mostrarInterstitial(String ubicacion, Activity activity) {

        Log.d(TAG + "_INTERSTITIAL", "inter saliendo");
        // Without configuration the call only starts initialization and shows nothing.
        if (app_data == null) {
            Log.d("SDK_INFO_INTERSTITIAL", "app data no inicializada, inicializando");
            if (!inicializando) {
                inicializar(activity);
            }
        } else {

            // Hard reset: more than 5 seconds since routing began, still unfinished, and no
            // entries in openAdsList. For example, routing at t=0 with nothing opened is cleared
            // by a call at t=6 s.
            if (isInterstitialBlocked()) {
                Log.d("InterInter", "estaba bloquiado");
                tiempo_ultimo_anuncio = 0;
                setInterstitialFinished(true);
                CommonAds.openAdsList.clear();
            }

            // Soft reset: more than 2 seconds since routing began while still unfinished, whatever
            // openAdsList holds.
            if (!CommonAds.isInterstitialFinished() && isInterstitialSoftBlocked()) {
                Log.d("InterInter", "estaba Soft-bloquiado");
                tiempo_ultimo_anuncio = 0;
                setInterstitialFinished(true);
                CommonAds.openAdsList.clear();
            }

            // An interstitial is still in progress, so this request is dropped.
            if (!CommonAds.isInterstitialFinished()) {
                Log.d("SDK_INFO_INTERSTITIAL", "inter no acabado");
            } else {
                // Marked as started before routing so overlapping calls are dropped; every branch
                // below that shows nothing sets it back to true.
                setInterstitialFinished(false);
                Log.d("SDK_INFO_INTERSTITIAL", "inter no cancelado");
                if (inicializado && isOnline(activity.getApplicationContext())) {
                    // When the placement ignores timing, the short-circuit skips tiempoCompletado,
                    // so its counter is not advanced for that request.
                    if (app_data.getIgnorarUbicacion(ubicacion) || tiempoCompletado()) {
                        // Position 0 of the Interstitial list; the alternation below can push the
                        // request on to position 1.
                        switch (app_data.getOrdenRedes("Interstitial", ubicacion).get(0)) {
                            case "AdMob":
                                if (ignoreModuleList.indexOf("AdMob") != -1) {
                                    Log.d("InterInter", "Ignorado por bloquiar Admob");
                                    ignoreModuleList.remove("AdMob");
                                    // This network served the previous request, so the name is
                                    // removed and routing continues at position 1.
                                    mostrarSiguienteInterestitial(1, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                                } else {
                                    ignoreModuleList.add("AdMob");
                                    // The position, the placement's timing flag and the activity
                                    // are passed on to the module.
                                    admob.mostrarInterstitial(0, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                                }
                                break;
                            case "Unity":
                                Log.d("SDK_INFO_UNITY", "Unity, nada");
                                if (ignoreModuleList.indexOf("Unity") != -1) {
                                    Log.d("SDK_INFO_UNITY", "Unity, bloquear");
                                    Log.d("InterInter", "Ignorado por bloquiar Unity");
                                    ignoreModuleList.remove("Unity");
                                    mostrarSiguienteInterestitial(1, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                                } else {
                                    Log.d("SDK_INFO_UNITY", "Unity, mostrar");
                                    ignoreModuleList.add("Unity");
                                    unity.mostrarInterstitial(0, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                                }
                                break;
                            case "Nuestra":
                                if (ignoreModuleList.indexOf("Nuestra") != -1) {
                                    Log.d("InterInter", "Ignorado por bloquiar Nuestra");
                                    ignoreModuleList.remove("Nuestra");
                                    mostrarSiguienteInterestitial(1, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                                } else {
                                    ignoreModuleList.add("Nuestra");
                                    nuestra.mostrarInterstitial(0, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                                }
                                break;
                            // Names not matched by the cases use the nuestra module under the
                            // Nuestra key.
                            default:
                                if (ignoreModuleList.indexOf("Nuestra") != -1) {
                                    Log.d("InterInter", "Ignorado por bloquiar Nuestra");
                                    ignoreModuleList.remove("Nuestra");
                                    mostrarSiguienteInterestitial(1, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                                } else {
                                    ignoreModuleList.add("Nuestra");
                                    nuestra.mostrarInterstitial(0, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                                }
                                break;
                        }
                    } else {
                        Log.d("SDK-INFO-Inter", "No mas inters");
                        // Pacing interval not yet elapsed: nothing is shown and the in-progress
                        // mark is released.
                        setInterstitialFinished(true);
                    }
                } else {
                    Log.d(TAG, "Esperando que cargue internet");
                    // Offline or not initialized: the mark is released without showing anything.
                    setInterstitialFinished(true);
                }
            }
        }
    }
    /**
     * Tries position count and recurses to count+1 for each name found in ignoreModuleList,
     * removing it on the way. Recursion is bounded by the list length: with [AdMob, Nuestra] and
     * both names listed, position 0 and position 1 are consumed, position 2 ends with finished set
     * to true, and the next call shows AdMob again.
     */
    static void mostrarSiguienteInterestitial(int count, String ubicacion, boolean ignorarT, Activity act) {
        if(inicializado && isOnline(act.getApplicationContext())){
            // Past the end of the list nothing is left to try, so the in-progress mark is cleared.
            if(app_data.getOrdenRedes("Interstitial", ubicacion).size()>count) {
                Log.d("SDK_INFO_INTERSTITIAL", "Que es esto?? "+ app_data.getOrdenRedes("Interstitial", ubicacion).get(count));
                switch (app_data.getOrdenRedes("Interstitial", ubicacion).get(count)) {
                    case "AdMob":
                        if(ignoreModuleList.indexOf("AdMob")!= -1){
                            ignoreModuleList.remove("AdMob");
                            // Skips a network that served last time and tries the following
                            // position.
                            mostrarSiguienteInterestitial(count+1, ubicacion, ignorarT, act);
                        }else{
                            ignoreModuleList.add("AdMob");
                            // count is forwarded so the module can continue the chain from its own
                            // position.
                            admob.mostrarInterstitial(count, ubicacion, ignorarT, act);
                        }

                        break;
                    case "Unity":
                        Log.d("SDK_INFO_UNITY", "Unity, nada");
                        if(ignoreModuleList.indexOf("Unity")!= -1){
                            Log.d("SDK_INFO_UNITY", "Unity, bloquiar");
                            Log.d("InterInter", "Ignorado por bloquiar Unity");
                            ignoreModuleList.remove("Unity");
                            mostrarSiguienteInterestitial(count+1, ubicacion, ignorarT, act);
                        }else{
                            Log.d("SDK_INFO_UNITY", "Unity, mortrar");
                            ignoreModuleList.add("Unity");
                            unity.mostrarInterstitial(count, ubicacion, ignorarT, act);
                        }

                        break;
                    case "Nuestra":
                        if(ignoreModuleList.indexOf("Nuestra")!= -1){
                            Log.d("InterInter", "Ignorado por bloquiar Nuestra");
                            ignoreModuleList.remove("Nuestra");
                            mostrarSiguienteInterestitial(count+1, ubicacion, ignorarT, act);
                        }else{
                            Log.d("InterInter", "Mostrando Nuestra");
                            ignoreModuleList.add("Nuestra");
                            nuestra.mostrarInterstitial(count, ubicacion, ignorarT, act);
                        }
                        break;
                    // Unrecognised names use the nuestra module under the Nuestra key.
                    default:
                        if(ignoreModuleList.indexOf("Nuestra")!= -1){
                            Log.d("InterInter", "Ignorado por bloquiar Nuestra");
                            ignoreModuleList.remove("Nuestra");
                            mostrarSiguienteInterestitial(count+1, ubicacion, ignorarT, act);
                        }else{
                            ignoreModuleList.add("Nuestra");
                            nuestra.mostrarInterstitial(count, ubicacion, ignorarT, act);
                        }
                        break;
                }
            }else{
                Log.d("SDK-INFO-Inter", "No mas inters");
                setInterstitialFinished(true);
            }
        }else{
            Log.d(TAG, "Esperando que cargue internet");
            Log.d("SDK-INFO-Inter", "No internet");
            // Without connectivity or initialization the chain stops and releases the in-progress
            // mark.
            setInterstitialFinished(true);
        }

    }
    /**
     * Metodo interno para esperar a la inicializacion y despues cargar el incentivado
     * @param current actividad actual
     */
    static void createRunnablerCargarIncentivado(Activity current){
        // Local poller for rewarded ads that checks every 5 seconds until the library is
        // initialized and online.
        class runnablerCargarIncentivado implements Runnable{
            Activity activity;
            runnablerCargarIncentivado(Activity activity){
                this.activity = activity;
            }
            @Override
            public void run() {
                Log.d(TAG, "Esperando que cargue internet");
                if(!inicializado || !isOnline(activity.getApplicationContext())){
                    handlerCargarIncentivado.postDelayed(this, 5000);
                }else{
                    CommonAds.cargarIncentivado(activity);
                }
            }
        }
        // The first run is on a new thread because isOnline blocks.
        Thread t = new Thread(new runnablerCargarIncentivado( current));
        t.start();
    }

    /**
     * Only sets incentivadoCargado; no module is asked to preload here, and when not ready it
     * keeps polling.
     */
    public static void cargarIncentivado(Activity context) {
        if(inicializado && isOnline(context.getApplicationContext())) {
            incentivadoCargado = true;
        }else{
            Log.d(TAG, "Esperando que cargue internet");
            createRunnablerCargarIncentivado(context);
        }

    }

    /**
     * Only the admob module serves rewarded ads here: position 0 AdMob or any unrecognised name
     * goes to it, while a Unity entry just logs and shows nothing.
     */
    public static void mostrarIncentivado(String ubicacion, Activity activity, AuxiliarIncentivado auxiliarIncentivado) {
        if (app_data == null){
            Log.d("SDK_INFO_INTERSTITIAL", "app data no inicializada, inicializando");
            if (!inicializando) {
                inicializar(activity);
            }
        }else if(inicializado && isOnline(activity.getApplicationContext())) {
            switch (app_data.getOrdenRedes("Incentivado", ubicacion).get(0)) {
                case "AdMob":
                    //Comentar para quitar admob
                    ((ModuloAdmob) admob).mostrarIncentivado(0, ubicacion, activity, auxiliarIncentivado);
                    Log.d(TAG, "Incentivado admob");
                    break;
                case "Unity":
                    Log.d(TAG, "Incentivado unity");
                    break;
                default:
                    ((ModuloAdmob) admob).mostrarIncentivado(0, ubicacion, activity, auxiliarIncentivado);
                    break;
            }
        }else{
            Log.d(TAG, "Esperando que cargue internet");
            // A toast tells the user no ad is available; unlike the banner path it does not start
            // initialization.
            Toast.makeText(activity,"No internet connection or ads available",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Advances along the Incentivado list; only AdMob entries show anything, and Unity, Facebook
     * or Nuestra entries, or a position past the end, end the chain silently.
     */
    static void mostrarSiguienteIncentivado(int count, String ubicacion, Activity activity, AuxiliarIncentivado auxiliarIncentivado){
        if(app_data.getOrdenRedes("Incentivado", ubicacion).size()>count){
            switch (app_data.getOrdenRedes("Incentivado", ubicacion).get(count)){
                case "AdMob":
                    //Comentar para quitar admob
                    ((ModuloAdmob) admob).mostrarIncentivado(count, ubicacion, activity, auxiliarIncentivado);
                    break;
                case "Unity":
                    break;
                case "Facebook":
                    break;
                case "Nuestra":
                    break;
                default:
                    Log.d(TAG, "No se ha encontrado ningun match");
                    break;
            }
        }
    }

    /**
     * Fires an asynchronous request whose result DownloadJsonFile parses, caches and reloads.
     */
    static void getJsonAppData(Context context){
        new DownloadJsonFile(context).execute("https://ads.example/get_app_cliente?id="+ id_app+"&version="+version_app+"&user="+user);
    }

    /**
     * Parses the server response, which must be a JSON array whose first element is the app
     * object. A missing required key makes get return null and the following getAs call fail; a
     * wrong type throws IllegalStateException.
     */
    static AuxiliarApp readJsonAppData(String json){

        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(json);
        Log.d(TAG+"23", element.toString());
        JsonObject jobject = element.getAsJsonArray().get(0).getAsJsonObject();

        String id_mongo = jobject.get("_id").getAsString();
        int id = jobject.get("id").getAsInt();
        String nombre = jobject.get("nombre").getAsString();
        String user= jobject.get("user").getAsString();
        String version = jobject.get("version").getAsString();
        String plataforma = jobject.get("plataforma").getAsString();
        // Optional field: any failure leaves the empty default.
        String variables_especiales = "";
        try{
            variables_especiales =  jobject.get("variables_especiales").getAsString();
        }catch (Exception e){
            e.printStackTrace();
            Log.d("variablesEspeciales",  "Error al leer variables especiales");
        }
        int tiempo_entre_inter = jobject.get("tiempo_entre_inter").getAsInt();
        // Parsing stops at the first non-numeric entry and keeps what was read before it; for
        // example [30, "x", 90] yields [30].
        ArrayList<Integer> tiempos = new ArrayList<>();
        try{
            JsonArray tiempos_entre_inters = jobject.get("tiempo_entre_inters").getAsJsonArray();
            for (JsonElement jsonElement: tiempos_entre_inters){
                tiempos.add(jsonElement.getAsInt());
            }
        }catch (NumberFormatException e){
            // Valores no numericos: se usa lo leido hasta ese punto
        }
        ArrayList<String> categories= new ArrayList<>();
        // Categories are required; a missing key makes the following call fail.
        JsonArray categoriesJSON = jobject.get("categories").getAsJsonArray();
        for (JsonElement jsonElement: categoriesJSON){
            categories.add(jsonElement.getAsString());
        }

        ArrayList<AuxiliarUbicacion> ubicaciones_servidor = new ArrayList<>();
        JsonArray ubicacionesJSON = jobject.get("ubicaciones").getAsJsonArray();
        for (JsonElement jsonElement : ubicacionesJSON){
            String id_u = jsonElement.getAsJsonObject().get("id_ubicacion").getAsString();
            String nombre_u = jsonElement.getAsJsonObject().get("nombre_ubicacion").getAsString();
            String resolucion_u = jsonElement.getAsJsonObject().get("resolucion_ubicacion").getAsString();
            ArrayList<String> redes_u = new ArrayList<>();
            JsonArray redesJSON = jsonElement.getAsJsonObject().get("orden_redes").getAsJsonArray();
            for (JsonElement jsonElement2: redesJSON){
                redes_u.add(jsonElement2.getAsString());
            }
            // Only Interstitial placements carry ignorarTiempos, and for them it is required;
            // other placements use the shorter constructor.
            if(nombre_u.compareTo("Interstitial")==0){
                boolean ignorarTiempos = jsonElement.getAsJsonObject().get("ignorarTiempos").getAsBoolean();
                ubicaciones_servidor.add(new AuxiliarUbicacion(id_u, nombre_u, resolucion_u, redes_u, ignorarTiempos));
            }else{
                ubicaciones_servidor.add(new AuxiliarUbicacion(id_u, nombre_u, resolucion_u, redes_u));
            }
        }

        // The result is not stored here; objectToFile does that.
        return new AuxiliarApp(id_mongo,id, nombre, user, version, plataforma, variables_especiales,
                tiempo_entre_inter, tiempos, categories, ubicaciones_servidor);
    }

    /*
    La clase estatica GSON nos permite guardar el archivo json parseado a java como objeto y crear un archivo con él para no hacer
    cambios en nuestro codigo desde la app
     */
    static void objectToFile(AuxiliarApp auxiliarApp, Context context){

        // Caches the configuration as Gson JSON plus a save timestamp. fileToObject reads it back
        // using the server's key names, so the fields Gson writes for AuxiliarApp must match those
        // keys.
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = context.getSharedPreferences("adsPrefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String json= gson.toJson(auxiliarApp);
        editor.putString("auxiliarApp", json);

        // The timestamp pattern must match the one renewData parses, or the age check fails and
        // returns false.
        String fechaC = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        editor.putString("date", fechaC);

        // commit writes synchronously, so a following fileToObject sees the new data.
        editor.commit();
    }

    /**
     * Reads the cached configuration, or defaultJson when nothing is stored. It expects a single
     * JSON object, not the array the server returns, and throws on a wrong shape just as
     * readJsonAppData does.
     */
    static AuxiliarApp fileToObject(Context context){

        SharedPreferences sharedPreferences = context.getSharedPreferences("adsPrefs", Activity.MODE_PRIVATE);
        String json = sharedPreferences.getString("auxiliarApp", defaultJson);

        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(json);
        Log.d(TAG+"23", element.toString());
        // getAsJsonObject throws IllegalStateException if the stored value is not an object, which
        // inicializar catches.
        JsonObject jobject = element.getAsJsonObject();

        String id_mongo = jobject.get("_id").getAsString();
        int id = jobject.get("id").getAsInt();
        String nombre = jobject.get("nombre").getAsString();
        String user= jobject.get("user").getAsString();
        String version = jobject.get("version").getAsString();
        String plataforma = jobject.get("plataforma").getAsString();
        String variables_especiales = "";
        try{
            variables_especiales =  jobject.get("variables_especiales").getAsString();
        }catch (Exception e){
            e.printStackTrace();
            Log.d("variablesEspeciales",  "Error al leer variables especiales");
        }
        int tiempo_entre_inter = jobject.get("tiempo_entre_inter").getAsInt();
        ArrayList<Integer> tiempos = new ArrayList<>();
        try{
            JsonArray tiempos_entre_inters = jobject.get("tiempo_entre_inters").getAsJsonArray();
            for (JsonElement jsonElement: tiempos_entre_inters){
                tiempos.add(jsonElement.getAsInt());
            }
        }catch (NumberFormatException e){
            // Valores no numericos: se usa lo leido hasta ese punto
        }
        ArrayList<String> categories= new ArrayList<>();
        JsonArray categoriesJSON = jobject.get("categories").getAsJsonArray();
        for (JsonElement jsonElement: categoriesJSON){
            categories.add(jsonElement.getAsString());
        }

        ArrayList<AuxiliarUbicacion> ubicaciones_servidor = new ArrayList<>();
        JsonArray ubicacionesJSON = jobject.get("ubicaciones").getAsJsonArray();
        for (JsonElement jsonElement : ubicacionesJSON){
            String id_u = jsonElement.getAsJsonObject().get("id_ubicacion").getAsString();
            String nombre_u = jsonElement.getAsJsonObject().get("nombre_ubicacion").getAsString();
            String resolucion_u = jsonElement.getAsJsonObject().get("resolucion_ubicacion").getAsString();
            ArrayList<String> redes_u = new ArrayList<>();
            JsonArray redesJSON = jsonElement.getAsJsonObject().get("orden_redes").getAsJsonArray();
            for (JsonElement jsonElement2: redesJSON){
                redes_u.add(jsonElement2.getAsString());
            }
            if(nombre_u.compareTo("Interstitial")==0){
                boolean ignorarTiempos = jsonElement.getAsJsonObject().get("ignorarTiempos").getAsBoolean();
                ubicaciones_servidor.add(new AuxiliarUbicacion(id_u, nombre_u, resolucion_u, redes_u, ignorarTiempos));
            }else{
                ubicaciones_servidor.add(new AuxiliarUbicacion(id_u, nombre_u, resolucion_u, redes_u));
            }
        }

        return new AuxiliarApp(id_mongo,id, nombre, user, version, plataforma, variables_especiales,
                tiempo_entre_inter, tiempos, categories, ubicaciones_servidor);
    }

    /**
     * Returns true when the cached configuration is older than hoursToRenew. With nothing stored,
     * the default date lies far in the past and forces a download. For example, a save 45 minutes
     * ago gives 0.75 h and returns true, while 20 minutes gives about 0.33 h and returns false.
     */
    static boolean renewData(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("adsPrefs", Activity.MODE_PRIVATE);

        String lastDate = sharedPreferences.getString("date", "2012/01/01 10:31:48");

        SimpleDateFormat formato = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date fechaActual= new Date();

        try {
            Date fecha1 = formato.parse(lastDate);
            long milisegundos = fechaActual.getTime() - fecha1.getTime();

            // 3,600,000 ms per hour; the float literal keeps the division from truncating.
            float horas = milisegundos / (1000 * 60 * 60f);
            Log.d(TAG,(horas)+" hours");
            if(horas>hoursToRenew){
                return true;
            }
        } catch (Exception e) {
            // An unparseable stored date ends up returning false, so no download is triggered.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stamps the last-ad time without touching the pacing counter.
     */
    public static void setLastTime(){
        tiempo_ultimo_anuncio = new Date().getTime();
    }
    /**
     * Starts the block timers from now; also called through setInterstitialFinished(false).
     */
    public static void setBlockTime(){
        tiempo_bloqueo = new Date().getTime();
    }

    /**
     * Stamps the last-ad time and advances the counter; tiempoCompletado advances it too whenever
     * it passes.
     */
    public static void setAnuncioMostradoAhora(){
        tiempo_ultimo_anuncio = new Date().getTime();
        contador_de_anuncios++;
    }
    static void eraseBlockTime(){
        tiempo_bloqueo = 0;
    }

    /**
     * The first check always passes. After that, contador_de_anuncios-1 indexes
     * tiempo_entre_inters in seconds, and past its end tiempo_entre_inter applies. With [30, 90]
     * and 60: counter 1 waits 30 s, counter 2 waits 90 s, and counter 3 onward waits 60 s. The
     * counter advances only when the check passes.
     */
    static boolean tiempoCompletado(){
        if(contador_de_anuncios == 0){
            contador_de_anuncios++;
            return true;
        }else{
            if(app_data.getTiempo_entre_inters().size()>contador_de_anuncios-1){
                if((new Date().getTime()-tiempo_ultimo_anuncio)> app_data.getTiempo_entre_inters().get(contador_de_anuncios-1)*1000){
                    contador_de_anuncios++;
                    return true;
                }
            }else{
                if((new Date().getTime()-tiempo_ultimo_anuncio)> app_data.getTiempo_entre_inter()*1000){
                    contador_de_anuncios++;
                    return true;
                }
            }
            return false;
        }

    }
    /**
     * Returns true at most once per stuck interstitial, because it resets tiempo_bloqueo to 0 when
     * it fires.
     */
    public static boolean isInterstitialBlocked() {
        if(new Date().getTime()-tiempo_bloqueo>5000 && !isInterstitialFinished()&& openAdsList.isEmpty()){
            tiempo_bloqueo = 0;
            return true;
        }
        return false;
    }

    /**
     * Same idea as isInterstitialBlocked with a 2-second limit that ignores openAdsList.
     */
    private static boolean isInterstitialSoftBlocked() {
        if(new Date().getTime()-tiempo_bloqueo>2000 && !isInterstitialFinished()){
            tiempo_bloqueo = 0;
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string until configuration is loaded, and starts initialization if none is
     * running.
     */
    public static String getVariableEspecial(String nombre, Activity activity){
        if(app_data!= null)
            return app_data.getVariableEspecial(nombre);
        else{
            if (!inicializando)
                CommonAds.inicializar(activity);
            return "";
        }

    }

    public static void privacy(Context context){
        // Opens the Privacity activity with the given context.
        context.startActivity(new Intent(context, Privacity.class));
    }
  public static void rateUs(Context context){

        // Setting the counter to 21 pushes it past the limit of 2 in showRateUsOrShowInterstitial,
        // so the prompt is not offered again.
        setContadorRateUs(context, 21);
        final String appName =context.getPackageName();//your application package name

        // Tries the store's market scheme first and falls back to the web page when no app can
        // handle it.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + appName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + appName)));
        }
    }

    /**
     * Restores the counter saved by setContadorRateUs.
     */
    private static void getContadorRateUs(Activity context ){
      SharedPreferences sharedPreferences = context.getSharedPreferences("adsPrefs", Activity.MODE_PRIVATE);
      contador_de_anuncios_rateus = sharedPreferences.getInt("contador_de_anuncios_rateus", 0);
    }

    /**
     * Updates the in-memory counter and persists it with a synchronous commit.
     */
    static void setContadorRateUs(Context context, int newNum){
      contador_de_anuncios_rateus = newNum;
      SharedPreferences sharedPreferences = context.getSharedPreferences("adsPrefs", Activity.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putInt("contador_de_anuncios_rateus", contador_de_anuncios_rateus);
      editor.commit();
    }
  /**
   * Counter 0 and 1 show the interstitial, counter 2 shows the rate-us overlay instead, and each
   * of these increments it; from 3 on only interstitials run. So the third eligible call, counted
   * across restarts, shows the prompt.
   */
  public static void showRateUsOrShowInterstitial(String ubicacion, Activity activity){

      Log.d("contador_de_anuncios", "contador_de_anuncios_rateus = "+contador_de_anuncios_rateus);
      if(contador_de_anuncios_rateus<=2){
          if(checkToShowRateUs()){
              showRateUs(activity);
          }else{
              CommonAds.mostrarInterstitial(ubicacion, activity);
          }
          setContadorRateUs(activity, contador_de_anuncios_rateus+1);
      }else{
          CommonAds.mostrarInterstitial(ubicacion, activity);
      }

    }

    /**
     * True exactly when the counter equals 2.
     */
    private static boolean checkToShowRateUs(){
      Log.d("contador_de_anuncios", "contador_de_anuncios_rateus = "+contador_de_anuncios_rateus);
      return contador_de_anuncios_rateus==2;
    }

    /**
     * Adds a full-screen overlay on top of the activity's content; hideRateUs only hides it with
     * GONE and does not remove it.
     */
    static void showRateUs(Activity context ){
        rateUs = new RateUs(context, context);
        context.addContentView(rateUs,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.
                MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

    }
  /**
   * Does nothing if no overlay has been created.
   */
  static void hideRateUs(){
    if(rateUs != null){
        Log.d("rateUs", "rateUs = ");
        rateUs.setVisibility(View.GONE);
    }
  }

    /**
     * Adds the thank-you overlay full-screen, passing on the given position.
     */
    static void thanksShowRateUs(Activity context, int posicion){
        thanksForRate = new ThanksForRate(context, posicion);
        context.addContentView(thanksForRate,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.
                MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

    }
    /**
     * Hides, but does not remove, the thank-you overlay.
     */
    static void thanksHideRateUs(){
        if(thanksForRate != null){
            Log.d("rateUs", "rateUs = ");
            thanksForRate.setVisibility(View.GONE);
        }
    }

    /**
     * Posts onInicialize after the timeout, with -1 mapped to 2000 ms; nothing is scheduled when
     * there is no listener.
     */
    private static void launchHandler(ICommonAdsListener commonAdsListener, int timeout){
        if (commonAdsListener!= null){
            new Handler().postDelayed(commonAdsListener::onInicialize, timeout==-1?2000:timeout);
        }
    }


    /**
     * Downloads the configuration text in the background and then parses, caches and reloads it on
     * the main thread.
     */
    static class DownloadJsonFile extends AsyncTask<String, Void, String> {

        /**
         * The weak reference lets the context be collected while the request is running;
         * onPostExecute checks for that.
         */
        private WeakReference<Context> contextRef;

        DownloadJsonFile(Context context){
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... strings) {
            String resultado= "";
            try {
                try {
                    URL url = new URL(strings[0]);
                    // Reads the whole response as one token: the \A delimiter matches only at the
                    // start of the input.
                    try (Scanner s = new Scanner(url.openStream(), "UTF8")) { //UTF8 para ñ y acentos
                        s.useDelimiter("\\A");
                        // An empty body returns the empty string.
                        return s.hasNext() ? s.next() : resultado;
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // Every failure turns into an empty string, which onPostExecute then fails to
                    // parse.
                    return "";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            } catch (Throwable e) {
                // Cualquier otro fallo se trata como respuesta vacia
            }
            return "";
        }

        protected void onPostExecute(String resultado)
        {
            try {

                Log.d(TAG, resultado);

                try {
                    if ((contextRef!= null) && (contextRef.get()!= null))
                    {
                        // Saves first and reloads second, because recargar reads from the cache.
                        // An empty or invalid response throws inside readJsonAppData, so neither
                        // the cache nor its date changes and the next initialization requests the
                        // data again.
                        CommonAds.objectToFile(readJsonAppData(resultado), contextRef.get());
                        CommonAds.recargar(contextRef.get());
                    }
                    else
                    {
                        Log.d(TAG, "La referencia al contexto a muerto");
                    }
                } catch (Exception e) {
                    // Parsing, saving and reloading errors all end here and leave the previous
                    // cache in place.
                    Log.d(TAG, "ERROR");
                }
            }catch (IllegalStateException e){
                Log.d(TAG, "Fallo al cargar el json");
            }
        }

    }

    /**
     * Install ping: the request only has to open and close without an IOException to count as
     * delivered.
     */
    private static class installSender extends AsyncTask<String, Void, String>
    {
        //La implementación de este "WeakReference" evita la pérdida de memoria
        // al intentar acceder al referencia de un objeto que puede haber sido eliminado
        private WeakReference<Context> contextRef;

        public installSender(Context context)
        {
            contextRef = new WeakReference<>(context);
        }

        protected String doInBackground(String... strings) {
            try {

                URL url = new URL(strings[0]);
                InputStream is = url.openStream();
                // The body is not read; opening the stream is what sends the request.
                is.close();

                return "ok";

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "no ok";
        }

        protected   void onPostExecute(String info)
        {
            // Resultado debido a la ejecución en segundo plano
            if(info.compareTo("ok") == 0)

            {
                // Recording the flag stops estaInstalada from sending the ping again.
                if((contextRef!= null) && (contextRef.get()!= null))
                {
                    SharedPreferences sharedPreferences =
                            contextRef.get().getSharedPreferences("insPrefs", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("instalada",true);
                    editor.commit();
                }
                else
                {
                    Log.d(TAG, "La referencia al contexto a muerto");
                }

                Log.d(TAG,"Post realizado");
            }
            else
            {
                // The flag stays unset, so the next reload tries again.
                Log.d(TAG,"Fallo al realizar el post");
            }

        }

    }
}
