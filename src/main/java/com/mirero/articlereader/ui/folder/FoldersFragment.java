package com.mirero.articlereader.ui.folder;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.dialogs.ConfirmationDialog;
import com.mirero.articlereader.dialogs.EditTextDialog;
import com.mirero.articlereader.events.FoldersChangedEvent;
import com.mirero.articlereader.model.Folder;
import com.mirero.articlereader.ui.ListFragmentListener;
import com.mirero.articlereader.ui.widgets.StateView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Create and rename go through EditTextDialog, and destructive actions go through
 * ConfirmationDialog. Both target this fragment, and results are told apart by the request codes
 * below.
 */
public class FoldersFragment extends Fragment implements FoldersAdapter.OnMenuClickedListener,
        EditTextDialog.EditTextDialogListener, ConfirmationDialog.ConfirmActionDialogListener {

    private static final String EXTRA_KEY_HAS_ITEM_MENU = "hasItemMenu";

    /**
     * These codes must stay distinct. Create and rename arrive in onActionSubmitted, and the rest
     * arrive in onActionConfirmed.
     */
    public static final int REQUEST_CODE_DELETE_FOLDER_ONLY = 1;
    public static final int REQUEST_CODE_DELETE_FOLDER_AND_ARTICLES = 2;
    public static final int REQUEST_CODE_REMOVE_ARTICLES_FROM_FOLDER = 3;
    public static final int REQUEST_CODE_DELETE_ALL_ARTICLES = 4;
    public static final int REQUEST_CODE_CREATE = 657;
    public static final int REQUEST_CODE_RENAME = 756;

    private List<Folder> mItems = new ArrayList<>();
    private FoldersAdapter mAdapter;
    private StateView mStateView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here so the adapter built in onCreateView has data at once. onStart reloads it
        // anyway.
        mItems = getHistory().getFolders();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folders, container, false);
        mStateView = view.findViewById(R.id.fragment_folder_state_view);

        FloatingActionButton addFolder = view.findViewById(R.id.fragment_folders_add_folder);
        addFolder.setOnClickListener(
                v -> {
                    // Create passes no initial text and no extra, so onActionSubmitted gets a null
                    // initialText for it.
                    EditTextDialog dialog = EditTextDialog.newInstance(null,
                            getString(R.string.new_folder),
                            getString(R.string.create),
                            getString(R.string.type_folder_name_here),
                            null);
                    dialog.setTargetFragment(this, REQUEST_CODE_CREATE);
                    dialog.show(getFragmentManager(), null);
                }
        );

        RecyclerView recyclerView = view.findViewById(R.id.fragment_folders_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The host activity must implement ListFragmentListener, or this cast throws
        // ClassCastException.
        mAdapter = new FoldersAdapter(mItems, (ListFragmentListener) getActivity());
        // Missing arguments mean no item menu. Use newInstance(true) to get one.
        mAdapter.setHasItemMenu(getArguments() != null && getArguments().getBoolean(EXTRA_KEY_HAS_ITEM_MENU));
        mAdapter.setOnMenuClickListener(this);
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onMenuClicked(long itemDate, View view) {
        PopupMenu menu = new PopupMenu(view.getContext(), view);
        menu.inflate(R.menu.menu_folder);

        menu.setOnMenuItemClickListener(
                menuItem -> {
                    History history = History.getInstance(view.getContext().getApplicationContext());
                    // Counted once per menu click. The count picks between acting at once and
                    // confirming, and it goes into the message.
                    final int articleCount = getFolderArticleCount(itemDate, history);
                    switch (menuItem.getItemId()) {
                        case R.id.im_folder_rename:
                            EditTextDialog dialog = EditTextDialog.newInstance(
                                    getHistory().getFolderName(itemDate),
                                    view.getResources().getString(R.string.rename_folder),
                                    view.getResources().getString(R.string.rename),
                                    view.getResources().getString(R.string.type_folder_name_here),
                                    String.valueOf(itemDate));
                            dialog.setTargetFragment(this, REQUEST_CODE_RENAME);
                            dialog.show(getFragmentManager(), null);
                            break;
                        case R.id.im_delete_folder_and_articles:
                            // With no articles there is nothing to confirm, so the folder is
                            // deleted at once.
                            if (articleCount == 0) {
                                deleteFolderAndArticlesFromApp(itemDate); // nothing to show in confirmation dialog
                            } else {
                                String message;
                                if (articleCount == 1) {
                                    message = getString(R.string.dialog_message_delete_folder_and_one_article);
                                } else {
                                    // The plural strings must hold one integer format specifier
                                    // for articleCount.
                                    message = String.format(getString(R.string.dialog_message_delete_folder_and_articles), articleCount);
                                }
                                showConfirmationDialog(message, getString(R.string.dialog_title_delete_folder_and_articles),
                                        getString(R.string.delete), String.valueOf(itemDate), REQUEST_CODE_DELETE_FOLDER_AND_ARTICLES);
                            }
                            return true;
                        case R.id.im_remove_all_from_folder:
                            // With no articles there is nothing to remove, so no dialog is shown.
                            if (articleCount != 0) {
                                String message;
                                if (articleCount == 1) {
                                    message = getString(R.string.dialog_message_remove_one_article_from_folder);
                                } else {
                                    message = String.format(getString(R.string.dialog_message_remove_articles_from_folder), articleCount);
                                }
                                showConfirmationDialog(message, getString(R.string.dialog_title_remove_articles_from_folder),
                                        getString(R.string.clear), String.valueOf(itemDate), REQUEST_CODE_REMOVE_ARTICLES_FROM_FOLDER);
                            }
                            return true;
                        case R.id.im_delete_all_articles_from_folder:
                            if (articleCount == 0) {
                                deleteFolderArticlesFromApp(itemDate); // nothing to show in confirmation dialog
                            } else {
                                String message;
                                if (articleCount == 1) {
                                    message = getString(R.string.dialog_message_delete_folder_one_article);
                                } else {
                                    message = String.format(getString(R.string.dialog_message_delete_folder_articles), articleCount);
                                }
                                showConfirmationDialog(message, getString(R.string.dialog_title_delete_folder_articles), getString(R.string.delete),
                                        String.valueOf(itemDate), REQUEST_CODE_DELETE_ALL_ARTICLES);
                            }
                            return true;
                        case R.id.im_delete_folder_only:
                            if (articleCount == 0) {
                                deleteFolderOnly(itemDate);
                            } else {
                                String message;
                                if (articleCount == 1) {
                                    message = getString(R.string.dialog_message_delete_folder_move_one_article);
                                } else {
                                    message = getString(R.string.dialog_message_delete_folder_move_articles);
                                }
                                showConfirmationDialog(message, getString(R.string.dialog_title_delete_folder), getString(R.string.delete),
                                        String.valueOf(itemDate), REQUEST_CODE_DELETE_FOLDER_ONLY);
                            }
                            return true;
                    }
                    return false;
                });
        menu.show();
    }

    private int getFolderArticleCount(long folderId, History history) {
        return history.getArticlesByFolder(folderId).size();
    }

    /**
     * folderIdStr comes back unchanged in onActionConfirmed and is parsed there with Long.valueOf.
     */
    private void showConfirmationDialog(String message, String title, String positiveButton, String folderIdStr, int requestCode) {
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(message, title, positiveButton, folderIdStr);
        dialog.setTargetFragment(this, requestCode);
        dialog.show(getFragmentManager(), null);
    }

    private void deleteFolderOnly(long itemDate) {
        getHistory().removeFolder(itemDate, false, true, getContext());
        // The adapter is updated in place instead of reloading the list from History.
        mAdapter.removeItem(itemDate);
        updateStateView();
    }

    private History getHistory() {
        return History.getInstance(getContext());
    }

    private void deleteFolderAndArticlesFromApp(long itemDate) {
        getHistory().removeFolderAndArticles(itemDate, getContext(), false, true);
        mAdapter.removeItem(itemDate);
        updateStateView();
    }

    /**
     * This is the same call as moveArticlesFromFolderToSaved except the flag is true. The folder
     * row stays in the list.
     */
    private void deleteFolderArticlesFromApp(long itemDate) {
        getHistory().removeArticlesByFolder(itemDate, true, getContext());
    }

    private void moveArticlesFromFolderToSaved(long itemDate) {
        getHistory().removeArticlesByFolder(itemDate, false, getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events while stopped are missed.
        // updateList right after makes up for them.
        EventBus.getDefault().register(this);
        updateList();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void updateList() {
        mItems = getHistory().getFolders();
        mAdapter.refreshItems(mItems);
        updateStateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding every row recomputes the unread counts, which bindView reads from History.
        mAdapter.notifyDataSetChanged();
    }

    private void updateStateView() {
        // Checks the adapter, not mItems, because addItem and removeItem change only the adapter's
        // copy.
        if (mAdapter.getItemCount() == 0) {
            mStateView.showState(getString(R.string.no_folders_yet), getString(R.string.create_folders_to_navigate));
        } else {
            mStateView.hide();
        }
    }

    public static FoldersFragment newInstance(boolean itemsWithMenu) {
        FoldersFragment fragment = new FoldersFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_KEY_HAS_ITEM_MENU, itemsWithMenu);
        fragment.setArguments(args);
        return fragment;
    }

    @Subscribe
    public void onFoldersChangedEvent(FoldersChangedEvent event) {
        // no single folder specified - refresh list
        if (event.getChangedFolderId() == -1L) {
            updateList();
        } else { // one of items changed
            // An id not present in the adapter is ignored.
            mAdapter.notifyItemChanged(event.getChangedFolderId());
        }
    }

    @Nullable
    @Override
    public String getErrorMessage(@Nullable String input) {
        // Returning null accepts the input. When the fragment is detached, the duplicate-name
        // check is skipped.
        if (EditTextDialog.isEmpty(input)) {
            // input is empty
            return getString(R.string.error_message_name_cannot_be_empty);
        }

        if (getContext() != null && History.getInstance(getContext().getApplicationContext()).isFolderExist(input)) {
            // folder with such a name already exists
            return getString(R.string.error_message_already_exist);
        }

        return null;
    }

    @Override
    public void onActionSubmitted(@NonNull String input, @Nullable String initialText, int requestCode, @Nullable String extra) {
        // A null context means the fragment is detached, and the result is dropped.
        if (requestCode == REQUEST_CODE_CREATE && getContext() != null) {
            Folder folder = History.getInstance(getContext().getApplicationContext())
                    .createFolder(input, false, getContext());
            // Inserted at the top without reloading, then the empty-state view is updated.
            mAdapter.addItem(folder);
            updateStateView();
        } else if (requestCode == REQUEST_CODE_RENAME && getContext() != null) {
            History.getInstance(getContext().getApplicationContext())
                    .renameFolder(initialText, input, getContext());
        }
    }

    @Override
    public void onActionConfirmed(int requestCode, String folderIdStr) {
        // Throws NumberFormatException on a non-numeric string. Every dialog here passes
        // String.valueOf of a long.
        final long itemDate = Long.valueOf(folderIdStr);
        switch (requestCode) {
            case REQUEST_CODE_DELETE_FOLDER_ONLY:
                deleteFolderOnly(itemDate);
                break;
            case REQUEST_CODE_DELETE_FOLDER_AND_ARTICLES:
                deleteFolderAndArticlesFromApp(itemDate);
                break;
            case REQUEST_CODE_REMOVE_ARTICLES_FROM_FOLDER:
                moveArticlesFromFolderToSaved(itemDate);
                break;
            case REQUEST_CODE_DELETE_ALL_ARTICLES:
                deleteFolderArticlesFromApp(itemDate);
                break;
            default:
                break;
        }
    }
}
