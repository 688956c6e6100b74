// Stand-in for the ad service (not rebuilt here): full-screen ad callback with no-op methods.
package adcore;

public abstract class AdScreenCallback {

    public void onClicked() {
    }

    public void onDismissed() {
    }

    public void onShowFailed(AdShowFailure e) {
    }

    public void onShown() {
    }
}
