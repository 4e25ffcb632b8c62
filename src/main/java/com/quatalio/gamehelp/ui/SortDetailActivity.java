/*
 * Shows one category group as swipeable tabs, with one SortAllFragment for each child category
 * carried in the Serializable "tile" extra. initView turns the child names into tab titles and
 * builds a fragment for each child. Each fragment gets the child's id and a flag marking the child
 * whose id equals the tile's id. The pager is then wired to the tab strip and jumps to that child.
 * Without the extra, no view is bound and the screen stays as inflated.
 */
package com.quatalio.gamehelp.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.SortViewPagerAdapter;
import com.quatalio.gamehelp.bean.SortTile;
import com.quatalio.gamehelp.ui.fragment.SortAllFragment;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.weight.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class SortDetailActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = "SortDetailActivity";
    private RelativeLayout back;
    private ViewPager viewpager;
    private FragmentManager fragmentManager;
    private PagerSlidingTabStrip tabLayout;
    private SortTile tile;
    SortAllFragment sortAllFragment;

    private TextView sort_title;
    private String[] titles;
    /**
     * Index of the tab to open on start; it stays 0 if no child id matches the tile id.
     */
    private int current;
    /**
     * Reused on each loop pass; it holds the match result only for the fragment being built.
     */
    private boolean flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sortdetail);
        initView();
    }

    private void initView() {
        // The whole setup, including the back button, sits inside this check.
        if (getIntent().getSerializableExtra("tile") != null) {
            tile = (SortTile) getIntent().getSerializableExtra("tile");
            MyLog.e("tile", "" + tile);
            if (null != tile && null != tile.getCategory() && tile.getCategory().size() > 0) {
                List<String> list = new ArrayList<String>();
                for (int i = 0; i < tile.getCategory().size(); i++) {
                    list.add(tile.getCategory().get(i).getName());
                }
                // titles stays null when the tile has no children, and is passed to the adapter
                // that way.
                titles = list.toArray(new String[tile.getCategory().size()]);
            }
            back = (RelativeLayout) findViewById(R.id.back);
            back.setOnClickListener(this);
            sort_title = (TextView) findViewById(R.id.sort_title);
            if (tile != null) {
                sort_title.setText(tile.getParent_name());
            }

            viewpager = (ViewPager) findViewById(R.id.viewpager);
            tabLayout = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            fragmentManager = getSupportFragmentManager();
            SortViewPagerAdapter adapter = new SortViewPagerAdapter(fragmentManager, titles);
            if (null != tile && null != tile.getCategory() && tile.getCategory().size() > 0) {
                for (int i = 0; i < tile.getCategory().size(); i++) {
                    // the tab matching the tile's own id is opened first
                    flag = false;
                    // Example: child ids 5, 7 and 9 with tile id 7 give current 1, and only the
                    // second fragment gets a true flag. If several children match, the last one
                    // sets current.
                    if (tile.getId() == tile.getCategory().get(i).getId()) {
                        current = i;
                        flag = true;
                    }
                    sortAllFragment = new SortAllFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", tile.getCategory().get(i).getId());
                    bundle.putBoolean("flag", flag);
                    sortAllFragment.setArguments(bundle);
                    adapter.addFragment(sortAllFragment);
                }
            }
            viewpager.setAdapter(adapter);
            // Keeps up to six pages on each side of the current one alive instead of recreating
            // them on swipe.
            viewpager.setOffscreenPageLimit(6);
            tabLayout.setViewPager(viewpager);
            // Passing false skips the scroll animation, so the chosen tab appears directly.
            viewpager.setCurrentItem(current, false);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                back();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 友盟进入的界面
     */
    @Override
    protected String getMobclickAgentDesc() {
        return "分类详情列表";
    }
}
