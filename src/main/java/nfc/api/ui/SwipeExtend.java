package nfc.api.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.melrato.keybutler.ota.service.EventPollingService;

/**
 * Pull-to-refresh of a list page: pulling down the top of the list polls the server for new
 * events again. The list shows them when they arrive, through CoreDB.RefreshUI.
 */
public class SwipeExtend implements SwipeRefreshLayout.OnRefreshListener {
    private final SwipeRefreshLayout mLayout;
    private final ListView mList;
    private final Context mContext;

    /**
     * refreshing: whether the spinner shows from the start.
     */
    public SwipeExtend(SwipeRefreshLayout layout, ListView list, FragmentActivity activity, boolean refreshing) {
        mLayout = layout;
        mList = list;
        mContext = activity.getApplicationContext();
        // The list sits below the page's head inside the layout, so the layout asks the list
        // whether a pull is a scroll of the list instead.
        mLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                return mList.getVisibility() == View.VISIBLE && mList.canScrollVertically(-1);
            }
        });
        mLayout.setOnRefreshListener(this);
        mLayout.setRefreshing(refreshing);
    }

    @Override
    public void onRefresh() {
        EventPollingService.start(mContext);
        mLayout.setRefreshing(false);
    }
}
