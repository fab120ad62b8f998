package uk.co.daldazo.myvw.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import uk.co.daldazo.myvw.ui.utils.TypeFaceStore;

/**
 * TextView drawn with the app's VW fonts. The face is picked from android:textStyle
 * (normal, bold, italic = VW Head, bold|italic = VW Head bold) through {@link TypeFaceStore}.
 */
public class TypefaceTextView extends AppCompatTextView {

    public TypefaceTextView(Context context) {
        super(context);
        init(null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setTypeface(getFontPath(getContext(), attrs));
    }

    /**
     * Sets one of the app's fonts by its asset path, e.g. {@link TypeFaceStore#HEAD_BOLD}.
     */
    public void setTypeface(String fontPath) {
        setTypeface(TypeFaceStore.getInstance().getCustomTypeFace(getContext(), fontPath));
    }

    /**
     * Font asset path for the android:textStyle of the given attributes.
     */
    static String getFontPath(Context context, AttributeSet attrs) {
        int textStyle = Typeface.NORMAL;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textStyle});
            try {
                textStyle = a.getInt(0, Typeface.NORMAL);
            } finally {
                a.recycle();
            }
        }
        return TypeFaceStore.getInstance().getTypefacePath(textStyle);
    }
}
