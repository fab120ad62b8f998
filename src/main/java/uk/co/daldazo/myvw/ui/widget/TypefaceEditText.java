/*
 * EditText whose font comes from android:textStyle in its layout attributes. Each constructor
 * calls init, which uses TypefaceTextView.getFontPath to turn the style into a font asset path and
 * TypeFaceStore to turn that path into a Typeface.
 */
package uk.co.daldazo.myvw.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;

/**
 * EditText drawn with the app's VW fonts (face from android:textStyle, see {@link TypefaceTextView}).
 */
public class TypefaceEditText extends AppCompatEditText {

    public TypefaceEditText(Context context) {
        super(context);
        // There are no attributes here, so getFontPath keeps Typeface.NORMAL and a field built in
        // code gets the normal-style font.
        init(null);
    }

    public TypefaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TypefaceEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setTypeface(TypeFaceStore.getInstance().getCustomTypeFace(getContext(), TypefaceTextView.getFontPath(getContext(), attrs)));
    }
}
