/*
 * Hosts a ViewPager of three TitleFragment tabs: the BLE scan page, the connected-device page and
 * the issue page, each titled by its getTitle. It passes a ConnListener on to the scan page and
 * refreshes the connected page when its tab is chosen. When an Event_ConnSucess arrives on RxBus
 * it jumps to that tab, through a subscription that lasts from onViewCreated to onDestroyView.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.custom.Event_ConnSucess;
import com.evnelor.app.blemulti.custom.RxBus;
import com.evnelor.app.blemulti.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/*
 * 这个界面包含三个Tab
 */
public class ScanFragment extends Fragment {
	TabLayout tabLayout;
	ViewPager viewPager;
	/**
	 * Kept here so setListener can be called before the scan page exists; it is handed on when
	 * that page is built or restored.
	 */
	ScanBleFragment.ConnListener connListener; //连接成功的回调接口
	ScanBleFragment bleFragment;
	ConnectedFragment connectedFragment;
	Subscription eventSubscription;

	public static ScanFragment newInstance(boolean isUpdate) {
		ScanFragment sf = new ScanFragment();
		Bundle args = new Bundle();
		args.putBoolean("isUpdate", isUpdate);
		sf.setArguments(args);
		return sf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.scan, null);
		viewPager = ViewUtil.findView(rootView, R.id.vp);
		tabLayout = ViewUtil.findView(rootView, R.id.tab);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		/**
		 * 初始化TabPager适配器
		 */
		ScanPagerAdapter pagerAdapter = new ScanPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOffscreenPageLimit(2);//预加载，缓存新的Fragment到3个（此界面只有3个Fragment）
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Position 1 is the ConnectedFragment; instantiateItem keeps connectedFragment
				// pointing at the instance the pager actually shows.
				if(tab.getPosition()==1){
					connectedFragment.refreshMsg();
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		// The order fixes the tab positions as 0 scan, 1 connected and 2 issue, matching the
		// position-1 check above and setCurrentItem(1) below.
		final List<TitleFragment> fragments = new ArrayList<>();
		// Created with the isUpdate argument, which picks the update or the normal connect path.
		fragments.add(bleFragment=ScanBleFragment.newInstance(getArguments().getBoolean("isUpdate")));
		bleFragment.setListener(connListener);
		fragments.add(connectedFragment=new ConnectedFragment());
		fragments.add(new IssueFragment());
		// The pager already holds this adapter from when its list was empty and its count was 0,
		// so it must be told to read the three pages.
		pagerAdapter.setFragments(fragments);
		pagerAdapter.notifyDataSetChanged();
		//监听ScanBleFragment（第一个界面）的连接成功事件，切换到第二个界面
		eventSubscription = RxBus.getDefault().toObservable(Event_ConnSucess.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Event_ConnSucess>() {
			@Override
			public void call(Event_ConnSucess event_connSucess) {
				onConnSucceeded(event_connSucess);
			}

			public void onConnSucceeded(Event_ConnSucess event) {
				viewPager.setCurrentItem(1, true);
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Set in onViewCreated, so each view's subscription ends with that view.
		if(eventSubscription!=null){
			eventSubscription.unsubscribe();
		}
	}

	/**
	 * Tab储存适配器
	 */
	class ScanPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Starts empty, so getCount returns 0 until setFragments is called.
		 */
		List<TitleFragment> fragments = new ArrayList<>();
		public ScanPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fragments.get(position).getTitle();
		}

		public void setFragments(List<TitleFragment> fragments) {
			// Keeps the caller's list rather than a copy, so the set in instantiateItem writes
			// into the list built in onViewCreated.
			this.fragments = fragments;
		}

		/**
		 * A page the child fragment manager kept from an earlier view comes back from here instead
		 * of getItem; the list and the fields then follow the page that is shown.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TitleFragment fragment = (TitleFragment) super.instantiateItem(container, position);
			fragments.set(position, fragment);
			if (fragment instanceof ScanBleFragment) {
				bleFragment = (ScanBleFragment) fragment;
				bleFragment.setListener(connListener);
			} else if (fragment instanceof ConnectedFragment) {
				connectedFragment = (ConnectedFragment) fragment;
			}
			return fragment;
		}
	}




	public ScanBleFragment.ConnListener getListener() {
		return connListener;
	}

	/**
	 * Forwards the listener to the current scan page if one exists; otherwise onViewCreated and
	 * instantiateItem hand it over later.
	 */
	public void setListener(ScanBleFragment.ConnListener listener) {
		this.connListener = listener;
		if (bleFragment != null) {
			bleFragment.setListener(listener);
		}
	}

}
