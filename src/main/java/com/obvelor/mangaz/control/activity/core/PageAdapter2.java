/*
 * Adapts PagerAdapter so that each page's item object is the page view itself: subclasses build
 * the view, instantiateItem adds it to the container, and destroyItem calls a detach hook before
 * removing it.
 */
package com.obvelor.mangaz.control.activity.core;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class PageAdapter2 extends PagerAdapter {

    protected abstract View createView(ViewGroup container, int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createView(container, position);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the very view it added.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // The hook runs while the view is still attached to the container.
        onDetachView(container, position, view);
        container.removeView(view);
    }

    protected void onDetachView(ViewGroup container, int index, View view) {

    }

}
