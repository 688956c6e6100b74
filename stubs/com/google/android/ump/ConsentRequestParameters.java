// Stand-in for the consent service (not rebuilt here): consent request parameters, built with its nested builder; the stand-in reads none of them.
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {

        public Builder() {
        }

        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
