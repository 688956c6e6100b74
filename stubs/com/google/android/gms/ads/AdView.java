// Stand-in for the ad service (not rebuilt here): a grey banner view whose load succeeds with a blank ad; a tap counts as a click.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import ads.AdEventListener;

public class AdView extends View {

    private AdEventListener listener;

    public AdView(Context context) {
        super(context);
        init();
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(Color.LTGRAY);
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onOpened();
                listener.onClicked();
            }
        });
    }

    public void setAdListener(AdEventListener l) {
        listener = l;
    }

    public void loadAd(AdRequest request) {
        final AdEventListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(l::onLoaded);
        }
    }

    public void pause() {
    }

    public void resume() {
    }
}
