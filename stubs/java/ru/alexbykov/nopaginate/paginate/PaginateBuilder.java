// Stand-in for NoPaginate (ru.alexbykov:nopaginate, not served): builds a Paginate for a RecyclerView.
package ru.alexbykov.nopaginate.paginate;

import androidx.recyclerview.widget.RecyclerView;

import ru.alexbykov.nopaginate.callback.OnLoadMoreListener;

public class PaginateBuilder {
    private RecyclerView recyclerView;
    private OnLoadMoreListener onLoadMoreListener;
    private int loadingTriggerThreshold;

    public PaginateBuilder with(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        return this;
    }

    public PaginateBuilder setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
        return this;
    }

    public PaginateBuilder setLoadingTriggerThreshold(int loadingTriggerThreshold) {
        this.loadingTriggerThreshold = loadingTriggerThreshold;
        return this;
    }

    public Paginate build() {
        return new Paginate(recyclerView, onLoadMoreListener, loadingTriggerThreshold);
    }
}
