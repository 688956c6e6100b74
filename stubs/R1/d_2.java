// Stand-in for the consent service (not rebuilt here): consent request parameters, built with its nested builder; the stand-in reads none of them.
package R1;

public class d_2 {

    public static class a_2 {

        public a_2() {
        }

        public a_2 b(boolean underAgeOfConsent) {
            return this;
        }

        public d_2 a() {
            return new d_2();
        }
    }
}
