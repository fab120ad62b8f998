package uk.co.daldazo.myvw.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Vertical container of the navigation items of the ScrollerListWidget (moved with setY while the
 * background pager scrolls).
 */
public class ContentListLinearLayout extends LinearLayout {

    public ContentListLinearLayout(Context context) {
        super(context);
    }

    public ContentListLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentListLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
