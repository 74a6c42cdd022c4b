/*
 * Hosts two pages in a ViewPager, TransferReceptionFragment at index 0 and
 * TransferAdministrationFragment at index 1, with a tab label for each above them. Tapping a tab
 * selects its page and swiping fires onPageSelected. Both routes call updateTabStyle, so the
 * highlighted tab matches the page on screen. The back image closes the activity.
 */
package cn.xiaoneng.t2dui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.k;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;

import java.util.ArrayList;

/**
 * 转接客户列表界面
 * 功能：接待组与管理组切换，页面包含“接待组”和“管理组”两个Fragment
 */
public class TransferListActivity extends FragmentActivity {

    private ViewPager viewPager = null;
    private ImageView backImage = null;
    private TextView receptionTab = null;
    private TextView administrationTab = null;

    private TransferReceptionFragment receptionFragment = null;
    private TransferAdministrationFragment administrationFragment = null;

    /**
     * The order of this list sets the page indices: 0 for reception and 1 for administration.
     * updateTabStyle and the tab handlers use the same indices.
     */
    private ArrayList<Fragment> fragments = null;
    private FragmentsPagerAdapter pagerAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.xn_activity_transferlist);

        initViews();
    }

    private void initViews() {
        backImage = (ImageView) findViewById(AppResources.id.back_img);
        receptionTab = (TextView) findViewById(AppResources.id.reception_group_text);
        administrationTab = (TextView) findViewById(AppResources.id.administration_group_text);
        viewPager = (ViewPager) findViewById(AppResources.id.transfer_list_viewpager);

        receptionFragment = new TransferReceptionFragment();
        administrationFragment = new TransferAdministrationFragment();

        fragments = new ArrayList<Fragment>();
        fragments.add(receptionFragment);
        fragments.add(administrationFragment);

        pagerAdapter = new FragmentsPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The page-change listener is attached only further down, so the first tab is styled here
        // directly.
        viewPager.setCurrentItem(0);
        updateTabStyle(0);

        receptionTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Styles the tab at once; onPageSelected styles it again if the page actually
                // changes, and repeating the call does no harm.
                updateTabStyle(0);
                viewPager.setCurrentItem(0);
            }
        });

        administrationTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateTabStyle(1);
                viewPager.setCurrentItem(1);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.e() {

            @Override
            public void onPageSelected(int position) {
                updateTabStyle(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Highlights the tab for index and draws the other tab in the unpressed style; any index other
     * than 0 or 1 leaves both tabs unpressed. For index 1, reception gets the left unpressed
     * drawable with white text, and administration gets the right pressed drawable with blue text.
     */
    private void updateTabStyle(int index) {
        Logger.debug("TransferListActivity # changeGroupTextStyle # index: " + index);

        if (index == 0) {
            receptionTab.setBackground(getResources().getDrawable
                    (AppResources.drawable.transfer_left_pressed));
            receptionTab.setTextColor(getResources().getColor
                    (AppResources.color.xn_transfer_group_name_blue));
        } else {
            receptionTab.setBackground(getResources().getDrawable
                    (AppResources.drawable.transfer_left_unpressed));
            receptionTab.setTextColor(getResources().getColor(AppResources.color.xn_white));
        }

        if (index == 1) {
            administrationTab.setBackground(getResources().getDrawable
                    (AppResources.drawable.transfer_right_pressed));
            administrationTab.setTextColor(getResources().getColor
                    (AppResources.color.xn_transfer_group_name_blue));
        } else {
            administrationTab.setBackground(getResources().getDrawable
                    (AppResources.drawable.transfer_right_unpressed));
            administrationTab.setTextColor(getResources().getColor
                    (AppResources.color.xn_white));
        }
    }

    /**
     * Serves pages straight from the list it was given, so page i is fragments.get(i); a null list
     * yields no pages.
     */
    private static class FragmentsPagerAdapter extends k {

        private ArrayList<Fragment> fragments = null;

        public FragmentsPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int i) {
            if (fragments == null) {
                return null;
            }

            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments != null ? fragments.size() : 0;
        }
    }
}
