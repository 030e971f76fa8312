/*
 * Declares the storage contract for history items and the folders that group them, covering
 * reading and replacing history, removing articles, managing folders and counting unread items per
 * folder.
 */
package com.mirero.articlereader.data;

import com.mirero.articlereader.model.Folder;
import com.mirero.articlereader.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;

public interface DataBaseHandler {
    void replaceContent(List<HistoryItem> items, List<Folder> folders);

    void updateHistory(HistoryItem item);

    ArrayList<HistoryItem> getHistory();

    /**
     * Returns nothing, so callers cannot get the history from its return value and need getHistory
     * for a list.
     */
    void fetchHistoryAsync();

    void updateItems(List<HistoryItem> items);

    void removeItem(HistoryItem item);

    void removeArticles(List<HistoryItem> items);

    void removeArticlesByFolder(String folderName, boolean stopBookmarkFromFolder);

    void createFolder(Folder folder);

    void deleteFolder(String folderName);

    void renameFolder(Folder folder, String name);

    List<Folder> getFolders();

    int getUnreadCount(String folderName);
}
