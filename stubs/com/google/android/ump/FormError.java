// Stand-in for the consent service (not rebuilt here): a consent form error.
package com.google.android.ump;

public class FormError {

    public FormError() {
    }
}
