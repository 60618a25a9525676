/*
 * Feeds a pager from a list of chart fragments held by the caller. Page count, titles and
 * fragments all come from that list by position, so the list order fixes the page order.
 */
package com.evnelor.app.blemulti.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evnelor.app.blemulti.fragment.BaseChartFragment;

import java.util.List;

public class ChartAdapter extends FragmentPagerAdapter {

    private List<BaseChartFragment> charts;

    public ChartAdapter(FragmentManager fm, List<BaseChartFragment> charts) {
        super(fm);
        this.charts = charts;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return charts.get(position).get_title();
    }

    @Override
    public Fragment getItem(int position) {
        return charts.get(position);
    }

    @Override
    public int getCount() {
        return charts.size();
    }
}
