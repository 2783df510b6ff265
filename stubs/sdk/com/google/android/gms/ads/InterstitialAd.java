// Stand-in for the AdMob SDK (not served, an ad service): no ad is fetched. loadAd makes it loaded;
// show() of a loaded ad marks it shown and at once closed, which calls the listener's onAdClosed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded, shown;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        shown = true;
        if (listener != null) listener.onAdClosed();
    }

    /** Whether an ad has been shown, for tests; not in the real SDK. */
    public boolean wasShown() {
        return shown;
    }
}
