/*
 * RecyclerView adapter over its own copy of a folder list, showing each folder's name, an unread
 * count looked up in History, and an optional overflow menu. Row clicks go to a weakly held
 * ListFragmentListener, and menu clicks go to an OnMenuClickedListener with the tapped view as
 * anchor. Folders are located by name for removal and change notifications. setHasItemMenu and
 * setOnMenuClickListener issue no notify calls, so they only reach rows bound after they are set.
 */
package com.mirero.articlereader.ui.folders;

import android.content.Context;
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

class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.FolderItemHolder> {

    private boolean mHasItemMenu;
    private OnMenuClickedListener mOnMenuClickListener;
    /**
     * Held weakly so the adapter does not keep the listener alive; once it is collected, row
     * clicks do nothing.
     */
    private final WeakReference<ListFragmentListener> mRefItemClickListener;
    private List<Folder> mItems;

    FoldersAdapter(List<Folder> items, ListFragmentListener itemClickListener) {
        // Copied so later changes to the caller's list do not change the rows without a matching
        // notify call.
        mItems = new ArrayList<>(items);
        mRefItemClickListener = new WeakReference<>(itemClickListener);
    }

    @NonNull
    @Override
    public FolderItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_folder, parent, false);
        return new FolderItemHolder(itemView, mRefItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull FolderItemHolder holder, int position) {
        holder.bindView(mItems.get(position), position, mHasItemMenu, mOnMenuClickListener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Replaces the whole list with a copy and rebinds every row, which also refreshes every unread
     * count.
     */
    public void refreshItems(List<Folder> folders) {
        this.mItems = new ArrayList<>(folders);
        notifyDataSetChanged();
    }

    /**
     * No notify here: rows already bound keep their old menu visibility until they are rebound.
     */
    public void setHasItemMenu(boolean hasItemMenu) {
        this.mHasItemMenu = hasItemMenu;
    }

    public void setOnMenuClickListener(OnMenuClickedListener listener) {
        this.mOnMenuClickListener = listener;
    }

    /**
     * New folders go to the top; the internal ArrayList copy is what makes this insertion
     * possible.
     */
    public void addItem(Folder folder) {
        mItems.add(0, folder);
        notifyItemInserted(0);
    }

    /**
     * Unknown names give -1 from getIndex and are ignored, so removing a missing folder changes
     * nothing.
     */
    public void removeItem(@NonNull String folder) {
        int index = getIndex(folder);
        if (isIndexInRange(index)) {
            mItems.remove(index);
            notifyItemRemoved(index);
        }
    }

    private boolean isIndexInRange(int index) {
        return index >= 0 && index < getItemCount();
    }

    /**
     * Scans the whole list without stopping, so with duplicate names the last match wins, e.g.
     * names [a, b, a] and "a" give 2; no match gives -1.
     */
    private int getIndex(@NonNull String folderName){
        int index = -1;
        for (int i = 0; i < mItems.size(); i++) {
            Folder f = mItems.get(i);
            if(folderName.equals(f.getName())){
                index = i;
            }
        }
        return index;
    }

    /**
     * Rebinding the row reruns bindView, which recounts the folder's unread articles; this String
     * overload sits beside RecyclerView's int version.
     */
    public void notifyItemChanged(String folder){
        int index = getIndex(folder);
        if(isIndexInRange(index)){
            notifyItemChanged(index);
        }
    }

    interface OnMenuClickedListener {
        void onMenuClicked(String folder, View anchor);
    }

    static class FolderItemHolder extends RecyclerView.ViewHolder {
        private final TextView mTextView;
        private final TextView mTvUnreadCount;
        private final View mMenu;
        private final WeakReference<ListFragmentListener> mRefItemClickListener;

        FolderItemHolder(View itemView, WeakReference<ListFragmentListener> itemClickListener) {
            super(itemView);
            this.mTextView = itemView.findViewById(R.id.text_item_name);
            this.mTvUnreadCount = itemView.findViewById(R.id.tv_unread_count);
            this.mMenu = itemView.findViewById(R.id.item_overflow);
            this.mRefItemClickListener = itemClickListener;
        }

        void bindView(Folder folder, int position, boolean createMenu, OnMenuClickedListener menuListener) {
            mTextView.setText(folder.getName());

            // The unread lookup runs in a posted runnable, after binding returns, so the name
            // appears first and the count fills in afterwards.
            mTextView.post(() -> {
                if (mTextView.getContext() != null) {
                    Context context = mTextView.getContext().getApplicationContext();

                    int countUnread = History.getInstance(context).getCountUnread(folder.getName());

                    if(countUnread > 0) {
                        // Counts above 99 are shown as 99, e.g. 250 unread displays "99".
                        if (countUnread > 99) countUnread = 99;
                        mTvUnreadCount.setText(String.valueOf(countUnread));
                        mTvUnreadCount.setVisibility(View.VISIBLE);
                        mTextView.setTypeface(null, Typeface.BOLD);
                    }else{
                        // INVISIBLE keeps the badge's space, so the row layout does not shift
                        // between folders with and without unread items.
                        mTvUnreadCount.setVisibility(View.INVISIBLE);
                        mTextView.setTypeface(null, Typeface.NORMAL);
                    }
                }
            });

            // The lambda captures the folder from this bind, so a recycled holder reports the
            // folder it currently shows.
            itemView.setOnClickListener(v ->  {
                WeakReference<ListFragmentListener> refItemClickListener = mRefItemClickListener;
                if(refItemClickListener != null && refItemClickListener.get() != null){
                    refItemClickListener.get().onListItemClicked(folder.getName());
                }
            });
            mMenu.setVisibility(createMenu ? View.VISIBLE : View.INVISIBLE);
            // The menu listener is only attached when the menu is shown; a null menuListener makes
            // taps do nothing.
            if(createMenu) {
                mMenu.setOnClickListener(v -> {
                    if(menuListener != null) {
                        menuListener.onMenuClicked(folder.getName(), v);
                    }
                });
            }
        }
    }
}
