// Stand-in for the ad service (not rebuilt here): banner ad event listener with no-op methods.
package ads;

public abstract class AdEventListener {

    public void onClicked() {
    }

    public void onClosed() {
    }

    public void onFailedToLoad(AdLoadError e) {
    }

    public void onLoaded() {
    }

    public void onOpened() {
    }
}
