// Stand-in for the consent service (not rebuilt here): a consent form error.
package R1;

public class e_2 {

    public e_2() {
    }
}
