// Stand-in for the ad service (not rebuilt here): rewarded ad load listener with no-op methods.
package adreward;

import ads.AdLoadError;

public abstract class RewardAdLoadListener {

    public void onLoadFailed(AdLoadError e) {
    }

    public void onLoaded(RewardAd ad) {
    }
}
