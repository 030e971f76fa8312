/*
 * RecyclerView adapter for history, bookmark and folder rows. It keeps its own copy of the items,
 * which the fragment replaces, clears or shrinks through the package-private methods, and binds
 * each row's title, host, unread marker and favicon. Items older than HistoryItem.ACTUAL_VERSION
 * have their page fetched on a shared thread pool to find a favicon, which is shown through Glide
 * on the main thread and stored back into History. Newer items load their stored favicon url
 * directly. Taps on a row or its overflow button reach the two listeners together with the bound
 * item.
 */
package com.mirero.articlereader.ui.history;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.ArticleProcessor;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.model.HistoryItem;
import com.mirero.articlereader.util.GlideApp;
import com.mirero.articlereader.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.nodes.Document;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryVH> {
    /**
     * Shared by every adapter instance; a cached pool adds a thread for each concurrent favicon
     * fetch and reuses idle ones.
     */
    private static ExecutorService executorService = Executors.newCachedThreadPool();

    private final History.DataType mDataType;
    /**
     * Always a list created here, never the caller's, so replaceAll can clear it before copying in
     * a list the caller still holds.
     */
    private ArrayList<HistoryItem> mItems;
    private OnClickListener mOnItemClickListener;
    private OnClickListener mOnMenuClickListener;

    HistoryAdapter(List<HistoryItem> history, History.DataType dataType) {
        mItems = new ArrayList<>(history);
        mDataType = dataType;
    }

    public void setOnItemClickListener(OnClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnMenuClickListener(OnClickListener onMenuClickListener) {
        mOnMenuClickListener = onMenuClickListener;
    }

    @NonNull
    @Override
    public HistoryVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_history, parent, false);

        // The listeners are read only here, so they must be set before the first holders are
        // created; the fragment sets them before attaching the adapter.
        return new HistoryVH(itemView, mOnItemClickListener, mOnMenuClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryVH holder, int position) {
        HistoryItem historyItem = mItems.get(position);
        holder.bindView(historyItem, mDataType);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    void replaceAll(List<HistoryItem> items) {
        mItems.clear();
        mItems.addAll(items);
        // Redraws every row, since no diff is computed.
        notifyDataSetChanged();
    }

    void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    void removeItem(HistoryItem historyItem) {
        // Finds the row by HistoryItem equality, so the item passed must equal one currently
        // shown.
        int position = mItems.indexOf(historyItem);
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    static class HistoryVH extends RecyclerView.ViewHolder {
        TextView mTitleView;
        TextView mUrlView;
        ImageButton mOverflow;

        HistoryItem mHistoryItem;
        ImageView ivUnread;
        View mView;

        HistoryVH(@NonNull View itemView,
                  final OnClickListener itemListener,
                  final OnClickListener menuListener) {
            super(itemView);

            mTitleView = itemView.findViewById(R.id.title_text);
            mUrlView = itemView.findViewById(R.id.url_text);
            mOverflow = itemView.findViewById(R.id.item_overflow);
            ivUnread = itemView.findViewById(R.id.iv_unread);
            mView = itemView;

            // The lambdas read mHistoryItem at click time, so a recycled holder reports whichever
            // item it was last bound to.
            mView.setOnClickListener(v -> itemListener.onClicked(mHistoryItem, v));

            mOverflow.setOnClickListener(v -> menuListener.onClicked(mHistoryItem, v));

        }

        void bindView(HistoryItem historyItem, History.DataType dataType) {
            mHistoryItem = historyItem;
            String title = mHistoryItem.getTitle();

            Context context = mView.getContext();

            ImageView favicon = mView.findViewById(R.id.iv_icon);
            // The row's url, so a lookup that finishes after the row is rebound leaves its icon.
            favicon.setTag(R.id.iv_icon, mHistoryItem.getUrl());
            // Older records go through a page fetch to find their favicon; newer ones already
            // carry a favicon url.
            if (mHistoryItem.getVersion() < HistoryItem.ACTUAL_VERSION) {
                loadFavIcon(mHistoryItem.getUrl(), favicon);
            } else {
                // A failed or missing favicon load falls back to the generic article icon.
                GlideApp.with(context).load(mHistoryItem.getFaviconUrl())
                        .transform(new FaviconTransformation(context)).placeholder(R.drawable.ic_article)
                        .error(R.drawable.ic_article)
                        .into(favicon);
            }

            // Empty or null titles get a placeholder: bookmarks invite a tap to download, and
            // other types say the title is not loaded yet.
            if (TextUtils.isEmpty(title)) {
                if (dataType == History.DataType.BOOKMARKED) {
                    title = mView.getResources().getString(R.string.tap_to_download);
                } else {
                    title = mView.getResources().getString(R.string.title_wasnt_loaded_yet);
                }
                // Alpha is set on both branches because holders are recycled and would otherwise
                // keep a previous row's dimming.
                mTitleView.setAlpha(0.5f);
            } else {
                mTitleView.setAlpha(1.0f);
            }

            mTitleView.setText(title);
            mUrlView.setText(mHistoryItem.getHost());

            // The unread dot appears only in bookmark and folder lists; INVISIBLE keeps its space
            // so the rows stay aligned.
            if (dataType != History.DataType.HISTORY) {
                if (mHistoryItem.isRead()) {
                    ivUnread.setVisibility(View.INVISIBLE);
                } else {
                    ivUnread.setVisibility(View.VISIBLE);
                }
            } else {
                ivUnread.setVisibility(View.INVISIBLE);
            }
        }

        private void loadFavIcon(String url, ImageView favIcon) {
            executorService.execute(new LoadFaviconTask(url, favIcon));
        }
    }

    /**
     * Weak references keep a queued or running task from holding the view, its context or History
     * alive. The processor is held by the task alone, so it is kept strongly until the task ends.
     */
    private static class LoadFaviconTask implements Runnable {
        private final String mUrl;
        private WeakReference<History> mRefHistory;
        private WeakReference<ImageView> mRefImageView;
        private ArticleProcessor mArticleProcessor;

        /**
         * Runs on the main thread while the row is bound. If the view or its context is null, no
         * processor is made and run does nothing.
         */
        LoadFaviconTask(String url, ImageView imageView) {
            mUrl = url;
            if (imageView != null) {
                Context context = imageView.getContext();
                if (context != null) {
                    mRefHistory = new WeakReference<>(History.getInstance(context));
                    mRefImageView = new WeakReference<>(imageView);
                    mArticleProcessor = new ArticleProcessor(mUrl, context);
                }
            }
        }

        @Override
        public void run() {
            if (mArticleProcessor != null) {
                String faviconUrl = null;
                // The page fetch runs on the pool thread; faviconUrl stays null when the fetch
                // fails or yields no document.
                if (mArticleProcessor.fetchHtml()) {

                    Document document = mArticleProcessor.getRawDocument();

                    if (document != null) {
                        faviconUrl = Utils.getFavicon(document, mUrl);
                    }
                }
                // result can be null if loading failed, fallback gracefully by calling
                // GlideApp.with().load() which will provide a fallback picture

                ImageView imageView = mRefImageView.get();
                // If the view has been collected, nothing is shown, but the result is still stored
                // below.
                if (imageView != null) {
                    Context context = imageView.getContext();
                    if (context != null) {
                        String finalFaviconUrl = faviconUrl;
                        // Glide must be started on the main thread, so the load is posted to the
                        // view, and only while the row still shows this url.
                        imageView.post(() -> {
                            if (mUrl.equals(imageView.getTag(R.id.iv_icon)))
                                GlideApp.with(context)
                                        .asBitmap()
                                        .placeholder(R.drawable.ic_article)
                                        .transform(new FaviconTransformation(context))
                                        .load(finalFaviconUrl)
                                        .error(R.drawable.ic_article)
                                        .into(imageView);
                        });
                    }
                }

                // Stores the found url, or null on failure, against this page url in History,
                // whether or not the icon was shown.
                if (mRefHistory.get() != null) {
                    mRefHistory.get().updateFavicon(mUrl, faviconUrl);
                }
            }
        }
    }

    /**
     * Receives the item bound to the holder and the view that was tapped.
     */
    interface OnClickListener {
        void onClicked(HistoryItem historyItem, View view);
    }
}
