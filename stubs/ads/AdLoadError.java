// Stand-in for the ad service (not rebuilt here): an ad load error carrying its code.
package ads;

public class AdLoadError {

    private final int code;

    public AdLoadError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
