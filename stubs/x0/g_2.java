// Stand-in for the ad service (not rebuilt here): an ad request, built with its nested builder.
package x0;

public class g_2 {

    public static class a_2 {

        public a_2() {
        }

        public g_2 g() {
            return new g_2();
        }
    }
}
