/*
 * ListView that adds a resizable header and a footer and drives both refresh and paging through
 * one listener. Touch handling grows the header while the list is at its top, and releasing past
 * 60 dp starts a refresh that lasts until stopRefresh. Scroll callbacks start a page load when the
 * last row comes into view, and the loading flag blocks further loads until stopLoadMore. A
 * refresh in progress also blocks paging and pulling.
 */
package com.tortelix.dicall.view.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelix.dicall.R;

/**
 * A list with a pull-down refresh header at position 0 and a footer that loads the next page by
 * itself once the list has been scrolled to its end.
 */
public class XListViewByAutoLoad extends ListView implements AbsListView.OnScrollListener {
    private IXListViewListener listener;
    private View headerView, footerView;
    private TextView headerText;
    private float lastY = -1;
    private int headerHeight;
    private boolean refreshing, loading, pullLoadEnable;

    public XListViewByAutoLoad(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        headerView = inflater.inflate(R.layout.xlistview_header, this, false);
        headerText = (TextView) headerView.findViewById(R.id.xlistview_header_text);
        footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
        addHeaderView(headerView);
        addFooterView(footerView);
        // The header starts collapsed and the footer hidden, so neither shows until a pull or
        // setPullLoadEnable.
        setHeaderHeight(0);
        footerView.setVisibility(View.GONE);
        // Registered through super so that the list reports its own scrolls to this class.
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
    }

    /**
     * 60 dp in pixels, for example 120 at a density of 2.
     */
    private int threshold() {
        return (int) (60 * getResources().getDisplayMetrics().density);
    }

    private void setHeaderHeight(int height) {
        // Negative heights clamp to 0. While a refresh runs the label says refreshing; otherwise
        // it says release at or past the threshold and pull below it.
        headerHeight = Math.max(height, 0);
        headerText.setText(refreshing ? R.string.xlistview_header_refreshing
                : headerHeight >= threshold() ? R.string.xlistview_header_release : R.string.xlistview_header_pull);
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        params.height = headerHeight;
        headerView.setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The finger's travel is halved, so at density 2 a 200-pixel drag makes a
                // 100-pixel header, still a pull, and 240 pixels reach the 120 threshold. Once the
                // header is open, upward moves shrink it too. Returning true stops the list from
                // scrolling meanwhile.
                if (!refreshing && getFirstVisiblePosition() == 0 && (headerHeight > 0 || deltaY > 0)) {
                    setHeaderHeight(headerHeight + (int) (deltaY / 2));
                    return true;
                }
                break;
            // Reached on up, cancel and any other action. A header past the threshold snaps to it
            // and starts one refresh; a shorter header collapses.
            default:
                if (!refreshing && headerHeight >= threshold()) {
                    refreshing = true;
                    setHeaderHeight(threshold());
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else if (!refreshing) {
                    setHeaderHeight(0);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the header and footer. Requiring firstVisibleItem above 0 means
        // a list whose rows all fit never loads while it sits at the top. loading stays true until
        // stopLoadMore.
        if (pullLoadEnable && !loading && !refreshing && firstVisibleItem > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            if (listener != null) {
                listener.onLoadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
