/*
 * A ScrollView that either follows the newest content at the bottom or keeps the content the user
 * is reading in place when the content changes. Callers bracket changes with beginContentUpdate
 * and endContentUpdate. The first records the scroll position plus the first visible view and its
 * offset, and the next onLayout scrolls back to that view or to the bottom. The restoring flag
 * marks programmatic scrolls, so that onScrollChanged lets only user scrolls decide whether the
 * bottom is followed.
 */
package eu.galvivo.creator.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

/** Keeps visible conversation content stable across runtime updates while still following user scrolling. */
public final class ConversationScrollView extends ScrollView {
    private boolean followNewest = true, updating = false, restoring = false, touching = false;
    private View anchor; private int anchorOffset, savedY;

    public ConversationScrollView(Context context) {
        super(context);
        setSmoothScrollingEnabled(false);
    }

    /**
     * Largest scroll offset: content height minus the viewport plus padding, never below zero.
     */
    private int bottom() {
        if (getChildCount() == 0) return 0;
        View child = getChildAt(0);
        return Math.max(0, child.getHeight() - getHeight() + getPaddingTop() + getPaddingBottom());
    }
    private boolean nearBottom() {
        float density = getResources().getDisplayMetrics().density;
        // Anything within 80dp of the bottom counts as being at the bottom.
        return bottom() - getScrollY() <= Math.round(80 * density);
    }

    private int topOf(View descendant) {
        Rect visible = new Rect();
        descendant.getDrawingRect(visible); offsetDescendantRectToMyCoords(descendant, visible); return visible.top;
    }

    /**
     * Depth-first search for the deepest visible view whose bottom lies below y. A group with no
     * such child returns itself, and a view ending at or above y yields null.
     */
    private View anchorAt(View view, int y) {
        if (view.getVisibility() != View.VISIBLE || topOf(view) + view.getHeight() <= y) return null;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = anchorAt(((ViewGroup) view).getChildAt(i), y); if (found != null) return found;
        }
        return view;
    }

    private boolean attachedAnchor() {
        for (ViewParent parent = anchor == null ? null : anchor.getParent(); parent != null; parent = parent.getParent())
            if (parent == this) return true;
        return false;
    }

    /**
     * Ignored while an update is already pending, so the first recorded position wins. Example: an
     * anchor top of 1200 at scroll 1000 gives an offset of 200.
     */
    public void beginContentUpdate() {
        if (updating) return;
        savedY = getScrollY(); anchor = getChildCount() == 0 ? null : anchorAt(getChildAt(0), savedY);
        anchorOffset = anchor == null ? 0 : topOf(anchor) - savedY; updating = true;
    }
    public void endContentUpdate() { requestLayout(); }
    public void showNewest() { followNewest = true; savedY = getScrollY(); updating = true; requestLayout(); }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int target = updating ? savedY : getScrollY(); boolean toBottom = followNewest && !touching;
        restoring = true;
        // Bottom wins when following. Otherwise the anchor is kept at its offset if it is still
        // inside this view, and if not, the saved position is reused. With offset 200 and the
        // anchor moved to 1500, the view scrolls to 1300.
        try { super.onLayout(changed, left, top, right, bottom); target = toBottom ? bottom() :
                (updating && attachedAnchor() ? topOf(anchor) - anchorOffset : target); scrollTo(0, target); }
        finally { restoring = false; updating = false; anchor = null; }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Records the anchor before the superclass reacts to the new size, so the following layout
        // restores it.
        beginContentUpdate(); restoring = true; try { super.onSizeChanged(w, h, oldw, oldh); } finally { restoring = false; }
    }

    @Override protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // Programmatic scrolls are ignored. During a pending update only touch scrolls count, and
        // they replace the saved position and drop the anchor.
        if (!restoring && (!updating || touching)) { followNewest = nearBottom(); if (updating) { savedY = top; anchor = null; } }
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) touching = true;
        boolean result = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touching = false; followNewest = nearBottom(); }
        return result;
    }

    @Override public void requestChildFocus(View child, View focused) {
        int y = getScrollY(); boolean previous = restoring; restoring = true;
        // A focus change must not move the view, so the position is put back. The previous
        // restoring value is restored so that an outer restore stays marked.
        try { super.requestChildFocus(child, focused); scrollTo(0, y); } finally { restoring = previous; }
    }
    /**
     * Refuses every child request to scroll a rectangle into view.
     */
    @Override public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        return false;
    }
}
