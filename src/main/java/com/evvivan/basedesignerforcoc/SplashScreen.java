/*
 * Shows a splash layout with a book loading animation while it requests an interstitial ad, then
 * opens MainActivity. If the ad loads, it is shown and the splash finishes, and MainActivity
 * starts when the ad is closed. If loading fails, MainActivity starts after 1.4 seconds. A
 * 4.5-second timer opens it if no ad has loaded by then. The isFinishing checks stop a timer or
 * listener path from acting once another path or a pause has already finished the activity.
 */
package com.evvivan.basedesignerforcoc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.victor.loading.book.BookLoading;

import java.util.HashMap;

public final class SplashScreen extends AppCompatActivity {

    private final String adAppId = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    /**
     * Created on first use in findCachedView and maps layout ids to views, so each id is looked up
     * once.
     */
    private HashMap<Integer, View> viewCache;
    public InterstitialAd interstitialAd;

    // Looks up a view by id and caches it for later calls.
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = this.viewCache.get(id);
        // A null lookup result is also stored, but get still returns null for it, so that id is
        // looked up again on the next call.
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash_screen);
        final Context context = SplashScreen.this;
        MobileAds.initialize(context, adAppId);
        // When the activity is recreated from saved state, the splash closes instead of starting
        // the ad flow again.
        if(savedInstanceState!=null) finish();
        else {
            final Intent intent = new Intent(context,MainActivity.class);
            ((BookLoading) findCachedView(ResourceIds.Id.bookloading)).start();
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(getString(R.string.ads_interstitial));
            final AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice(getString(R.string.test_device_id_1))
                    .addTestDevice(getString(R.string.test_device_id_2))
                    .addTestDevice(getString(R.string.test_device_id_3))
                    .addTestDevice(getString(R.string.test_device_id_4))
                    .addTestDevice(getString(R.string.test_device_id_5))
                    .build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // An ad that loads after the splash has already finished is not shown.
                    if(!isFinishing()) {
                        getInterstitialAd().show();
                        finish();
                    }
                }

                @Override
                public void onAdClosed() {
                    // MainActivity starts only once the user dismisses the ad.
                    startActivity(intent);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // After a failed load, the user waits 1400 ms on the splash before
                    // MainActivity opens.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                finish();
                                startActivity(intent);
                            }
                        }
                    }, 1400);
                }
            });

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Once an ad is loaded, the listener handles navigation, so this fallback does
                    // nothing.
                    if(getInterstitialAd().isLoaded()) return;
                    if (!isFinishing()) {
                        finish();
                        startActivity(intent);
                    }
                }
            }, 4500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause finishes the splash, so it does not stay in the back stack behind MainActivity
        // or the ad.
        finish();
    }

    public final InterstitialAd getInterstitialAd() {
        return this.interstitialAd;
    }
}
