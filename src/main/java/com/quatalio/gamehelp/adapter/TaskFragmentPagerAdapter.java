package com.quatalio.gamehelp.adapter;

/**
 * 排行页的旧分页适配器：只剩 RankingFragment 的一个未使用字段引用它，标签页已改用 SortViewPagerAdapter
 */
public class TaskFragmentPagerAdapter {
}
