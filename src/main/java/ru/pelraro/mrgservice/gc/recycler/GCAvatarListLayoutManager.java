package ru.pelraro.mrgservice.gc.recycler;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.w;

public class GCAvatarListLayoutManager extends LinearLayoutManager {
    private boolean scrollEnabled;
    private w verticalHelper;
    private w horizontalHelper;

    protected GCAvatarListLayoutManager() {
        super(null, null, 0, 0);
    }

    // Shrinks and fades every child, then restores the one closest to the center.
    private void highlightCenterItem(boolean horizontal, w layoutHelper) {
        final int childCount = e();
        if (childCount == 0) {
            return;
        }
        int centerViewPosition, minDistance, distanceFromCenter;

        if (f()) {
            centerViewPosition = layoutHelper.f() + layoutHelper.g() / 2;
        } else {
            centerViewPosition = layoutHelper.a() / 2;
        }
        minDistance = Integer.MAX_VALUE;
        View centerView = null;
        for (int i = 0; i < childCount; i++) {
            final View childView = c(i);
            // Every child is shrunk and faded first, so only the closest one ends at full scale
            // and opacity.
            childView.setScaleX(.8f);
            childView.setScaleY(.8f);
            childView.setAlpha(.7f);
            int childStart = layoutHelper.d(childView);
            int childEnd = layoutHelper.a(childView);
            int size = horizontal ? childView.getWidth() : childView.getHeight();
            // A start at or before 0 is replaced by end minus size. For example, end 50 and size
            // 120 give start -70 and center -10.
            if (childStart <= 0) {
                childStart = childEnd - size;
            }
            final int center = childStart + size / 2;
            distanceFromCenter = Math.abs(center - centerViewPosition);
            // Strict less-than keeps the earlier child when two are equally close.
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
    public int a(int dx, RecyclerView.o recycler, RecyclerView.s recyclerState) {
        // Scrolls first, then rescales so the highlight matches the new positions. The scrolled
        // amount is returned unchanged.
        final int scrolled = super.a(dx, recycler, recyclerState);
        highlightCenterItem(true, horizontalHelper);
        return scrolled;
    }

    @Override
    public boolean a() {
        // Scrolling is allowed only while scrollEnabled is set and the superclass also allows it.
        return scrollEnabled && super.a();
    }

    @Override
    public int b(int dy, RecyclerView.o recycler, RecyclerView.s recyclerState) {
        final int scrolled = super.b(dy, recycler, recyclerState);
        highlightCenterItem(false, verticalHelper);
        return scrolled;
    }

    @Override
    public boolean b() {
        return scrollEnabled && super.b();
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public void e(RecyclerView.o recycler, RecyclerView.s recyclerState) {
        // Set before the superclass pass and cleared again in g() after the highlight, so it is
        // true only in between.
        setScrollEnabled(true);
        super.e(recycler, recyclerState);
    }

    @Override
    public void g(RecyclerView.s recyclerState) {
        super.g(recyclerState);
        // When a() is true, the horizontal flag and helper are used, otherwise the vertical ones.
        highlightCenterItem(a(), a() ? horizontalHelper : verticalHelper);
        setScrollEnabled(false);
    }
}
