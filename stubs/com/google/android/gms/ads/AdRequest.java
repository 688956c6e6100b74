// Stand-in for the ad service (not rebuilt here): an ad request, built with its nested builder.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
