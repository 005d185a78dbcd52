/*
 * A LinearLayoutManager that, after every scroll step and every layout pass, shrinks all attached
 * children to 80% scale and 70% alpha, then gives full scale and opacity back to the child whose
 * center is nearest the center of the visible area. Scrolling in both directions is gated on
 * scrollEnabled. onLayoutChildren sets that flag and onLayoutCompleted clears it after
 * highlighting. Outside a layout pass, canScroll* therefore returns false unless
 * setScrollEnabled(true) has been called since the last completed layout.
 */
package ru.pelraro.mrgservice.gc.recycler;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.OrientationHelper;

public class GCAvatarListLayoutManager extends LinearLayoutManager {
    private boolean scrollEnabled;
    private OrientationHelper verticalHelper;
    private OrientationHelper horizontalHelper;

    /**
     * Both helpers are created once and reused by highlightCenterItem; they measure positions
     * against this manager's own children and padding.
     */
    protected GCAvatarListLayoutManager() {
        super(null);
        verticalHelper = OrientationHelper.createVerticalHelper(this);
        horizontalHelper = OrientationHelper.createHorizontalHelper(this);
    }

    // Shrinks and fades every child, then restores the one closest to the center.
    private void highlightCenterItem(boolean horizontal, OrientationHelper layoutHelper) {
        final int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }
        int centerViewPosition, minDistance, distanceFromCenter;

        // With clipping, the center lies midway inside the padded area: start padding 16 and total
        // space 300 give 16 + 150 = 166. Without clipping, it is half of the full end, so an end
        // of 400 gives 200.
        if (getClipToPadding()) {
            centerViewPosition = layoutHelper.getStartAfterPadding() + layoutHelper.getTotalSpace() / 2;
        } else {
            centerViewPosition = layoutHelper.getEnd() / 2;
        }
        minDistance = Integer.MAX_VALUE;
        View centerView = null;
        for (int i = 0; i < childCount; i++) {
            final View childView = getChildAt(i);
            childView.setScaleX(.8f);
            childView.setScaleY(.8f);
            childView.setAlpha(.7f);
            int childStart = layoutHelper.getDecoratedStart(childView);
            int childEnd = layoutHelper.getDecoratedEnd(childView);
            int size = horizontal ? childView.getWidth() : childView.getHeight();
            // A child at or past the start edge gets its start rebuilt from its end minus its
            // undecorated size: end 40 and width 100 give start -60 and center -10.
            if (childStart <= 0) {
                childStart = childEnd - size;
            }
            final int center = childStart + size / 2;
            distanceFromCenter = Math.abs(center - centerViewPosition);
            // The strict comparison means that on a tie the child with the lower index keeps the
            // highlight.
            if (distanceFromCenter < minDistance) {
                minDistance = distanceFromCenter;
                centerView = childView;
            }
        }

        if (centerView != null) {
            centerView.setScaleX(1);
            centerView.setScaleY(1);
            centerView.setAlpha(1);
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State recyclerState) {
        // Highlighting is recomputed after each scroll step, so the emphasis follows the item
        // passing through the center.
        final int scrolled = super.scrollHorizontallyBy(dx, recycler, recyclerState);
        highlightCenterItem(true, horizontalHelper);
        return scrolled;
    }

    @Override
    public boolean canScrollHorizontally() {
        // This gate also makes the orientation check in onLayoutCompleted work, because the flag
        // is still true at that point.
        return scrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State recyclerState) {
        final int scrolled = super.scrollVerticallyBy(dy, recycler, recyclerState);
        highlightCenterItem(false, verticalHelper);
        return scrolled;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State recyclerState) {
        // Set before the superclass pass and cleared again in onLayoutCompleted() after the highlight, so it is
        // true only in between.
        setScrollEnabled(true);
        super.onLayoutChildren(recycler, recyclerState);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State recyclerState) {
        super.onLayoutCompleted(recyclerState);
        // When canScrollHorizontally() is true, the horizontal flag and helper are used, otherwise the vertical ones.
        highlightCenterItem(canScrollHorizontally(), canScrollHorizontally() ? horizontalHelper : verticalHelper);
        // Clearing the flag makes both canScroll methods return false until the next layout pass
        // or an explicit setScrollEnabled(true).
        setScrollEnabled(false);
    }
}
