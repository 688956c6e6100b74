// Stand-in for the ad service (not rebuilt here): an ad show failure carrying its code.
package adcore;

public class AdShowFailure {

    private final int code;

    public AdShowFailure(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
