/*
 * Shows one list from History, either history or bookmarks as chosen by the DataType argument, and
 * filters it by the search query given through QueryListener. onCreate reads the arguments and
 * registers for EventBus events, onCreateView builds the RecyclerView and its adapter, and onStart
 * reloads the list and reapplies the last query. mHistory holds the last full list taken from
 * History; the adapter keeps its own copy, which filtering and row removal change without touching
 * mHistory. Overflow-menu actions on a row update History and the adapter directly, and StateView
 * shows the empty or no-results message.
 */
package com.mirero.articlereader;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mirero.articlereader.Events.BookmarksChangedEvent;
import com.mirero.articlereader.Events.HistoryChangedEvent;
import com.mirero.articlereader.History.DataType;
import com.mirero.articlereader.Interfaces.QueryListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HistoryFragment extends Fragment implements QueryListener {

    /**
     * HistoryFragment holds reference to recyclerView providing user with ability to choose previously loaded
     * articles. Description and message can vary depending on data types.
     *
     */

    public static final String ARG_DATA_TYPE = "data_type";
    public static final String ARG_INITIAL_QUERY = "arg_initial_query";

    private DataType mDataType;
    private RecyclerView mRecyclerView;
    private StateView mStateView;
    private HistoryAdapter mHistoryAdapter;
    private ArrayList<HistoryItem> mHistory = new ArrayList<>();
    private String mQuery;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are expected to come from getInstance, which puts both the data type and the
        // initial query there.
        mDataType = (DataType) getArguments().getSerializable(ARG_DATA_TYPE);
        // A non-empty query already held by this instance wins over the initial query argument.
        if (TextUtils.isEmpty(mQuery)) {
            mQuery = getArguments().getString(ARG_INITIAL_QUERY);
        }
        // Registering here, before any view exists, means a pending sticky BookmarksChangedEvent
        // is delivered at once. The instance stays registered until onDestroy, and with
        // setRetainInstance(true) it is kept across configuration changes.
        EventBus.getDefault().register(this);
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        mStateView = (StateView) v.findViewById(R.id.status_state_view);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.history_recyclerview);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration divider = new DividerItemDecoration(getContext(),
                ((LinearLayoutManager) mRecyclerView.getLayoutManager()).getOrientation());
        mRecyclerView.addItemDecoration(divider);

        mHistoryAdapter = new HistoryAdapter(mHistory);
        mRecyclerView.setAdapter(mHistoryAdapter);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start picks up changes made while the fragment was stopped. The saved
        // query is then applied again so the filter survives the reload.
        updateList();
        if (mQuery != null) {
            applyQuery(mQuery);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Takes a fresh sorted list from History; the adapter copies it, so later filtering never
     * alters mHistory.
     */
    private void updateList() {
        mHistory = History.getInstance().getData(mDataType);
        mHistoryAdapter.replaceAll(mHistory);
        showEmptyStateView();
    }

    /**
     * An empty query clears the shown rows and hides the state view instead of showing everything.
     * Any other query is matched case-insensitively as a substring of the URL or title against the
     * full mHistory, so each query starts from the whole list. For example, "News" becomes "news"
     * and matches a title "Daily news" or a URL containing "news"; an item with a null title can
     * only match by URL.
     */
    @Override
    public void applyQuery(String query) {
        mQuery = query;
        if (query.equals("")) {
            mHistoryAdapter.clear();
            mStateView.hide();
        } else {
            query = query.toLowerCase();
            ArrayList<HistoryItem> filteredItems = new ArrayList<>();

            for (HistoryItem historyItem : mHistory){
                boolean isMatchingUrl = historyItem.getUrl().toLowerCase().contains(query);
                boolean isMatchingTitle = false;
                if (historyItem.getTitle() != null) {
                    isMatchingTitle = historyItem.getTitle().toLowerCase().contains(query);
                }
                if (isMatchingUrl || isMatchingTitle) {
                    filteredItems.add(historyItem);
                }
            }

            if (filteredItems.size() == 0) {
                // The message is the no_results string, then the query as typed, then a closing
                // double quote.
                mStateView.showState(getStateViewTitle(),
                        getString(R.string.no_results) + mQuery + "\"");
            } else {
                mStateView.hide();
            }
            mHistoryAdapter.replaceAll(filteredItems);
        }
    }

    private String getStateViewTitle() {
        String stateViewSearchTitle;
        if (mDataType == DataType.HISTORY) {
            stateViewSearchTitle = getString(R.string.history_search);
        } else {
            stateViewSearchTitle = getString(R.string.reading_list_search);
        }
        return stateViewSearchTitle;
    }

    /**
     * The empty-state text shows only when the adapter has no rows and mQuery is not the empty
     * string; a null query counts as not empty. An empty query hides it, because applyQuery
     * empties the list on purpose in that case.
     */
    private void showEmptyStateView(){
        if (mHistoryAdapter.getItemCount() == 0 && !"".equals(mQuery)) {
            mStateView.showState(mDataType.stateViewTitle(),
                    mDataType.stateViewMessage());
        } else {
            mStateView.hide();
        }
    }

    /**
     * Sticky and on the main thread, so a title update posted before registration still reaches
     * this list. Only a bookmarks fragment reacts and removes the sticky event, so it is not
     * delivered again to later registrations.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onBookmarkChanged(BookmarksChangedEvent event) {
        System.out.println("bookmark changed");
        if (mDataType == DataType.BOOKMARKED) {
            // Delivered during register in onCreate there is no adapter yet; onStart loads the
            // list then.
            if (mHistoryAdapter != null) updateList();
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    /**
     * Only a history list reacts; the rows are cleared and the empty state is re-evaluated without
     * asking History again.
     */
    @Subscribe
    public void onHistoryClearedEvent(HistoryChangedEvent event) {
        if (mDataType.equals(DataType.HISTORY)) {
            mHistoryAdapter.clear();
            showEmptyStateView();
        }
    }

    /**
     * Puts both values into the arguments that onCreate reads.
     */
    public static HistoryFragment getInstance(DataType dataType, String initialQuery) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_DATA_TYPE, dataType);
        args.putString(ARG_INITIAL_QUERY, initialQuery);

        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps its own list so that replaceAll, clear and removeItem never change the list passed in.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<HistoryVH> {

        ArrayList<HistoryItem> mItems;

        HistoryAdapter(List<HistoryItem> items) {
            mItems = new ArrayList<>(items);
        }

        @Override
        public HistoryVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HistoryVH(getActivity().getLayoutInflater().inflate(
                    R.layout.item_history, parent, false
            ));
        }

        @Override
        public void onBindViewHolder(HistoryVH holder, int position) {
            holder.bindView(mItems.get(position));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        void replaceAll(List<HistoryItem> items) {
            mItems.clear();
            mItems.addAll(items);
            notifyDataSetChanged();
        }

        void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        /**
         * indexOf finds the row by URL equality, and notifyItemRemoved lets the RecyclerView
         * animate just that row.
         */
        void removeItem(HistoryItem historyItem) {
            int index = mItems.indexOf(historyItem);
            mItems.remove(index);
            notifyItemRemoved(index);
        }

    }

    /**
     * The click listeners are set once here and read mHistoryItem and mUrl when clicked, because
     * bindView replaces those fields each time the holder is recycled for another row.
     */
    class HistoryVH extends RecyclerView.ViewHolder{
        TextView mTitleView;
        TextView mUrlView;
        ImageButton mOverflow;
        String mTitle;
        String mUrl;
        HistoryItem mHistoryItem;
        View mView;

        HistoryVH(final View itemView) {
            super(itemView);
            mTitleView = (TextView) itemView.findViewById(R.id.title_text);
            mUrlView = (TextView) itemView.findViewById(R.id.url_text);
            mOverflow = (ImageButton) itemView.findViewById(R.id.item_overflow);
            mView = itemView;

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDataType == DataType.BOOKMARKED) {
                        Utils.logEvent("bookmark_item_opened");
                    } else {
                        Utils.logEvent("history_item_opened");
                    }

                    Utils.openArticle(HistoryFragment.this.getActivity(),
                            mHistoryItem.getUrl(), mHistoryItem.getTitle());
                }
            });

            mOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu shown depends on the list type, so each case below only ever
                    // appears in one of the two lists.
                    PopupMenu overflowMenu = new PopupMenu(getContext(), view);
                    int menuId;
                    if(mDataType == DataType.BOOKMARKED) {
                        menuId = R.menu.item_bookmark_overflow;
                    } else {
                        menuId = R.menu.item_history_overflow;
                    }
                    overflowMenu.inflate(menuId);
                    overflowMenu.setOnMenuItemClickListener(
                            new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    switch (menuItem.getItemId()){

                                        // The row leaves the adapter first, the saved offline copy
                                        // is dropped unless it is the current article, and History
                                        // is told with needEmitEvent false so no
                                        // BookmarksChangedEvent is posted, then the empty state is
                                        // checked.
                                        case R.id.menu_delete_from_bookmarks:
                                            Utils.logEvent("remove_from_bookmarks_via_list");
                                            mHistoryAdapter.removeItem(mHistoryItem);
                                            OfflineArticleHandler.getInstance(getContext())
                                                    .removeSavedArticleIfNotCurrent(mUrl);
                                            History.getInstance().removeFromBookmarks(
                                                    mHistoryItem.getUrl(), false);
                                            showEmptyStateView();
                                            break;

                                        case R.id.delete_from_history:
                                            Utils.logEvent("delete_from_history");
                                            History.getInstance().removeFromHistory(mUrl);
                                            mHistoryAdapter.removeItem(mHistoryItem);
                                            showEmptyStateView();
                                            return true;

                                        // The article now open is bookmarked directly in History;
                                        // any other URL goes through
                                        // Utils.addToReadingListAndFetch.
                                        case R.id.add_to_bookmarks_history:
                                            Utils.logEvent("add_to_bookmarks_via_list");
                                            if (mHistoryItem.getUrl().equals(Utils.getCurrentUrl())) {
                                                History.getInstance().addToBookmarks(mHistoryItem.getUrl());
                                            } else {
                                                Utils.addToReadingListAndFetch(mHistoryItem.getUrl());
                                            }
                                            return true;
                                    }
                                    return false;
                                }
                            }
                    );
                    overflowMenu.show();
                }
            });
        }

        /**
         * An empty or null title is replaced by a placeholder that depends on the list type and
         * drawn at alpha 0.5. Alpha is set back to 1 otherwise, since a recycled holder keeps the
         * value from its last row. The second line shows the host rather than the full URL.
         */
        public void bindView(HistoryItem historyItem) {
            mHistoryItem = historyItem;
            mUrl = mHistoryItem.getUrl();
            mTitle = mHistoryItem.getTitle();

            if (TextUtils.isEmpty(mTitle)) {
                if(mDataType == DataType.BOOKMARKED) {
                    mTitle = getString(R.string.tap_to_download);
                } else {
                    mTitle = getString(R.string.title_wasnt_loaded_yet);
                }
                mTitleView.setAlpha(0.5f);
            } else {
                mTitleView.setAlpha(1f);
            }

            mTitleView.setText(mTitle);
            mUrlView.setText(historyItem.getHost());
        }

    }

}
