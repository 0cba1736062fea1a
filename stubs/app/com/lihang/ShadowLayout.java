// Stand-in for com.lihang:ShadowLayout (not served): a frame that paints a rounded fill and a
// stroke around its children, with the members the screens call.
package com.lihang;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ShadowLayout extends FrameLayout {
    private final GradientDrawable background = new GradientDrawable();
    private final float density = getResources().getDisplayMetrics().density;
    private int layoutBackground = 0xFFFFFFFF;
    private int strokeColor = 0xFFDDDDEE;

    public ShadowLayout(Context context) {
        this(context, null);
    }

    /**
     * Layout attributes go only to FrameLayout and no shadow is drawn; the library's ShadowLayout
     * reads its look from them and draws one.
     */
    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setCornerRadius(8 * density);
        setPadding((int) (4 * density), (int) (4 * density), (int) (4 * density), (int) (4 * density));
        paint();
        setBackground(background);
    }

    public void setLayoutBackground(int color) {
        layoutBackground = color;
        paint();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        paint();
    }

    private void paint() {
        background.setColor(layoutBackground);
        background.setStroke((int) (1 * density), strokeColor);
    }
}
