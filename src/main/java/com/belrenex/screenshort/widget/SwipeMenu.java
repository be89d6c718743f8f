/*
 * Ordered list of SwipeMenuItem entries that a SwipeMenuCreator fills and SwipeMenuLayout turns
 * into one button each.
 */
package com.belrenex.screenshort.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的左滑菜单：按加入顺序排列的菜单项
 */
public class SwipeMenu {
    private List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
