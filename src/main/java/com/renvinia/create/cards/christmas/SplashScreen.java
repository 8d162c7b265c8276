/*
 * Full-screen start activity showing an ad banner, a start button and a settings panel with rate,
 * privacy and ad-consent entries. On API 23 and later, Start requests storage and camera
 * permissions and opens Imagen once every one is granted; on older versions it opens Imagen at
 * once. The settings button fades the panel in or out, after first setting two spacer weights
 * based on whether CommonAds.imInEurope reports true. Each path that opens Imagen also finishes
 * this activity.
 */
package com.renvinia.create.cards.christmas;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.ads.server.toptrendingapps.CommonAds;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SplashScreen extends Activity{

    View viewArriba, viewAbajo, adSettingsView;
    private FirebaseAnalytics mFirebaseAnalytics;
    ConstraintLayout constraintSettingsAds;
    ImageView rateus, adSettings, privacy, configuration,moreappsSettings;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so the no-title and fullscreen
        // settings come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);


        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.LEVEL_NAME, "prueba");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");


        ViewGroup bannerLayout = findViewById(R.id.banner);
        CommonAds.mostrarBanner(bannerLayout, "1", this, this);


        ImageView moreapps= findViewById(R.id.moreapps);
        moreapps.setOnClickListener(v -> {
            CommonAds.mostrarInterstitial("2",this);
        });


        rateus = findViewById(R.id.rateus);

        adSettings = findViewById(R.id.adSettings);


        privacy = findViewById(R.id.privacy);
        viewAbajo = findViewById(R.id.viewAbajo);
        viewArriba = findViewById(R.id.viewArriba);
        adSettingsView = findViewById(R.id.adSettingsView);


        ImageView start = findViewById(R.id.start);
        start.setOnClickListener(v -> {
            // LOLLIPOP_MR1 is API 22, so the runtime request only runs from API 23, where
            // dangerous permissions are granted at run time rather than at install.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions(SplashScreen.this, permissions, 1);

            } else {
                startActivity(new Intent(this, Imagen.class));
                finish();
            }
        });

        constraintSettingsAds= findViewById(R.id.constraintSettingsAds);
        // The empty click listener makes the panel clickable, so taps on it are consumed instead
        // of reaching the views beneath.
        constraintSettingsAds.setOnClickListener(v->{});
        ImageView conf= findViewById(R.id.conf);
        conf.setOnClickListener(v -> {

            // Stays disabled until the fade ends, so a second tap cannot start another animation
            // midway; both onAnimationEnd handlers enable it again.
            conf.setEnabled(false);

            // When the adSettings entry is shown, both spacers drop to weight 2.5; when it is
            // gone, they rise to 3.9.
            if (CommonAds.imInEurope(this)) {
                Log.d("imInEurope","imInEurope");
                adSettings.setVisibility(View.VISIBLE);
                adSettingsView.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) viewAbajo.getLayoutParams();
                params1.weight = 2.5f;
                viewAbajo.setLayoutParams(params1);
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) viewArriba.getLayoutParams();
                params2.weight = 2.5f;
                viewArriba.setLayoutParams(params2);

            } else {
                Log.d("imInEurope","no imInEurope");
                adSettings.setVisibility(View.GONE);
                adSettingsView.setVisibility(View.GONE);
                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) viewAbajo.getLayoutParams();
                params1.weight = 3.9f;
                viewAbajo.setLayoutParams(params1);
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) viewArriba.getLayoutParams();
                params2.weight = 3.9f;
                viewArriba.setLayoutParams(params2);

            }

            // hide is true when the panel is not visible, and that branch fades it in from alpha 0
            // to 1 over 400 ms. Otherwise the panel fades from 1 to 0 and is set GONE at the end.
            boolean hide = constraintSettingsAds.getVisibility() != View.VISIBLE;
            if (hide) {

                constraintSettingsAds.setAlpha(0.0f);
                constraintSettingsAds.setVisibility(View.VISIBLE);
                // animate() reuses one animator per view and its listener persists, so each branch
                // sets its own listener to avoid running the other branch's end action.
                constraintSettingsAds.animate()
                        .setDuration(400)
                        .alpha(1.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                constraintSettingsAds.setVisibility(View.VISIBLE);
                                conf.setEnabled(true);

                            }
                        });
            } else {


                constraintSettingsAds.setAlpha(1.0f);
                // Kept VISIBLE during the fade-out so the animation can be seen.
                constraintSettingsAds.setVisibility(View.VISIBLE);
                constraintSettingsAds.animate()
                        .setDuration(400)
                        .alpha(0.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                constraintSettingsAds.setVisibility(View.GONE);
                                conf.setEnabled(true);

                            }
                        });
            }

        });

        rateus.setOnClickListener(v -> CommonAds.rateUs(this));
        adSettings.setOnClickListener(v -> {
            CommonAds.loadConsent(this, this);

        });
        privacy.setOnClickListener(v -> CommonAds.privacy(this));

    }


    @Override
    public void onBackPressed() {


        finish();
    }

    /**
     * Every entry in grantResults must be PERMISSION_GRANTED. A single denial shows a toast and
     * stays on this screen, where Start can ask again. The request code is not checked; this
     * activity only ever requests with code 1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Boolean allPermissionsGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
            }
        }
        if (allPermissionsGranted) {
            startActivity(new Intent(this, Imagen.class));
            finish();
        } else {
            Toast.makeText(this, "Permission denied.", Toast.LENGTH_SHORT).show();
        }
    }


}
