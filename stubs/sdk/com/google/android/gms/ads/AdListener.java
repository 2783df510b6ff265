// Stand-in for the AdMob SDK (not served, an ad service): only what UrlParser calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
