/*
 * Supplies a fixed list of prebuilt views to a ViewPager, one page per view. Each view is added to
 * the container when the pager asks for its position and removed when told to destroy it. The view
 * itself is the page key, so isViewFromObject is an identity check.
 */
package com.ixrovex.rtaxhelp.AppStart.Adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 引导页 ViewPager 适配器
 */
public class LeadInPagesPagerAdapter extends PagerAdapter {

    private List<View> pages ;
    private int pageCount ;

    public LeadInPagesPagerAdapter(List<View> views){
        // An empty list leaves pages null and pageCount zero, so getCount reports no pages.
        if (views.size()==0){
            return ;
        }
        if (views.size()>0){
            pages = views ;
            pageCount = pages.size() ;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object){
        return super.getItemPosition(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return pages.get(position) ;
    }

}
