/*
 * A button whose start, top, end and bottom compound drawables can be set from custom XML
 * attributes. The constructor hands the attributes to applyDrawables, which reads the four
 * drawables and places them by layout direction.
 */
package apps.syrupy.musicstoptimer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class VectorDrawableButton extends AppCompatButton {

    void applyDrawables( Context context, AttributeSet attrs ) {
        if ( attrs != null ) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VectorDrawableButton);

            Drawable start  = a.getDrawable( R.styleable.VectorDrawableButton_vectorDrawableStart );
            Drawable end    = a.getDrawable( R.styleable.VectorDrawableButton_vectorDrawableEnd );
            Drawable bottom = a.getDrawable( R.styleable.VectorDrawableButton_vectorDrawableBottom );
            Drawable top    = a.getDrawable( R.styleable.VectorDrawableButton_vectorDrawableTop );

            // Relative placement puts start on the left in left-to-right layouts and on the right
            // in right-to-left ones. An unset attribute gives null, leaving that side empty.
            setCompoundDrawablesRelativeWithIntrinsicBounds( start, top, end, bottom );

            // Recycled once read, as the framework requires for TypedArray.
            a.recycle( );
        }
    }

    public VectorDrawableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDrawables( context, attrs );
    }
}
