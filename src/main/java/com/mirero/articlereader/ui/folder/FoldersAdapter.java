package com.mirero.articlereader.ui.folder;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.model.Folder;
import com.mirero.articlereader.ui.ListFragmentListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/*package*/ class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.FolderItemHolder> {

    private List<Folder> mItems;
    /**
     * Held weakly so the adapter and its holders do not keep the listener, usually the host
     * activity, alive.
     */
    private final WeakReference<ListFragmentListener> mRefItemClickListener;
    private OnMenuClickedListener mOnMenuClickListener;
    private boolean mHasItemMenu;

    /*package*/ FoldersAdapter(List<Folder> items, ListFragmentListener listener) {
        // A private copy. addItem and removeItem change only this list and never the caller's, and
        // later changes to the caller's list do not reach the adapter unless refreshItems is
        // called.
        mItems = new ArrayList<>(items);
        mRefItemClickListener = new WeakReference<>(listener);
    }

    @NonNull
    @Override
    public FolderItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
        return new FolderItemHolder(view, mRefItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull FolderItemHolder holder, int position) {
        // mHasItemMenu and the menu listener are read at bind time, so setters called after
        // binding only affect rows bound later.
        holder.bindView(mItems.get(position), position, mHasItemMenu, mOnMenuClickListener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void refreshItems(List<Folder> items) {
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void setHasItemMenu(boolean hasItemMenu) {
        mHasItemMenu = hasItemMenu;
    }

    public void setOnMenuClickListener(OnMenuClickedListener onMenuClickListener) {
        mOnMenuClickListener = onMenuClickListener;
    }

    public void addItem(Folder item) {
        // New folders always appear at the top.
        mItems.add(0, item);
        notifyItemInserted(0);
    }

    public void removeItem(long folderId) {
        int i = getIndex(folderId);
        if (isIndexInRange(i)) {
            mItems.remove(i);
            notifyItemRemoved(i);
        }
    }

    private boolean isIndexInRange(int i) {
        return i >= 0 && i < getItemCount();
    }

    private int getIndex(long folderId) {
        // Uses a probe Folder with an empty name. indexOf returns -1 when nothing matches, and
        // isIndexInRange rejects it.
        return mItems.indexOf(new Folder("", folderId));
    }

    /**
     * This overload takes a long folder id. Passing an int resolves to RecyclerView's
     * position-based notifyItemChanged instead.
     */
    public void notifyItemChanged(long folderId) {
        int i = getIndex(folderId);
        if (isIndexInRange(i)) {
            notifyItemChanged(i);
        }
    }

    static class FolderItemHolder extends RecyclerView.ViewHolder {

        private final TextView mTextView;
        private final TextView mTvUnreadCount;
        private final View mMenu;
        private final WeakReference<ListFragmentListener> mRefItemClickListener;

        /*package*/ FolderItemHolder(View itemView, WeakReference<ListFragmentListener> listFragmentListener) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.text_item_name);
            mTvUnreadCount = itemView.findViewById(R.id.tv_unread_count);
            mMenu = itemView.findViewById(R.id.item_overflow);
            mRefItemClickListener = listFragmentListener;
        }

        /*package*/void bindView(final Folder folder, int position, boolean hasItemMenu, final OnMenuClickedListener onMenuClickListener) {
            mTextView.setText(folder.getName());
            // Deferred to the view's message queue so the unread-count query does not run inside
            // the bind call itself.
            mTextView.post(() -> {
                // just a simple check to avoid possible NullPointerException
                if (mTextView != null && mTextView.getContext() != null) {
                    int countUnread = History.getInstance(mTextView.getContext().getApplicationContext())
                            .getCountUnread(folder.getDate());
                    if (countUnread > 0) {
                        if (countUnread > 99) { // cap the displayed unread count at 99
                            countUnread = 99;
                        }
                        mTvUnreadCount.setText(String.valueOf(countUnread));
                        mTvUnreadCount.setVisibility(View.VISIBLE);
                        mTextView.setTypeface(null, Typeface.BOLD);
                    } else {
                        // INVISIBLE rather than GONE keeps the badge's space, so the row layout
                        // does not change with the count.
                        mTvUnreadCount.setVisibility(View.INVISIBLE);
                        mTextView.setTypeface(null, Typeface.NORMAL);
                    }
                }
            });
            itemView.setOnClickListener(view -> {
                if (mRefItemClickListener != null && mRefItemClickListener.get() != null) {
                    // folder.getDate() is what identifies the folder to the listener, here and in
                    // onMenuClicked.
                    mRefItemClickListener.get().onListItemClicked(folder.getDate());
                }
            });
            // When hasItemMenu is false the old click listener stays attached, but an invisible
            // view receives no clicks.
            mMenu.setVisibility(hasItemMenu ? View.VISIBLE : View.INVISIBLE);
            if (hasItemMenu) {
                mMenu.setOnClickListener(
                        view -> {
                            if (onMenuClickListener != null) {
                                onMenuClickListener.onMenuClicked(folder.getDate(), view);
                            }
                        }
                );
            }
        }
    }

    /*package*/ interface OnMenuClickedListener {
        /**
         * itemDate is the folder's getDate() value, which is used as its id.
         */
        void onMenuClicked(long itemDate, View view);
    }
}
