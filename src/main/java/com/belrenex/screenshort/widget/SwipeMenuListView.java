/*
 * Wraps the caller's adapter so every row is a SwipeMenuLayout, then tracks each gesture in
 * touchState. The down records the point and the row under it, and closes an open menu when the
 * press lands outside it. The first move past touchSlop settles on a vertical scroll or a
 * horizontal swipe; a swipe drags that row and cancels the list's own press handling, and the up
 * snaps the row open or shut. openView holds the row left open; a menu click closes it and reports
 * the row's position.
 */
package com.belrenex.screenshort.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * 行可左滑露出菜单的 ListView。点击菜单项回调 OnMenuItemClickListener 并收起菜单，
 * 普通点击仍走 OnItemClickListener。
 */
public class SwipeMenuListView extends ListView {
    /**
     * NONE means no direction chosen yet, X is a horizontal swipe in progress, Y is a vertical
     * move left to the list, and CLOSE is a gesture used up by closing an open menu.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_X = 1;
    private static final int TOUCH_Y = 2;
    private static final int TOUCH_CLOSE = 3;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    /**
     * Row under the current down, or null when the press misses every row; openView is the row
     * last snapped fully open.
     */
    private SwipeMenuLayout touchView;
    private SwipeMenuLayout openView;
    private float downX;
    private float downY;
    /**
     * Offset of touchView at the down, so a drag continues from where the row already sits instead
     * of jumping back to 0.
     */
    private int downOffset;
    private int touchState;
    private int touchSlop;

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every adapter is wrapped, so each row ends up inside a SwipeMenuLayout;
        // getWrappedAdapter gives back the caller's own adapter.
        super.setAdapter(new MenuAdapter(adapter));
    }

    void onMenuItemClick(SwipeMenuLayout row, SwipeMenu menu, int index) {
        // The row is closed and openView cleared before the listener runs, and the position
        // reported is the one getView last stored on the row.
        row.close();
        openView = null;
        if (onMenuItemClickListener != null) {
            onMenuItemClickListener.onMenuItemClick(row.position, menu, index);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchState = TOUCH_NONE;
                touchView = rowAt(downX, downY);
                // 已有菜单打开时，按在它的菜单以外只收起菜单
                if (openView != null && (touchView != openView || downX < openView.getWidth() - openView.getMenuWidth())) {
                    openView.close();
                    openView = null;
                    touchState = TOUCH_CLOSE;
                    return true;
                }
                downOffset = touchView == null ? 0 : touchView.getOffset();
                break;
            case MotionEvent.ACTION_MOVE:
                // startSwipe returns true only on the move that settles a horizontal swipe, and
                // returning true then takes the rest of the gesture from the row's child views.
                if (startSwipe(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // After a closing press, every event is swallowed until up or cancel, so that press never
        // becomes a click, long press or scroll.
        if (touchState == TOUCH_CLOSE) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchState = TOUCH_NONE;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Moves can reach here without passing onInterceptTouchEvent first, when no child took
            // the down, so the direction is also settled here.
            startSwipe(ev);
            if (touchState == TOUCH_X) {
                // Leftward travel adds to the start offset: downOffset 0, downX 500 and x 380 give
                // swipe(120). Dragging right of the start gives a negative value, which swipe
                // clamps to 0.
                touchView.swipe(downOffset + (int) (downX - ev.getX()));
                return true;
            }
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && touchState == TOUCH_X) {
            touchState = TOUCH_NONE;
            // 滑过菜单一半即打开，否则收回
            if (touchView.getOffset() > touchView.getMenuWidth() / 2) {
                touchView.open();
                openView = touchView;
            } else {
                touchView.close();
                openView = null;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 横向移动超过 touchSlop 时开始左右滑动，并让 ListView 放弃这次点击
     */
    private boolean startSwipe(MotionEvent ev) {
        // The direction is decided once per gesture, and never when the down missed every row.
        if (touchState != TOUCH_NONE || touchView == null) {
            return false;
        }
        // Vertical travel is checked first, so a move that passes touchSlop on both axes at once
        // counts as a scroll.
        if (Math.abs(ev.getY() - downY) > touchSlop) {
            touchState = TOUCH_Y;
        } else if (Math.abs(ev.getX() - downX) > touchSlop) {
            touchState = TOUCH_X;
            // A copy of the move, with its action set to cancel, goes to ListView's own handler so
            // it drops the pressed row and its pending click; the copy is recycled right after.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return false;
    }

    private SwipeMenuLayout rowAt(float x, float y) {
        // pointToPosition gives an adapter position, and subtracting the first visible position
        // turns it into a child index; a child that isn't a SwipeMenuLayout gives null.
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    /**
     * 把调用者的 adapter 的每一行放进带菜单的 SwipeMenuLayout
     */
    private class MenuAdapter implements WrapperListAdapter {
        private ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout row = (SwipeMenuLayout) convertView;
            // A recycled row hands its inner content to the caller's adapter as convertView. If
            // the adapter returns some other view, a new row with a fresh menu is built around it;
            // otherwise the old row is reused.
            View content = adapter.getView(position, row == null ? null : row.getContentView(), parent);
            if (row == null || content != row.getContentView()) {
                SwipeMenu menu = new SwipeMenu();
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new SwipeMenuLayout(content, menu, SwipeMenuListView.this);
            } else {
                // A reused row now shows another item, so it is shut and stops being openView.
                row.close();
                if (openView == row) {
                    openView = null;
                }
            }
            row.position = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        /**
         * The remaining methods delegate unchanged, so count, ids, view types and enabled state
         * all come from the caller's adapter.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
