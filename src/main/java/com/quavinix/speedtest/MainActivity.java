/*
 * Launcher screen that starts TestService and shows a two-page pager, with page 0 the speed test
 * and page 1 the history list; the adapter builds each page's fragment on demand and gives it a
 * title.
 */
package com.quavinix.speedtest;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.quavinix.speedtest.history.HistoryFragment;
import com.quavinix.speedtest.test.SpeedTestFragment;
import com.quavinix.speedtestlibrary.TestService;

/**
 * Launcher: pages the Test and History fragments. The pager keeps both pages started, since a
 * saved test refreshes the History list.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Requested on every onCreate, including after rotation; starting a service that is
        // already running only delivers another start to it.
        startService(new Intent(this, TestService.class));

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Called only when the fragment manager has no fragment for this position yet, so
                // after recreation the restored fragments are reused instead of new ones.
                return position == 0 ? SpeedTestFragment.newInstance() : HistoryFragment.newInstance();
            }

            @Override
            public int getCount() {
                // Must match the positions that getItem and getPageTitle handle.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Test" : "History";
            }
        });
    }
}
