package recycler;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list that loads page after page: the data rows the subclass gives, then a loading row while
 * more pages may come, then getFooterCount() footer rows. When the last data row is bound and more
 * may come, the listener is asked once for the next page (after the layout pass); setHasMore or notifyItemsAdded re-arm it.
 * Subclasses that override onBindViewHolder call super for their data rows.
 */
public abstract class LoadMoreAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public static final int VIEW_TYPE_LOADING = -1;
    public static final int VIEW_TYPE_FOOTER = -2;

    private LoadMoreListener loadMoreListener;
    private boolean hasMore = false;
    private boolean loadRequested = false;

    public abstract int getDataItemCount();

    public int getDataItemViewType(int position) {
        return 0;
    }

    public abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract RecyclerView.ViewHolder onCreateLoadingViewHolder(ViewGroup parent);

    public int getFooterCount() {
        return 0;
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        loadRequested = false;
        if (this.hasMore != hasMore) {
            this.hasMore = hasMore;
            notifyDataSetChanged();
        }
    }

    /**
     * Tells the list that count data rows were appended at start, and lets the next page be asked.
     */
    public void notifyItemsAdded(int start, int count) {
        loadRequested = false;
        if (count > 0) {
            notifyItemRangeInserted(start, count);
        }
    }

    @Override
    public int getItemCount() {
        return getDataItemCount() + (hasMore ? 1 : 0) + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        int dataCount = getDataItemCount();
        if (position < dataCount) {
            return getDataItemViewType(position);
        }
        return hasMore && position == dataCount ? VIEW_TYPE_LOADING : VIEW_TYPE_FOOTER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LOADING) {
            return onCreateLoadingViewHolder(parent);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (hasMore && !loadRequested && loadMoreListener != null && position >= getDataItemCount() - 1) {
            loadRequested = true;
            // Asked after the layout pass, so the listener may change the list.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    loadMoreListener.onLoadMore();
                }
            });
        }
    }
}
