/*
 * Shows one selected case in two swipeable tabs, details and comments. onCreate reads the Cases
 * passed in the intent, and SectionsPagerAdapter builds each tab's fragment with the part of that
 * case it needs. The ViewPager and TabLayout are linked both ways, and the comments fragment gets
 * this activity as listener so it can drive the base-class progress indicator.
 */
package com.lorranex.android.olymposoft.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.fragment.FragmentComentCases;
import com.lorranex.android.olymposoft.fragment.FragmentDetailCases;
import com.lorranex.android.olymposoft.model.Cases;

public class CasesDetailActivityTabbed extends OlympoSoftActivity implements FragmentComentCases.interfaceFragmentComentCase {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Set once in onCreate before the adapter is attached; the pager adapter reads it when
     * building fragments.
     */
    private Cases caseSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cases_detail_tabbed);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.title_activity_cases_detail_tabbed);
        Bundle bundle = getIntent().getBundleExtra("BUNDLE");
        // The bundle and key come from CasesActivity.onListInteraction. Launching without them
        // makes getBundleExtra return null, and this line throws.
        caseSelect = (Cases) bundle.getSerializable("CaseSelect");
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.containerViewPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // One listener moves the tab indicator on swipe and the other moves the pager on a tab
        // tap; with only one, the two go out of step.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof FragmentComentCases){
            ((FragmentComentCases) fragment).setInterfaceListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cases_detail_activity_tabbed, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;


            switch (position) {
                case 0:
                    fragment = new FragmentDetailCases();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("CaseSelect", caseSelect);
                    fragment.setArguments(bundle);
                    break;
                case 1:
                    fragment = new FragmentComentCases();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("idCase", caseSelect.getCAS_CODIGO());
                    fragment.setArguments(bundle2);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void hideProgressFragmentComentCase() {
        hideProgressCase();
    }

    @Override
    public void showProgressFragmentComentCase() {
        showProgressCase();
    }
}
