/*
 * Shows the folders stored in History as a list and lets the user create, rename and delete
 * folders, clear or move out their articles, and sort the list by date or name. Folders are loaded
 * from History in onCreate, and again through updateList on every onStart and on each
 * FoldersChangedEvent. updateList sorts mItems by the saved sort option and passes it to
 * FoldersAdapter. User actions open an EditTextDialog or a ConfirmationDialog that targets this
 * fragment with a request code, and onActionSubmitted or onActionConfirmed then picks the History
 * call from that code. EventBus delivery, including sort choices sent as FoldersSortEvent, happens
 * only between onStart and onStop.
 */
package com.mirero.articlereader.ui.folders;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.dialogs.ConfirmationDialog;
import com.mirero.articlereader.dialogs.EditTextDialog;
import com.mirero.articlereader.events.FoldersChangedEvent;
import com.mirero.articlereader.events.FoldersSortEvent;
import com.mirero.articlereader.model.Folder;
import com.mirero.articlereader.ui.ListFragmentListener;
import com.mirero.articlereader.ui.widgets.StateView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FoldersFragment extends Fragment implements FoldersAdapter.OnMenuClickedListener,
        EditTextDialog.EditTextDialogListener, ConfirmationDialog.ConfirmActionDialogListener {
    /**
     * Request codes sent to the dialogs as their target request code. onActionSubmitted and
     * onActionConfirmed switch on these values to decide what a returned name or a confirmation
     * means.
     */
    public static final int REQUEST_CODE_CREATE = 657;
    public static final int REQUEST_CODE_RENAME = 756;
    public static final int REQUEST_CODE_DELETE_FOLDER_ONLY = 1;
    public static final int REQUEST_CODE_DELETE_FOLDER_AND_ARTICLES = 2;
    public static final int REQUEST_CODE_REMOVE_ARTICLES_FROM_FOLDER = 3;
    public static final int REQUEST_CODE_DELETE_ALL_ARTICLES = 4;

    /**
     * Allowed values of mSortOption, used as the cases in sortItems.
     */
    public static final int SORT_FROM_NEW = 0;
    public static final int SORT_FROM_OLD = 1;
    public static final int SORT_AZ = 2;
    public static final int SORT_ZA = 3;

    /**
     * Key of the int in the default SharedPreferences that holds the folder sort option. In this
     * class the key is only read, in onCreate, with SORT_FROM_NEW as the default.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String PREF_SORT_FOLDERS = "sort_folders";

    /**
     * Argument key written by newInstance. When no arguments are present, the adapter is told
     * there is no per-item menu.
     */
    private static final String EXTRA_KEY_HAS_ITEM_MENU = "hasItemMenu";

    /**
     * The list the adapter shows. updateList replaces it with a fresh list from History, and
     * sortItems then reorders it in place.
     */
    private List<Folder> mItems = new ArrayList<>();
    private FoldersAdapter mAdapter;
    private StateView mStateView;
    private RecyclerView mRecyclerView;
    /**
     * Sort option read by the comparator in sortItems. It is set from preferences in onCreate and
     * from each FoldersSortEvent.
     */
    private int mSortOption;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the folders before the view exists, so the adapter built in onCreateView has data.
        // onStart reloads them again through updateList.
        mItems = History.getInstance(getContext()).getFolders();
        // Without this call onCreateOptionsMenu is never called, and the sort action would not
        // appear.
        setHasOptionsMenu(true);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mSortOption = preferences.getInt(PREF_SORT_FOLDERS, SORT_FROM_NEW);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folders, container, false);
        mStateView = view.findViewById(R.id.fragment_folder_state_view);
        FloatingActionButton addFolderFab = view.findViewById(R.id.fragment_folders_add_folder);
        // The add button opens a name dialog with no preset text. Its result is routed back to
        // onActionSubmitted under REQUEST_CODE_CREATE.
        addFolderFab.setOnClickListener(v -> {
            EditTextDialog editTextDialog = EditTextDialog.newInstance(
                    null,
                    getString(R.string.new_folder),
                    getString(R.string.create),
                    getString(R.string.type_folder_name_here),
                    null
            );
            editTextDialog.setTargetFragment(this, REQUEST_CODE_CREATE);
            editTextDialog.show(getFragmentManager(), null);
        });
        mRecyclerView = view.findViewById(R.id.fragment_folders_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The hosting activity must implement ListFragmentListener, otherwise this cast throws
        // ClassCastException.
        mAdapter = new FoldersAdapter(mItems, (ListFragmentListener) getActivity());
        // The per-item menu flag is true only when the fragment was built with newInstance(true).
        // If there are no arguments, the flag is false.
        mAdapter.setHasItemMenu(getArguments() != null && getArguments().getBoolean(EXTRA_KEY_HAS_ITEM_MENU));
        mAdapter.setOnMenuClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onMenuClicked(String folderName, View anchor) {
        // Builds the popup for one folder row. The chosen item decides whether an action runs at
        // once or goes through a confirmation dialog.
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        popupMenu.inflate(R.menu.menu_folder);
        popupMenu.setOnMenuItemClickListener(item -> {
            History history = History.getInstance(anchor.getContext().getApplicationContext());
            String message;
            String title;
            String confirmButtonTitle;
            // The article count is fetched once per click. A count of zero runs most actions at
            // once, because nothing would be lost. A count of 1 picks the singular message, and
            // for example 3 fills the plural format with 3.
            int articlesCount = getFolderArticleCount(folderName, history);
            switch (item.getItemId()) {
                case R.id.im_folder_rename:
                    EditTextDialog editTextDialog = EditTextDialog.newInstance(
                            folderName,
                            anchor.getResources().getString(R.string.rename_folder),
                            anchor.getResources().getString(R.string.rename),
                            anchor.getResources().getString(R.string.type_folder_name_here),
                            null
                    );
                    editTextDialog.setTargetFragment(this, REQUEST_CODE_RENAME);
                    editTextDialog.show(getFragmentManager(), null);
                    break;
                case R.id.im_delete_all_articles_from_folder:
                    // An empty folder has its articles cleared without asking, and the folder row
                    // stays.
                    if (articlesCount == 0) {
                        deleteFolderArticlesFromApp(folderName);
                    } else {
                        message = articlesCount == 1 ? getString(R.string.dialog_message_delete_folder_one_article) :
                                String.format(getString(R.string.dialog_message_delete_folder_articles), articlesCount);
                        title = getString(R.string.dialog_title_delete_folder_articles);
                        confirmButtonTitle = getString(R.string.delete);
                        showConfirmationDialog(message, title, confirmButtonTitle, folderName, REQUEST_CODE_DELETE_ALL_ARTICLES);
                    }
                    return true;
                case R.id.im_delete_folder_only:
                    // Removes an empty folder at once. When articles exist, the plural message
                    // here is used without a count argument.
                    if (articlesCount == 0) {
                        deleteFolderOnly(folderName);
                    } else {
                        message = articlesCount == 1 ? getString(R.string.dialog_message_delete_folder_move_one_article) :
                                getString(R.string.dialog_message_delete_folder_move_articles);
                        title = getString(R.string.dialog_title_delete_folder);
                        confirmButtonTitle = getString(R.string.delete);
                        showConfirmationDialog(message, title, confirmButtonTitle, folderName, REQUEST_CODE_DELETE_FOLDER_ONLY);
                    }
                    return true;
                case R.id.im_delete_folder_and_articles:
                    if (articlesCount == 0) {
                        deleteFolderAndArticlesFromApp(folderName);
                    } else {
                        message = articlesCount == 1 ? getString(R.string.dialog_message_delete_folder_and_one_article) :
                                String.format(getString(R.string.dialog_message_delete_folder_and_articles), articlesCount);
                        title = getString(R.string.dialog_title_delete_folder_and_articles);
                        confirmButtonTitle = getString(R.string.delete);
                        showConfirmationDialog(message, title, confirmButtonTitle, folderName, REQUEST_CODE_DELETE_FOLDER_AND_ARTICLES);
                    }
                    return true;
                case R.id.im_remove_all_from_folder:
                    // With zero articles this action does nothing and shows no dialog, yet still
                    // reports the click as handled.
                    if (articlesCount != 0) {
                        message = articlesCount == 1 ? getString(R.string.dialog_message_remove_one_article_from_folder) :
                                String.format(getString(R.string.dialog_message_remove_articles_from_folder), articlesCount);
                        title = getString(R.string.dialog_title_remove_articles_from_folder);
                        confirmButtonTitle = getString(R.string.clear);
                        showConfirmationDialog(message, title, confirmButtonTitle, folderName, REQUEST_CODE_REMOVE_ARTICLES_FROM_FOLDER);
                    }
                    return true;
            }
            // Item ids not listed here report the click as unhandled. The rename case breaks out
            // of the switch and also reaches this line.
            return false;
        });
        popupMenu.show();
    }

    /**
     * Counts by fetching the folder's full article list from History and taking its size.
     */
    private int getFolderArticleCount(String folderName, History history) {
        return history.getArticlesByFolder(folderName).size();
    }

    /**
     * The folder name is handed to the dialog, and requestCode becomes its target request code.
     * onActionConfirmed receives an action code and a folder name, and switches on these same
     * codes.
     */
    private void showConfirmationDialog(String message, String title, String confirmText, String folderName, int requestCode) {
        ConfirmationDialog confirmationDialog =
                ConfirmationDialog.newInstance(
                        message,
                        title,
                        confirmText,
                        folderName
                );
        confirmationDialog.setTargetFragment(this, requestCode);
        confirmationDialog.show(getFragmentManager(), null);

    }

    /**
     * After History removes the folder, only that row is dropped from the adapter, and the list is
     * not reloaded. updateStateView then shows the empty state if this was the last folder.
     */
    private void deleteFolderOnly(String folderName) {
        History.getInstance(getContext()).removeFolder(folderName, false, true);
        mAdapter.removeItem(folderName);
        updateStateView();
    }

    private void deleteFolderAndArticlesFromApp(String folderName) {
        History.getInstance(getContext()).removeFolderAndArticles(folderName, getContext(), false, true);
        mAdapter.removeItem(folderName);
        updateStateView();
    }

    /**
     * Clears the folder's articles but keeps the folder row. This call differs from
     * moveArticlesFromFolderToSaved only in the true flag.
     */
    private void deleteFolderArticlesFromApp(String folderName) {
        History.getInstance(getContext()).removeArticlesByFolder(folderName, true, getContext());
    }

    private void moveArticlesFromFolderToSaved(String folderName) {
        History.getInstance(getContext()).removeArticlesByFolder(folderName, false, getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart means events sent while the fragment is stopped are not received.
        // The updateList that follows picks up any folder changes made during that time.
        EventBus.getDefault().register(this);
        updateList();
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop so that no event is delivered to a stopped fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void updateList() {
        mItems = History.getInstance(getContext()).getFolders();
        // Passes false so that a reload keeps the current scroll position. Only an explicit sort
        // choice scrolls back to the top.
        sortItems(false);
        mAdapter.refreshItems(mItems);
        updateStateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row each time the fragment resumes.
        mAdapter.notifyDataSetChanged();
    }

    private void updateStateView() {
        // Decides between the empty state and the list from the adapter's count, not from mItems.
        if (mAdapter.getItemCount() == 0) {
            mStateView.showState(getString(R.string.no_folders_yet), getString(R.string.create_folders_to_navigate));
        } else {
            mStateView.hide();
        }
    }

    /**
     * Factory that stores whether rows get a menu. Use it instead of the constructor, since
     * onCreateView reads this flag from the arguments.
     */
    public static FoldersFragment newInstance(boolean hasItemMenu) {

        FoldersFragment fragment = new FoldersFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_KEY_HAS_ITEM_MENU, hasItemMenu);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * No ThreadMode is given, so EventBus runs this on the thread that posted the event.
     */
    @Subscribe
    public void onFoldersChangedEvent(FoldersChangedEvent event) {
        updateList();
    }

    /**
     * Returns null when the name is acceptable, and an error text otherwise. An empty name is
     * rejected first. The duplicate check is skipped while the fragment has no context, and the
     * name is then accepted.
     */
    @Override
    public String getErrorMessage(@Nullable String newName) {
        if (EditTextDialog.isEmpty(newName)) {
            return getString(R.string.error_message_name_cannot_be_empty);
        } else if (getContext() != null) {
            if (History.getInstance(getContext().getApplicationContext()).isFolderExist(newName)) {
                return getString(R.string.error_message_already_exist);
            }
        }
        return null;
    }

    @Override
    public void onActionSubmitted(@NonNull String newName, @Nullable String oldName, int requestCode, @Nullable String extras) {
        // Each branch also requires a context, so a submission that arrives while the fragment is
        // detached is ignored.
        if (requestCode == REQUEST_CODE_CREATE && getContext() != null) {
            History.getInstance(getContext().getApplicationContext()).createFolder(newName, false);
            updateList();
            updateStateView();
        } else if (requestCode == REQUEST_CODE_RENAME && getContext() != null) {
            // oldName is expected to be the current folder name that the rename dialog was opened
            // with.
            History.getInstance(getContext().getApplicationContext()).renameFolder(oldName, newName);
            updateList();
        }
    }

    @Override
    public void onActionConfirmed(int actionCode, String folderName) {
        // Codes not listed here are ignored.
        switch (actionCode) {
            case REQUEST_CODE_DELETE_FOLDER_ONLY:
                deleteFolderOnly(folderName);
                break;
            case REQUEST_CODE_DELETE_FOLDER_AND_ARTICLES:
                deleteFolderAndArticlesFromApp(folderName);
                break;
            case REQUEST_CODE_REMOVE_ARTICLES_FROM_FOLDER:
                moveArticlesFromFolderToSaved(folderName);
                break;
            case REQUEST_CODE_DELETE_ALL_ARTICLES:
                deleteFolderArticlesFromApp(folderName);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_folders_list, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Returns true for every menu item, including items other than the sort action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.im_folders_sort) {
            // The sort choice takes effect when a FoldersSortEvent arrives in onSortEvent.
            FoldersBottomSheets.getInstance().show(getFragmentManager(), "Custom Bottom Sheet");
        }
        return true;
    }

    /**
     * Stores the new option and re-sorts the list, scrolling to the top. The option is not written
     * to preferences here.
     */
    @Subscribe
    public void onSortEvent(FoldersSortEvent sortEvent) {
        mSortOption = sortEvent.sortOption;
        sortItems(true);

    }

    /**
     * The comparator reads mSortOption on each comparison. Any value outside 0..3 falls back to
     * oldest first. SORT_AZ and SORT_ZA ignore case, so "apple" sorts before "Zoo".
     * Collections.sort is stable, so folders with equal keys keep their current order.
     */
    private void sortItems(boolean bringToTop) {
        Collections.sort(mItems, (o1, o2) -> {
            switch (mSortOption) {
                case SORT_FROM_NEW:
                    return Long.compare(o2.getDate(), o1.getDate());
                case SORT_FROM_OLD:
                    return Long.compare(o1.getDate(), o2.getDate());
                case SORT_AZ:
                    return o1.getName().compareToIgnoreCase(o2.getName());
                case SORT_ZA:
                    return o2.getName().compareToIgnoreCase(o1.getName());
            }
            return Long.compare(o1.getDate(), o2.getDate());
        });
        // Only a user's sort choice scrolls to the top, so the first item in the new order is
        // visible.
        if (bringToTop) {
            mRecyclerView.scrollToPosition(0);
        }
        // Hands the same list, now reordered, to the adapter to redraw.
        mAdapter.refreshItems(mItems);
    }
}
