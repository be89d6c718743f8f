/*
 * Stacks a row of menu buttons, one per SwipeMenuItem in order, at the end of a FrameLayout, with
 * the row content drawn over them. Swiping shifts the content left by an offset kept within the
 * menu width and shows the menu only while that offset is above 0. The owning SwipeMenuListView
 * calls swipe, open and close, reads the offset, and relies on position for click callbacks.
 */
package com.belrenex.screenshort.widget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * SwipeMenuListView 的一行：行内容盖在右侧的菜单之上，左滑内容即露出菜单
 */
class SwipeMenuLayout extends FrameLayout {
    private View contentView;
    private LinearLayout menuView;
    private int offset;
    /**
     * Adapter position of the item now shown; getView rewrites it each time, so menu clicks report
     * the right item after recycling.
     */
    int position;

    SwipeMenuLayout(View contentView, final SwipeMenu menu, final SwipeMenuListView listView) {
        super(contentView.getContext());
        this.contentView = contentView;
        menuView = new LinearLayout(getContext());
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView itemView = new TextView(getContext());
            itemView.setGravity(Gravity.CENTER);
            itemView.setBackground(item.background);
            itemView.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
            itemView.setTextSize(item.titleSize);
            itemView.setTextColor(item.titleColor);
            // Copied to a final local so each button reports its own place in the menu.
            final int index = i;
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.onMenuItemClick(SwipeMenuLayout.this, menu, index);
                }
            });
            menuView.addView(itemView, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
        }
        // 收起时菜单不可见，也就不会接到触摸
        menuView.setVisibility(INVISIBLE);
        addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        // Content is added last so it draws above the menu, at full width and with its own height,
        // or wrap_content when it has no layout params.
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
    }

    View getContentView() {
        return contentView;
    }

    /**
     * This is 0 until the row has been laid out, which clamps any swipe to 0 before then.
     */
    int getMenuWidth() {
        return menuView.getWidth();
    }

    int getOffset() {
        return offset;
    }

    /**
     * 内容左移 distance 像素（限制在 0 到菜单宽度之间）
     */
    void swipe(int distance) {
        // With a 200 px menu, a distance of 250 gives offset 200 and -30 gives 0.
        offset = Math.max(0, Math.min(distance, getMenuWidth()));
        contentView.setTranslationX(-offset);
        menuView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
    }

    void open() {
        swipe(getMenuWidth());
    }

    void close() {
        swipe(0);
    }
}
