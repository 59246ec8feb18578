/*
 * Runnable that calls the held adapter's onLoadMore; the adapter posts one of these when it binds
 * a row near the end of its list.
 */
package app.ui.listeners;

public final class AdapterLoadMoreTask implements Runnable {
    public final RecyclerViewGroupAdapter adapter;

    public AdapterLoadMoreTask(final RecyclerViewGroupAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        adapter.onLoadMore();
    }
}
