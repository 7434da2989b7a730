/*
 * Serves a fixed list of prebuilt views as ViewPager pages: position n is the view at index n in
 * the list. That view is attached to the pager when instantiated and removed when destroyed, and
 * the view itself is the page key, so isViewFromObject needs only identity.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class PageAdapter extends PagerAdapter{
    ArrayList<View> pages;

    public PageAdapter(ArrayList<View> pages){
        this.pages=pages;
    }
    @Override
    public int getCount() {
        return pages.size();
    }
    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view==o;
    }
    @Override
    public Object instantiateItem(View collection, int position){
        View page=pages.get(position);
        ((ViewPager) collection).addView(page, 0);
        return page;
    }
    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }
}
