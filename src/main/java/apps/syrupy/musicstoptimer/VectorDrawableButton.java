package apps.syrupy.musicstoptimer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Takes start, top, end and bottom drawables from layout attributes and sets them as relative
 * compound drawables.
 */
public class VectorDrawableButton extends AppCompatButton {

    void applyDrawables( Context context, AttributeSet attrs ) {
        // A button built without attributes gets no drawables.
        if ( attrs != null ) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableButton);

            // These indices are positions in vectorDrawableButtonAttrs and must follow that
            // array's order.
            Drawable start  = a.getDrawable( 2 );
            Drawable end    = a.getDrawable( 1 );
            Drawable bottom = a.getDrawable( 0 );
            Drawable top    = a.getDrawable( 3 );

            setCompoundDrawablesRelativeWithIntrinsicBounds( start, top, end, bottom );

            a.recycle( );
        }
    }

    public VectorDrawableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDrawables( context, attrs );
    }
}
