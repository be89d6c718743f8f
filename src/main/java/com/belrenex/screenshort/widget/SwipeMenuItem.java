/*
 * Appearance settings for one menu button, which SwipeMenuLayout reads straight from the
 * package-private fields; titles default to size 14 and white.
 */
package com.belrenex.screenshort.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * 左滑菜单中的一项
 */
public class SwipeMenuItem {
    private Context context;
    Drawable background;
    Drawable icon;
    /**
     * Stays 0 unless setWidth is called, which leaves the button with no width.
     */
    int width;
    int titleSize = 14;
    int titleColor = Color.WHITE;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setIcon(int resId) {
        // The drawable is resolved at once from the stored context.
        this.icon = context.getDrawable(resId);
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }
}
