// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout), the layout class the XML names:
// a vertical LinearLayout around one content view (the list). A pull down that starts with the content at its top calls
// onRefresh, a pull up that starts with it at its end calls onLoadmore; header/footer show until finishRefresh/finishLoadmore.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * The content view never follows the finger here, and no header or footer exists until the app
 * sets one, whereas the library drags the content and supplies default ones.
 */
public class SmartRefreshLayout extends LinearLayout implements RefreshLayout {

    private View content;
    private ClassicsHeader header;
    private ClassicsFooter footer;
    private OnRefreshListener onRefreshListener;
    private OnLoadmoreListener onLoadmoreListener;
    private boolean refreshing;
    private boolean loading;

    // 拉动需超过的距离 (50dp)
    private final float pullDistance;
    // 按下时的位置，以及内容当时是否在顶部/底部
    private float downY;
    private boolean atTop;
    private boolean atEnd;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pullDistance = 50 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildAt(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                atTop = !content.canScrollVertically(-1);
                atEnd = !content.canScrollVertically(1);
                // 整个手势都要收到
                return true;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - downY;
                if (dy > pullDistance && atTop && !refreshing && onRefreshListener != null) {
                    refreshing = true;
                    if (header != null) header.setVisibility(VISIBLE);
                    onRefreshListener.onRefresh(this);
                } else if (dy < -pullDistance && atEnd && !loading && onLoadmoreListener != null) {
                    loading = true;
                    if (footer != null) footer.setVisibility(VISIBLE);
                    onLoadmoreListener.onLoadmore(this);
                }
                break;
        }
        return handled;
    }

    @Override
    public RefreshLayout setRefreshHeader(ClassicsHeader header) {
        this.header = header;
        // Each call adds another view, where the library replaces the previous header.
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return this;
    }

    @Override
    public RefreshLayout setRefreshFooter(ClassicsFooter footer) {
        this.footer = footer;
        // Likewise, a second footer is added rather than swapped in.
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        onLoadmoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        return finishRefresh(true);
    }

    // success 只影响原库的提示文字，这里都结束刷新
    @Override
    public RefreshLayout finishRefresh(boolean success) {
        refreshing = false;
        if (header != null) header.setVisibility(GONE);
        return this;
    }

    @Override
    public RefreshLayout finishLoadmore() {
        return finishLoadmore(true);
    }

    @Override
    public RefreshLayout finishLoadmore(boolean success) {
        loading = false;
        if (footer != null) footer.setVisibility(GONE);
        return this;
    }
}
