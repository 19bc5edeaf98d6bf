// Stand-in for Google Play services ads, which no registry here serves: the ad request that
// AdView.loadAd takes. It carries nothing; no ad service is reached.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
