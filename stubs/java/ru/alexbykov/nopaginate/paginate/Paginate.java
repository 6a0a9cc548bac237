// Stand-in for NoPaginate (ru.alexbykov:nopaginate, not served): asks for more once the RecyclerView
// is attached and whenever it is scrolled to within the threshold of its last item, unless a page is
// loading or there are no more items.
package ru.alexbykov.nopaginate.paginate;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.alexbykov.nopaginate.callback.OnLoadMoreListener;

public class Paginate {
    private final RecyclerView recyclerView;
    private final OnLoadMoreListener onLoadMoreListener;
    private final int loadingTriggerThreshold;
    private boolean loading;
    private boolean noMoreItems;

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            checkEnd();
        }
    };

    Paginate(RecyclerView recyclerView, OnLoadMoreListener onLoadMoreListener, int loadingTriggerThreshold) {
        this.recyclerView = recyclerView;
        this.onLoadMoreListener = onLoadMoreListener;
        this.loadingTriggerThreshold = loadingTriggerThreshold;
        recyclerView.addOnScrollListener(onScrollListener);
        // An empty list is never scrolled, so the first page is asked for once the list is shown
        // (posted: the caller finishes its setup after build()).
        recyclerView.post(this::checkEnd);
    }

    /**
     * Only blocks further requests in this stub, whereas NoPaginate also shows a loading item at
     * the end of the list.
     */
    public void showLoading(boolean show) {
        loading = show;
    }

    public void setNoMoreItems(boolean noMoreItems) {
        this.noMoreItems = noMoreItems;
    }

    public void unbind() {
        recyclerView.removeOnScrollListener(onScrollListener);
    }

    private void checkEnd() {
        if (loading || noMoreItems || onLoadMoreListener == null
                || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (lastVisible >= layoutManager.getItemCount() - 1 - loadingTriggerThreshold) {
            onLoadMoreListener.onLoadMore();
        }
    }
}
