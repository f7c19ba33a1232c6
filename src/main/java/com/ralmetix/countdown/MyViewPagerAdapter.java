/*
 * Serves a fixed list of prebuilt views as ViewPager pages. The page object is the view itself, so
 * instantiateItem adds the view to the container and returns it, isViewFromObject checks identity,
 * and destroyItem only detaches the view, which can then be added back.
 */
package com.ralmetix.countdown;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** Pages of the main screen, one view each. */
public class MyViewPagerAdapter extends PagerAdapter {

    List<View> m_views;

    public MyViewPagerAdapter(List<View> views) {
        m_views = views;
    }

    @Override
    public int getCount() {
        return m_views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(m_views.get(position));
        return m_views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
