// Stand-in for the ad service (not rebuilt here): interstitial load callback with no-op methods.
package K0;

import ads.AdLoadError;

public abstract class b_2 {

    public void a(AdLoadError e) {
    }

    public void b(Object ad) {
    }
}
