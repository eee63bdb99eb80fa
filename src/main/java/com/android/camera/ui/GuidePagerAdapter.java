package com.android.camera.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages of a guide dialog. The page count is the number of page layouts; the page views are read
 * from the given list when a page is shown, so the caller may fill the list after setting the
 * adapter.
 */
public class GuidePagerAdapter extends PagerAdapter {
    private final int[] pageLayouts;
    private final List<View> pageViews;

    public GuidePagerAdapter(int[] pageLayouts, List<View> pageViews) {
        this.pageLayouts = pageLayouts;
        this.pageViews = pageViews;
    }

    @Override
    public int getCount() {
        return pageLayouts.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pageViews.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
