/*
 * Lays out four child views: a header at the top, an edge at most 1 dp tall below it, then
 * content, with nav either as a bottom bar up to 72 dp tall or, in rail mode, as a side column up
 * to 100 dp wide. install must be called before the first measure; until then the host only sizes
 * itself. A GONE nav takes no space. In right-to-left layouts the rail sits on the right side.
 */
package eu.galvivo.creator.mobile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class NexusAdaptiveHost extends ViewGroup {
    /**
     * All four are set together by install, so a null header means nothing is installed yet.
     */
    private View header, edge, content, nav;
    private boolean rail;

    NexusAdaptiveHost(Context context) {
        super(context);
        setClipChildren(true);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Adds the views in the order header, edge, content, nav; a second call throws because the
     * views already have a parent.
     */
    void install(View header, View edge, View content, View nav) {
        this.header = header;
        this.edge = edge;
        this.content = content;
        this.nav = nav;
        addView(header);
        addView(edge);
        addView(content);
        addView(nav);
    }

    void setRail(boolean rail) {
        // Skips the relayout when the mode does not change.
        if (this.rail == rail) return;
        this.rail = rail;
        requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private static int exact(int value) {
        return MeasureSpec.makeMeasureSpec(Math.max(0, value), MeasureSpec.EXACTLY);
    }

    /**
     * An unspecified spec falls back to the screen size, so the host and its children always get a
     * finite size.
     */
    private int finite(int spec, int fallback) {
        if (MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED) return fallback;
        return MeasureSpec.getSize(spec);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = finite(widthSpec, getResources().getDisplayMetrics().widthPixels);
        int height = finite(heightSpec, getResources().getDisplayMetrics().heightPixels);
        setMeasuredDimension(width, height);
        if (header == null) return;
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int contentHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        header.measure(exact(contentWidth), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
        // The edge is 1 dp tall unless the header leaves less room than that.
        int edgeHeight = Math.min(dp(1), Math.max(0, contentHeight - header.getMeasuredHeight()));
        edge.measure(exact(contentWidth), exact(edgeHeight));
        int remaining = Math.max(0, contentHeight - header.getMeasuredHeight() - edgeHeight);
        // At density 2 and 400 px width, a rail is min(200, 400) = 200 px wide and content gets
        // 200 px; a bottom bar spans all 400 px and is min(144, remaining) px tall.
        int railWidth = nav.getVisibility() == View.GONE ? 0 : rail ? Math.min(dp(100), contentWidth) : contentWidth;
        int bottomHeight = nav.getVisibility() == View.GONE ? 0 : rail ? remaining : Math.min(dp(72), remaining);
        if (nav.getVisibility() == View.GONE) nav.measure(exact(0), exact(0));
        else nav.measure(exact(railWidth), exact(bottomHeight));
        int contentAreaWidth = contentWidth - (rail ? railWidth : 0);
        int contentAreaHeight = remaining - (rail ? 0 : bottomHeight);
        content.measure(exact(contentAreaWidth), exact(contentAreaHeight));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (header == null) return;
        int x = getPaddingLeft(), y = getPaddingTop();
        int width = Math.max(0, right - left - getPaddingLeft() - getPaddingRight());
        header.layout(x, y, x + width, y + header.getMeasuredHeight());
        y += header.getMeasuredHeight();
        edge.layout(x, y, x + width, y + edge.getMeasuredHeight());
        y += edge.getMeasuredHeight();
        int navWidth = nav.getVisibility() == View.GONE ? 0 : nav.getMeasuredWidth();
        int navHeight = nav.getVisibility() == View.GONE ? 0 : nav.getMeasuredHeight();
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // In left-to-right layouts content starts after the rail; in right-to-left layouts content
        // starts at x and the rail follows it.
        int contentX = x + (rail && !rtl ? navWidth : 0);
        content.layout(contentX, y, contentX + content.getMeasuredWidth(),
            y + content.getMeasuredHeight());
        if (nav.getVisibility() == View.GONE) nav.layout(0, 0, 0, 0);
        else if (rail) {
            int navX = rtl ? x + width - navWidth : x;
            nav.layout(navX, y, navX + navWidth, y + navHeight);
        } else {
            // The bottom bar sits directly below the content.
            y += content.getMeasuredHeight();
            nav.layout(x, y, x + width, y + navHeight);
        }
    }
}
