/*
 * A GridView whose height request is replaced so that it measures every row.
 */
package com.quatalio.gamehelp.floatwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 悬浮窗里的游戏格子，按内容全部展开，不自己滚动
 */
public class FloatWindowGridview extends GridView {

    public FloatWindowGridview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The top two bits of a MeasureSpec hold the mode, so the largest size that fits is
        // Integer.MAX_VALUE shifted right by two. With AT_MOST and that size, the grid reports its
        // full content height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
