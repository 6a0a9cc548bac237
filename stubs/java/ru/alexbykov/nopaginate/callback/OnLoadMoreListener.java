// Stand-in for NoPaginate (ru.alexbykov:nopaginate, not served): asked for the next page.
package ru.alexbykov.nopaginate.callback;

public interface OnLoadMoreListener {
    void onLoadMore();
}
