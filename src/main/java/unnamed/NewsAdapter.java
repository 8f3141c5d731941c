/*
 * RecyclerView adapter for the news list. setNews keeps a copy of the given list. onBindViewHolder
 * sets each row's title, weight and alpha from the item and from the access flag fixed at
 * construction. Clicks go to the listener with the bound item. findNews looks up an item by id in
 * the current copy.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.News;

import java.util.ArrayList;
import java.util.List;

/**
 * The news list: one row per item, unread ones in bold; rows are dimmed without access.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.Holder> {

    public interface NewsAdapterListener {
        void onNewsClicked(News news);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.list_item_news_title);
        }
    }

    private final LayoutInflater inflater;
    private final NewsAdapterListener listener;
    /**
     * Final, so a change in access needs a new adapter.
     */
    private final boolean access;
    private List<News> news = new ArrayList<>();

    public NewsAdapter(Context context, List<News> news, boolean access, NewsAdapterListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.access = access;
        this.listener = listener;
        // No notify here, because no observer can be attached to an adapter that is still being
        // built.
        setNews(news, false);
    }

    /** Replaces the items; with notify the list redraws. */
    public void setNews(List<News> news, boolean notify) {
        // Copied, so later changes to the caller's list do not reach the adapter without a notify.
        this.news = new ArrayList<>(news);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /** The item with this id, or null. */
    public News findNews(long id) {
        for (News item : news) {
            // Linear scan; the first item with a matching id is returned.
            if (item.getId() == id) return item;
        }
        return null;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.list_item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        News item = news.get(position);
        holder.title.setText(item.getTitle());
        // Set on every bind because holders are reused; a stale bold would otherwise carry over to
        // a read item.
        holder.title.setTypeface(null, item.isViewed() ? Typeface.NORMAL : Typeface.BOLD);
        // Half opacity shows there is no access; clicks still reach the listener.
        holder.title.setAlpha(access ? 1f : 0.5f);
        // The lambda captures this bind's item, so a recycled holder gets a fresh listener each
        // time.
        holder.itemView.setOnClickListener(v -> listener.onNewsClicked(item));
    }

    @Override
    public int getItemCount() {
        return news.size();
    }
}
