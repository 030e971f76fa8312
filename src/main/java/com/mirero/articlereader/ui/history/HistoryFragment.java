/*
 * List screen for history, bookmarks or a single folder, chosen by the data type in its arguments.
 * It loads items from the History singleton on each resume and on bookmark or history change
 * events, then hands them to a HistoryAdapter. A text query can narrow the list, and it survives
 * recreation because the instance is retained. Tapping a row opens the article. The overflow menu,
 * built per data type, renames, deletes, bookmarks, files into folders or toggles read state; each
 * action writes to History or the offline store, then updates the adapter and the empty-state
 * view.
 */
package com.mirero.articlereader.ui.history;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.dialogs.EditTextDialog;
import com.mirero.articlereader.events.BookmarksChangedEvent;
import com.mirero.articlereader.events.HistoryChangedEvent;
import com.mirero.articlereader.model.HistoryItem;
import com.mirero.articlereader.ui.widgets.StateView;
import com.mirero.articlereader.util.OfflineArticleHandler;
import com.mirero.articlereader.util.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HistoryFragment extends Fragment implements QueryListener,
        EditTextDialog.EditTextDialogListener {
    public static final String EVENT_BOOKMARK_ITEM_OPENED = "bookmark_item_opened";
    public static final String EVENT_HISTORY_ITEM_OPENED = "history_item_opened";
    public static final String EVENT_ADD_TO_BOOKMARKS_VIA_LIST = "add_to_bookmarks_via_list";
    public static final String EVENT_DELETE_FROM_HISTORY = "delete_from_history";
    public static final String EVENT_REMOVE_FROM_BOOKMARKS_VIA_LIST = "remove_from_bookmarks_via_list";
    /**
     * Request code given to the rename dialog; onActionSubmitted does not check it.
     */
    public static final int REQUEST_CODE_RENAME = 642;
    private static final String TAG = "HistoryFragment";
    private static final String ARG_DATA_TYPE = "data_type";
    private static final String ARG_INITIAL_QUERY = "arg_initial_query";
    private static final String ARG_FOLDER = "arg_folder";
    /**
     * Last list loaded from History; the adapter keeps its own copy, so an adapter made for a
     * recreated view starts from this list.
     */
    private ArrayList<HistoryItem> mItems = new ArrayList<>();
    private History.DataType mDataType;
    private HistoryAdapter mHistoryAdapter;
    private String mQuery;
    private StateView mStateView;
    private String mFolderName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataType = (History.DataType) getArguments().getSerializable(ARG_DATA_TYPE);
        mFolderName = getArguments().getString(ARG_FOLDER);
        // An initial query argument replaces the held query only when the held one is empty.
        if (TextUtils.isEmpty(mQuery)) {
            mQuery = getArguments().getString(ARG_INITIAL_QUERY);
        }
        // Keeps fields such as mQuery and mItems across configuration changes, while the view is
        // rebuilt.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        mStateView = rootView.findViewById(R.id.status_state_view);

        RecyclerView recyclerView = rootView.findViewById(R.id.history_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        mHistoryAdapter = new HistoryAdapter(mItems, mDataType);
        mHistoryAdapter.setOnItemClickListener(this::onItemClicked);
        mHistoryAdapter.setOnMenuClickListener(this::onItemMenuClicked);

        recyclerView.setAdapter(mHistoryAdapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads first and then reapplies any held query, so the filter runs over fresh data; a
        // null query leaves the full list.
        updateList();
        if (mQuery != null) {
            applyQuery(mQuery);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration spans attach to detach rather than the view's lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    private void updateList() {
        // Bookmark and folder lists both load by folder name, which the arguments may leave null;
        // only the history list uses getData.
        if (mDataType != History.DataType.HISTORY) {
            mItems = History.getInstance(getContext()).getArticlesByFolder(mFolderName);
        } else {
            mItems = History.getInstance(getContext()).getData(mDataType);
        }

        // Replaces any filtered rows with the full list, then decides whether the empty state
        // shows.
        mHistoryAdapter.replaceAll(mItems);
        showEmptyStateView(getContext());
    }

    @Override
    public void applyQuery(String query) {
        mQuery = query;
        // An empty query shows no rows at all rather than the whole list, and hides the empty
        // state.
        if (query.equals("")) {
            mHistoryAdapter.clear();
            mStateView.hide();
            return;
        }
        // Matching is a case-insensitive substring test on url or title: "Rust" becomes "rust" and
        // matches the title "Learning Rust Today". Items with a null title can match only by url.
        query = query.toLowerCase();
        ArrayList<HistoryItem> result = new ArrayList<>();
        // The history list searches the whole history; bookmark and folder lists both search all
        // bookmarks, not only mFolderName's items.
        for (HistoryItem item : mDataType == History.DataType.HISTORY
                ? History.getInstance(getContext()).getHistory()
                : History.getInstance(getContext()).getBookmarks()) {
            boolean inUrl = item.getUrl().toLowerCase().contains(query);
            boolean inTitle = item.getTitle() != null && item.getTitle().toLowerCase().contains(query);
            if (inUrl || inTitle) {
                result.add(item);
            }
        }
        if (result.size() == 0) {
            // Appends the query as typed, not lowercased, and then a closing quote to the
            // no-results text.
            mStateView.showState(getStateViewTitle(), getString(R.string.no_results) + mQuery + "\"");
        } else {
            mStateView.hide();
        }
        mHistoryAdapter.replaceAll(result);
    }

    private String getStateViewTitle() {
        switch (mDataType) {
            case HISTORY:
                return getString(R.string.history_search);
            case BOOKMARKED:
                return getString(R.string.search_in_saved);
            default:
                // The folder list has no search title.
                return null;
        }
    }

    @Nullable
    @Override
    public String getErrorMessage(@Nullable String name) {
        // Validation for the rename dialog: a non-null message rejects the name, and null accepts
        // it.
        if (EditTextDialog.isEmpty(name)) {
            return getString(R.string.error_message_name_cannot_be_empty);
        }

        return null;
    }

    @Override
    public void onActionSubmitted(@NonNull String text, @Nullable String extra, int requestCode, @Nullable String keyExtra) {
        // keyExtra names the item whose title becomes text, and without it nothing changes; the
        // list is not reloaded here.
        if (keyExtra != null) {
            History.getInstance(getContext()).updateItemTitle(keyExtra, text);
        }
    }

    private void inflateMenu(PopupMenu popupMenu, HistoryItem item) {
        switch (mDataType) {
            case HISTORY:
                popupMenu.inflate(R.menu.item_history_overflow);
                break;
            case BOOKMARKED:
                popupMenu.inflate(R.menu.item_bookmark_overflow);
                // Bookmark and folder menus add the read/unread pair, while the history menu has
                // none.
                addAdditionalArticleMenu(popupMenu, item);
                break;
            case FOLDER:
                popupMenu.inflate(R.menu.item_in_folder_overflow);
                addAdditionalArticleMenu(popupMenu, item);
                break;
        }
    }

    private void addAdditionalArticleMenu(PopupMenu popupMenu, HistoryItem item) {
        popupMenu.inflate(R.menu.item_additional_article_overflow);
        MenuItem markAsReadItem = popupMenu.getMenu().findItem(R.id.menu_mark_as_read);
        MenuItem markAsUnReadItem = popupMenu.getMenu().findItem(R.id.menu_mark_as_unread);
        // Exactly one item of the pair is shown, the opposite of the item's current state.
        if (markAsReadItem != null && markAsUnReadItem != null) {
            markAsReadItem.setVisible(!item.isRead());
            markAsUnReadItem.setVisible(item.isRead());
        }
    }

    private void onItemMenuClicked(final HistoryItem item, View view) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        inflateMenu(popupMenu, item);
        popupMenu.setOnMenuItemClickListener(
                menuItem -> {
                    switch (menuItem.getItemId()) {
                        case R.id.menu_bookmark_rename:
                            EditTextDialog dialog = EditTextDialog.newInstance(
                                    item.getTitle(),
                                    getString(R.string.rename_article),
                                    getString(R.string.rename),
                                    getString(R.string.type_article_name_here),
                                    item.getUrl());
                            dialog.setTargetFragment(this, REQUEST_CODE_RENAME);
                            dialog.show(getFragmentManager(), null);
                            return true;
                        case R.id.menu_item_history_delete:
                            Utils.logEvent(EVENT_DELETE_FROM_HISTORY, getContext());
                            // Deletes the record first, then removes only this row instead of
                            // reloading, and rechecks whether the list is now empty.
                            History.getInstance(getContext()).removeFromHistory(item.getUrl(), false);
                            mHistoryAdapter.removeItem(item);
                            showEmptyStateView(getContext());
                            return true;
                        case R.id.menu_item_history_save:
                            Utils.logEvent(EVENT_ADD_TO_BOOKMARKS_VIA_LIST, getContext());
                            // The current article and the built-in welcome entry are bookmarked
                            // directly; any other url goes through addToReadingListAndFetch.
                            if (item.getUrl().equals(Utils.getCurrentUrl(getContext()))
                                    || "welcome_article".equals(item.getUrl())) {
                                History.getInstance(getContext()).addToBookmarks(item.getUrl(), getContext());
                            } else {
                                Utils.addToReadingListAndFetch(item.getUrl(), getContext());
                            }
                            return true;
                        case R.id.menu_delete_from_saved:
                        case R.id.menu_item_in_folder_delete_from_app:
                            Utils.logEvent(EVENT_REMOVE_FROM_BOOKMARKS_VIA_LIST, getContext());
                            // The row goes first. Then the offline copy is deleted unless it
                            // belongs to the article currently open, and finally the bookmark is
                            // dropped.
                            mHistoryAdapter.removeItem(item);
                            OfflineArticleHandler.getInstance(getContext()).removeSavedArticleIfNotCurrent(item.getUrl(), getContext());
                            History.getInstance(getContext()).removeFromBookmarks(item.getUrl(), getContext());
                            showEmptyStateView(getContext());
                            return true;
                        case R.id.menu_item_history_save_to_folder:
                            // An item not yet bookmarked is saved and fetched first, so it is
                            // bookmarked by the time the chooser opens.
                            if (!History.getInstance(getContext()).isBookmarked(item.getUrl())) {
                                History.getInstance(getContext()).addToBookmarks(item.getUrl(), getContext());
                                Utils.addToReadingListAndFetch(item.getUrl(), getContext());
                            }
                            // falls through to open the folder chooser

                        case R.id.menu_bookmark_add_to_folder:
                        case R.id.menu_item_in_folder_move_to_folder:
                            Utils.openFolderChooser(getActivity(), item.getUrl());
                            return true;
                        case R.id.menu_item_in_folder_remove_from_folder:
                            // Removes the item's folder entry in History and drops its row from
                            // this list.
                            History.getInstance(getContext()).removeFromFolder(item.getUrl());
                            mHistoryAdapter.removeItem(item);
                            showEmptyStateView(getContext());
                            return true;
                        case R.id.menu_mark_as_read:
                            // Changes the shown item in place and persists it, then reloads the
                            // whole list so the unread dot refreshes.
                            item.setRead(true);
                            History.getInstance(getContext()).updateHistory(item);
                            updateList();
                            return true;
                        case R.id.menu_mark_as_unread:
                            item.setRead(false);
                            History.getInstance(getContext()).updateHistory(item);
                            updateList();
                            return true;
                        default:
                            return false;
                    }
                });
        popupMenu.show();
    }

    private void onItemClicked(HistoryItem historyItem, View view) {
        // Folder rows log the history-opened event, since only BOOKMARKED is checked here.
        if (mDataType == History.DataType.BOOKMARKED) {
            Utils.logEvent(EVENT_BOOKMARK_ITEM_OPENED, getContext());
        } else {
            Utils.logEvent(EVENT_HISTORY_ITEM_OPENED, getContext());
        }
        Utils.openArticle(getActivity(), historyItem.getUrl(), historyItem.getTitle());
    }

    private void showEmptyStateView(Context context) {
        // Shows the type's empty message when no rows remain, unless the query is the empty
        // string, which applyQuery treats as a deliberately blank list; a null query counts as no
        // query.
        if ((mHistoryAdapter.getItemCount() == 0) && !"".equals(mQuery)) {
            mStateView.showState(mDataType.stateViewTitle(context), mDataType.stateViewMessage(context));
        } else {
            mStateView.hide();
        }
    }

    /**
     * Delivered on the main thread; being sticky, it also receives the last sticky
     * BookmarksChangedEvent as soon as this fragment registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onBookmarkChanged(BookmarksChangedEvent event) {
        if (mDataType == History.DataType.BOOKMARKED || mDataType == History.DataType.FOLDER) {
            updateList();
        }
    }

    /**
     * The default thread mode runs it on the posting thread; HistoryActivity posts this event from
     * a menu callback on the main thread.
     */
    @Subscribe
    public void onHistoryChangedEvent(HistoryChangedEvent event) {
        if (mDataType.equals(History.DataType.HISTORY)) {
            updateList();
        }
    }

    /**
     * A null query or folder name is stored as null and read back as null in onCreate.
     */
    public static HistoryFragment getInstance(History.DataType type, String query, String folderName) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_DATA_TYPE, type);
        bundle.putString(ARG_INITIAL_QUERY, query);
        bundle.putString(ARG_FOLDER, folderName);
        HistoryFragment historyFragment = new HistoryFragment();
        historyFragment.setArguments(bundle);
        return historyFragment;
    }

}
