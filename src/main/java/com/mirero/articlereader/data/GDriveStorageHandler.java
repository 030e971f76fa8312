/*
 * Keeps the local article history and its folders in step with an app folder on Google Drive,
 * using the Play Services Drive API. A sync starts at syncDbWithDrive, which on its first call
 * signs in silently and then runs refreshAndSync, then getAppFolder, then sync. sync lists the app
 * folder once, reconciles folder records kept under the Folders subfolder, and then deletes,
 * uploads, replaces and downloads article files. Each asynchronous step raises a shared counter
 * before it starts and lowers it in its success and failure callbacks, and a sticky SyncEvent is
 * posted when the counter leaves zero and again when it returns to zero. Article files are titled
 * with the url hash and carry their modified date as the description, while folder files are
 * titled with the folder date and carry the modified date and name joined by a separator.
 */
package com.mirero.articlereader.data;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.mirero.articlereader.R;
import com.mirero.articlereader.events.OnGDResolvableException;
import com.mirero.articlereader.events.SyncEvent;
import com.mirero.articlereader.model.Folder;
import com.mirero.articlereader.model.HistoryItem;
import com.mirero.articlereader.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * One instance is shared through getInstance, and shutDown drops it so that the next getInstance
 * builds a fresh handler that must sign in again.
 */
public class GDriveStorageHandler {

    /**
     * Title of the subfolder inside the app folder that holds one file per local folder.
     */
    public static final String FOLDER_FOLDERS = "Folders";
    /**
     * Title of the folder under the Drive root that holds all article files; it is looked up by
     * title on each sync.
     */
    public static final String FOLDER_APP = "_ArticleReaderArticles_";
    /**
     * Suffix added to a local folder's name when a remote folder arrives with the same name but is
     * not equal to it.
     */
    public static final String ENDING_DUPLICATE_FOLDER = "(1)";
    /**
     * Joins the modified date and the name in a folder file's description. String.split treats it
     * as a regex, but it holds no regex metacharacters, so it matches literally.
     */
    private static final String DESCRIPTION_SEPARATOR = ">_<=1%9=>_<";
    /**
     * Created lazily by getInstance and cleared by shutDown.
     */
    private static GDriveStorageHandler sInstance;
    private GoogleSignInClient mGoogleSignInClient;
    private DriveResourceClient mDriveResourceClient;
    /**
     * Set before sign-in begins, so a second syncDbWithDrive during sign-in does not start another
     * one; only a failed sign-in resets it.
     */
    private volatile boolean mInited;
    private Context mContext;
    /**
     * Set by getAppFolder or checkIfDriveContainsArticles; sync and saveArticleToDrive read it and
     * need it to be set first.
     */
    private DriveFolder mAppFolder;
    /**
     * Set by sync or createDriveFoldersFolder before syncFolders lists its children.
     */
    private DriveFolder mFoldersFolder;
    /**
     * Used only for requestSync; file operations go through mDriveResourceClient.
     */
    private DriveClient mDriveClient;
    // Number of pending drive operations; sync is over when it drops to zero
    private volatile int mSyncingCounter = 0;

    /**
     * Private so that instances come only from getInstance.
     */
    private GDriveStorageHandler(Context context) {
        mContext = context;
    }

    /**
     * Raises the counter before sign-in so the sync shows as running from the start. Each caller's
     * callback lowers it once, and on a sign-in failure signInToGD lowers it instead.
     */
    private void init(final Runnable onInitFinished) {
        incSyncingItemsCount();
        mGoogleSignInClient = buildGoogleSignInClient();
        signInToGD(() -> onInitFinished.run());
    }

    /**
     * silentSignIn reuses an account the user already granted, without showing UI. A
     * ResolvableApiException means the user must act, so it is posted on the EventBus for a screen
     * to resolve; other errors only show a toast.
     */
    private void signInToGD(final Runnable onSignInFinished) {
        mGoogleSignInClient
                .silentSignIn()
                .addOnSuccessListener(account -> {
                    // Falls back to the display name when the account has no email. The result is
                    // stored under "drive_account" with commit, which writes synchronously.
                    String email = account.getEmail();
                    if (email == null) {
                        email = account.getDisplayName();
                    }
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("drive_account", email).commit();
                    // Both clients come from the same signed-in account. Later calls dereference
                    // these fields, so onSignInFinished runs only after they are set.
                    mDriveClient = Drive.getDriveClient(mContext, account);
                    mDriveResourceClient = Drive.getDriveResourceClient(mContext, account);
                    onSignInFinished.run();
                })
                .addOnFailureListener(e -> {
                    // Clearing the flag lets the next syncDbWithDrive try to sign in again.
                    mInited = false;
                    decSyncingItemsCount();
                    onSyncFailed();
                    // Compares the exact class, so a subclass of ResolvableApiException takes the
                    // toast branch.
                    if (e.getClass() == ResolvableApiException.class) {
                        EventBus.getDefault().post(new OnGDResolvableException((ResolvableApiException) e));
                    } else {
                        Utils.showToast(R.string.unknown_error, Toast.LENGTH_LONG, mContext);
                        Utils.logEvent("GDSignInUnresolvableError", mContext);

                    }
                });
    }

    /**
     * Asks only for the Drive file scope, which covers the files this app creates or opens.
     */
    private GoogleSignInClient buildGoogleSignInClient() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE)
                        .build();
        return GoogleSignIn.getClient(mContext, signInOptions);
    }

    /**
     * Serializes the whole HistoryItem with Gson; downloadArticleItem reads it back into the same
     * class.
     */
    private String getArticleRecordJson(HistoryItem history) {
        Gson gson = new Gson();
        String json = gson.toJson(history);
        return json;
    }

    /**
     * Finds the app folder by title among the root's children and runs sync on it. If the folder
     * is absent, it marks every local article not synced before creating the folder.
     * processLocalArticles deletes synced articles that are missing remotely, so this mark makes
     * them upload instead.
     */
    private void getAppFolder() {
        incSyncingItemsCount();
        Task<DriveFolder> folderTask = mDriveResourceClient.getRootFolder();
        folderTask.onSuccessTask(driveFolder -> {
            Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, FOLDER_APP)).build();
            mDriveResourceClient.queryChildren(driveFolder, query).addOnSuccessListener(metadataBuffer -> {
                // When several folders share the title, the first one returned is used.
                if (metadataBuffer.getCount() > 0) {
                    mAppFolder = metadataBuffer.get(0).getDriveId().asDriveFolder();
                    sync();
                } else {
                    // This extra count covers createFolder. The outer count is lowered at the end
                    // of this listener, and the extra count keeps the total above zero until the
                    // folder exists and sync has raised its own.
                    incSyncingItemsCount();
                    //Remove local syncing flag as do not have articles in drive
                    getHistory().markAllNotSynced();
                    MetadataChangeSet changeSet = new MetadataChangeSet
                            .Builder()
                            .setTitle(FOLDER_APP)
                            .setMimeType(DriveFolder.MIME_TYPE)
                            .build();

                    mDriveResourceClient
                            .createFolder(driveFolder, changeSet)
                            .addOnSuccessListener(createdFolder -> {
                                mAppFolder = createdFolder;
                                sync();
                                decSyncingItemsCount();

                            })
                            .addOnFailureListener(e -> decSyncingItemsCount());
                }
                decSyncingItemsCount();
            }).addOnFailureListener(e -> decSyncingItemsCount());
            // The continuation returns null because its task result is never used; all work
            // happens in the listeners.
            return null;
        });
        folderTask.addOnFailureListener(e -> decSyncingItemsCount());
    }

    private History getHistory() {
        return History.getInstance(mContext);
    }

    /**
     * Writes the item as JSON into new contents, then creates a file in the app folder with the
     * url hash as title and the modified date as description. On success it marks the item synced
     * and persists it.
     */
    private void saveArticleToDrive(HistoryItem item) {
        incSyncingItemsCount();

        String json = getArticleRecordJson(item);

        mDriveResourceClient.createContents().addOnSuccessListener(driveContents -> {
            OutputStream outputStream = driveContents.getOutputStream();
            // try-with-resources closes the writer, which flushes the JSON into the contents
            // stream before createFile is called. An IOException is only logged, and the file is
            // still created with whatever was written.
            try (Writer write = new OutputStreamWriter(outputStream)) {
                write.write(json);
            } catch (IOException e) {
                Log.e("DRIVE", e.getMessage());
            }

            MetadataChangeSet changeSet = getArticleMetadataChangeSet(item);
            ExecutionOptions executionOptions =
                    new ExecutionOptions.Builder()
                            .setConflictStrategy(ExecutionOptions.CONFLICT_STRATEGY_OVERWRITE_REMOTE)
                            .build();
            // Separate count for createFile, because the outer count is lowered as soon as this
            // listener returns.
            incSyncingItemsCount();
            mDriveResourceClient.createFile(mAppFolder, changeSet, driveContents, executionOptions)
                    .addOnFailureListener(e -> Log.d("DRIVE", "Failed to create article file"))
                    .addOnSuccessListener(driveFile -> {
                        // With the synced flag set, a later sync that finds no remote file removes
                        // the bookmark instead of uploading it again.
                        item.setSynced(true);
                        getHistory().updateHistory(item);
                        decSyncingItemsCount();
                    }).addOnFailureListener(e -> {
                        decSyncingItemsCount();
            });
            decSyncingItemsCount();
        }).addOnFailureListener(e -> decSyncingItemsCount());
    }

    /**
     * Replaces the remote file by issuing a delete for the old id and then starting a fresh
     * upload; each call keeps its own count.
     */
    private void updateArticleInDrive(HistoryItem item, DriveId driveId) {
        incSyncingItemsCount();
        mDriveResourceClient
                .delete(driveId.asDriveResource())
                .addOnSuccessListener(aVoid -> decSyncingItemsCount())
                .addOnFailureListener(e -> decSyncingItemsCount());
        saveArticleToDrive(item);
    }

    /**
     * Clamps at zero so that surplus decrements cannot go negative. On reaching zero it posts
     * SYNC_END and stores the sync time. For example, 1 becomes 0 and posts the end; 0 becomes -1,
     * is clamped to 0, and posts the end again.
     */
    private synchronized void decSyncingItemsCount() {
        mSyncingCounter--;
        if (mSyncingCounter < 1) {
            mSyncingCounter = 0;
        }
        if (mSyncingCounter == 0) {
            postSyncEvent(SyncEvent.TYPE_SYNC_END);
            Utils.saveLastSyncTime(mContext);
        }
    }

    /**
     * Only the step from 0 to 1 posts SYNC_START; 1 to 2 does not. It is synchronized together
     * with decSyncingItemsCount, so the check and the update stay paired.
     */
    private synchronized void incSyncingItemsCount() {
        if (mSyncingCounter == 0) {
            postSyncEvent(SyncEvent.TYPE_SYNC_START);
        }
        mSyncingCounter++;
    }

    /**
     * Sticky posting lets a subscriber that registers later still receive the latest sync state.
     */
    private void postSyncEvent(int event) {
        EventBus.getDefault().postSticky(new SyncEvent(event));
    }

    private boolean isSyncing() {
        return mSyncingCounter > 0;
    }

    /**
     * Keeps the context from the first call; later contexts are ignored while the instance lives.
     */
    public static GDriveStorageHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GDriveStorageHandler(context);
        }
        return sInstance;
    }

    /**
     * Does nothing while cloud sync is switched off in settings. The first call signs in, syncs,
     * and then lowers init's count. Later calls sync only when no operation is pending, so a
     * request that overlaps a running sync is dropped rather than queued.
     */
    public synchronized void syncDbWithDrive() {
        if (!Utils.isCloudSyncActive(mContext)) return;
        if (!mInited) {
            mInited = true;
            init(() -> {
                refreshAndSync();
                decSyncingItemsCount();
            });
        } else if (!isSyncing()) {
            refreshAndSync();
        }
    }

    /**
     * requestSync asks Drive to refresh from the server before the app folder is queried, so that
     * changes from other devices are seen. A failure posts SYNC_FAILED and ends the chain.
     */
    private void refreshAndSync() {
        Utils.logEvent("GDrive Sync", mContext);
        incSyncingItemsCount();
        mDriveClient.requestSync()
                .addOnSuccessListener(aVoid -> {
                    getAppFolder();
                    // getAppFolder has already raised its own count, so lowering this one here
                    // does not reach zero early.
                    decSyncingItemsCount();
                })
                .addOnFailureListener(e -> {
                    decSyncingItemsCount();
                    onSyncFailed();
                });
    }

    private void onSyncFailed() {
        postSyncEvent(SyncEvent.TYPE_SYNC_FAILED);
    }

    /**
     * Lists the app folder once, and each later step works from that single listing.
     */
    private void sync() {
        incSyncingItemsCount();
        Task<MetadataBuffer> task = mDriveResourceClient.listChildren(mAppFolder);
        task.addOnSuccessListener(metadataBuffer -> {

            boolean foundFoldersFolder = false;
            for (Metadata metadata : metadataBuffer) {
                if (metadata.getTitle().equals(FOLDER_FOLDERS)) {
                    foundFoldersFolder = true;
                    mFoldersFolder = metadata.getDriveId().asDriveFolder();
                    break;
                }
            }

            // Folder reconciliation runs asynchronously, alongside the article steps below.
            if (foundFoldersFolder) {
                syncFolders();
            } else {
                createDriveFoldersFolder();
            }

            // Keyed by title, so the Folders subfolder appears in the map under its own title.
            Map<String, Metadata> filesNameMetadataMap = getFilesNameMetadataMap(metadataBuffer);

            ArrayList<HistoryItem> savedArticles = getHistory().getSavedArticles();

            // Order matters. Removing the titles of deleted articles from the map first stops
            // addNewArticlesFromDrive from downloading them again as new remote articles.
            deleteRemovedArticles(filesNameMetadataMap);

            processLocalArticles(savedArticles, filesNameMetadataMap);

            // Reads the saved articles from History again, rather than using the list taken above.
            addNewArticlesFromDrive(filesNameMetadataMap);

            decSyncingItemsCount();
        }).addOnFailureListener(e -> decSyncingItemsCount());
    }

    /**
     * Creates the Folders subfolder inside the app folder, then reconciles folders into it.
     */
    private void createDriveFoldersFolder() {
        incSyncingItemsCount();
        MetadataChangeSet changeSet = new MetadataChangeSet
                .Builder()
                .setTitle(FOLDER_FOLDERS)
                .setMimeType(DriveFolder.MIME_TYPE)
                .build();

        mDriveResourceClient
                .createFolder(mAppFolder, changeSet)
                .addOnSuccessListener(driveFolder -> {
                    mFoldersFolder = driveFolder;
                    syncFolders();
                    decSyncingItemsCount();
                })
                .addOnFailureListener(e -> decSyncingItemsCount());
    }

    /**
     * Each remote file stands for one folder, with its date as title and "modified, separator,
     * name" as description. Remote folders queued for removal are deleted. Remote folders not
     * present locally are added, and both-side folders keep the newer modified date. Local folders
     * missing remotely are removed when they were synced before and uploaded when they were not.
     */
    private void syncFolders() {
        incSyncingItemsCount();
        mDriveResourceClient
                .listChildren(mFoldersFolder)
                .addOnSuccessListener(metadataBuffer -> {
                    List<Folder> savedFolders = getHistory().getFolders();
                    List<Long> foldersToRemove = getHistory().getFoldersToRemove();
                    List<Long> foldersNames = new LinkedList<>();
                    for (Metadata metadata : metadataBuffer) {
                        // Titles are expected to be numeric folder dates, as written by
                        // getFolderMetadataChangeSet.
                        Long name = Long.valueOf(metadata.getTitle());
                        // List.contains compares boxed Longs with equals, so values compare by
                        // number.
                        if (foldersToRemove.contains(name)) {
                            incSyncingItemsCount();
                            mDriveResourceClient.delete(metadata.getDriveId().asDriveResource()).addOnSuccessListener(aVoid -> {
                                decSyncingItemsCount();
                                // The folder leaves the removal queue only after the remote delete
                                // succeeds, so a failed delete is retried on a later sync.
                                getHistory().removeFolderFromToRemove(name);
                            }).addOnFailureListener(e -> decSyncingItemsCount());
                            continue;
                        }
                        foldersNames.add(name);
                        // For example, the description "1500>_<=1%9=>_<Work" splits into the
                        // modified date 1500 and the name "Work".
                        String[] subName = metadata.getDescription().split(DESCRIPTION_SEPARATOR);
                        long modifyDate = Long.valueOf(subName[0]);
                        String folderName = subName[1];
                        Folder remoteFolder = new Folder(
                                folderName,
                                name,
                                true,
                                modifyDate);
                        // This membership test and the indexOf below depend on Folder.equals.
                        if (!savedFolders.contains(remoteFolder)) {
                            for (Folder localFolder : savedFolders) {
                                // A different local folder with the same name is renamed first,
                                // for example "Work" becomes "Work(1)", so that both folders
                                // survive.
                                if (localFolder.getName().equals(remoteFolder.getName())) {
                                    History.getInstance(mContext).renameFolder(localFolder.getName(), localFolder.getName() + ENDING_DUPLICATE_FOLDER, mContext);
                                }
                            }
                            getHistory().addFolder(remoteFolder, true);
                        } else {
                            Folder localFolder = savedFolders.get(savedFolders.indexOf(remoteFolder));
                            // The newer modified date wins. With local 100 and remote 200 the
                            // local folder is updated; with local 300 and remote 200 the Drive
                            // metadata is rewritten; equal dates change nothing.
                            if (localFolder.getModifiedDate() < remoteFolder.getModifiedDate()) {
                                getHistory().onUpdateFolder(remoteFolder);
                            } else if (localFolder.getModifiedDate() > remoteFolder.getModifiedDate()) {
                                updateDriveFolder(metadata.getDriveId().asDriveFile(), localFolder);
                            }
                        }
                    }
                    // foldersNames holds the dates of remote folders that were kept, which
                    // excludes the ones just deleted.
                    for (int i = savedFolders.size() - 1;i >= 0; i--) {
                        Folder localFolder = savedFolders.get(i);
                        if (!foldersNames.contains(localFolder.getDate())) {
                            // A folder that was synced but is now missing remotely was deleted
                            // elsewhere, so it is removed locally. A folder that was never synced
                            // is uploaded.
                            if (localFolder.isSyncronized()) {
                                getHistory().removeFolder(localFolder.getDate(), true, true, mContext);
                            } else {
                                saveFolderToDrive(localFolder);
                            }
                        }
                    }

                    // Drops entries that no longer exist remotely from the list returned by
                    // getFoldersToRemove; iterating backwards keeps the indexes valid during
                    // removal.
                    for (int i = foldersToRemove.size() - 1;i >= 0; i--) {
                        Long folder = foldersToRemove.get(i);
                        if (!foldersNames.contains(folder)) {
                            foldersToRemove.remove(i);
                        }
                    }
                    decSyncingItemsCount();
                })
                .addOnFailureListener(e -> decSyncingItemsCount());
    }

    /**
     * Rewrites only the metadata, whose description carries the modified date and name; the file
     * contents stay as they are.
     */
    private void updateDriveFolder(DriveFile folderFile, Folder folder) {
        incSyncingItemsCount();
        MetadataChangeSet changeSet = getFolderMetadataChangeSet(folder);
        mDriveResourceClient
                .updateMetadata(folderFile, changeSet)
                .addOnSuccessListener(metadata -> decSyncingItemsCount())
                .addOnFailureListener(e -> decSyncingItemsCount());
    }

    /**
     * Uses the same pattern as saveArticleToDrive: Gson JSON contents, then a file in the Folders
     * subfolder titled with the folder date.
     */
    private void saveFolderToDrive(Folder folder) {
        incSyncingItemsCount();
        Gson gson = new Gson();
        String folderJson = gson.toJson(folder);

        mDriveResourceClient.createContents().addOnSuccessListener(driveContents -> {
            OutputStream outputStream = driveContents.getOutputStream();
            try (Writer write = new OutputStreamWriter(outputStream)) {
                write.write(folderJson);
            } catch (IOException e) {
                Log.e("DRIVE", e.getMessage());
            }

            MetadataChangeSet changeSet = getFolderMetadataChangeSet(folder);
            ExecutionOptions executionOptions =
                    new ExecutionOptions.Builder()
                            .setConflictStrategy(ExecutionOptions.CONFLICT_STRATEGY_OVERWRITE_REMOTE)
                            .build();
            // createDriveFolderFile raises its own count before this outer one is lowered, so the
            // counter does not touch zero in between.
            createDriveFolderFile(folder, driveContents, changeSet, executionOptions);
            decSyncingItemsCount();
        }).addOnFailureListener(e -> decSyncingItemsCount());
    }

    private void createDriveFolderFile(Folder folder, DriveContents driveContents, MetadataChangeSet changeSet, ExecutionOptions executionOptions) {
        incSyncingItemsCount();
        mDriveResourceClient.createFile(mFoldersFolder, changeSet, driveContents, executionOptions)
                .addOnSuccessListener(driveFile -> {
                    // Marking the folder synced means that, if its remote file later vanishes,
                    // syncFolders removes it instead of uploading it again.
                    folder.setSynced(true);
                    getHistory().onUpdateFolder(folder);
                    decSyncingItemsCount();
                })
                .addOnFailureListener(e -> {
                    Log.d("DRIVE", "Failed to create folder file");
                    decSyncingItemsCount();
                });
    }

    /**
     * The title is the folder date as a string, which syncFolders parses back with Long.valueOf.
     */
    private MetadataChangeSet getFolderMetadataChangeSet(Folder folder) {
        String description = getFolderFileDescription(folder);
        MetadataChangeSet changeSet = new MetadataChangeSet
                .Builder()
                .setTitle(String.valueOf(folder.getDate()))
                .setDescription(description)
                .setMimeType("text/plain")
                .build();
        return changeSet;
    }

    /**
     * The title matches getFileNameFromUrl for the same url. The description is the modified date
     * alone, which processLocalArticles parses with Long.valueOf.
     */
    private MetadataChangeSet getArticleMetadataChangeSet(HistoryItem item) {
        MetadataChangeSet changeSet = new MetadataChangeSet
                .Builder()
                .setTitle("" + item.getUrl().hashCode())
                .setDescription(String.valueOf(item.getModifiedDate()))
                .setMimeType("text/plain")
                .build();
        return changeSet;
    }

    @NonNull
    private String getFolderFileDescription(Folder folder) {
        // For example, modified date 1500 and name "Work" give "1500>_<=1%9=>_<Work".
        return folder.getModifiedDate() + DESCRIPTION_SEPARATOR + folder.getName();
    }

    /**
     * Downloads each remote entry whose title matches no local article's url hash. Only entries of
     * file type are opened, so the Folders subfolder is skipped.
     */
    private void addNewArticlesFromDrive(Map<String, Metadata> filesNameMetadataMap) {
        List<String> savedArticlesHashes = new LinkedList<>();
        ArrayList<HistoryItem> savedArticles = getHistory().getSavedArticles();

        for (HistoryItem item : savedArticles) {
            savedArticlesHashes.add(getFileNameFromUrl(item.getUrl()));
        }

        Set<String> metadatas = filesNameMetadataMap.keySet();
        for (String fileName : metadatas) {
            boolean contains = false;
            for (String hash : savedArticlesHashes) {
                if (hash.equals(fileName)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                Metadata metadata = filesNameMetadataMap.get(fileName);
                DriveId driveId = metadata.getDriveId();
                if (driveId.getResourceType() == DriveId.RESOURCE_TYPE_FILE) {
                    incSyncingItemsCount();
                    Task<DriveContents> contentsTask = mDriveResourceClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY);
                    contentsTask
                            .addOnSuccessListener(driveContents -> {
                                addArticleFromFile(driveContents);
                                decSyncingItemsCount();
                            })
                            .addOnFailureListener(e -> decSyncingItemsCount());
                }
            }
        }
    }

    /**
     * For each url queued for removal, a matching remote file is deleted, and the url leaves the
     * queue only after the delete succeeds. Without a remote file, the url is dequeued at once.
     * Either way its title leaves the map.
     */
    private void deleteRemovedArticles(Map<String, Metadata> filesNameMetadataMap) {
        List<String> articlesToRemove = getHistory().getArticlesToRemove();
        for (int i = articlesToRemove.size() - 1; i >= 0; i--) {
            String url = articlesToRemove.get(i);
            String filename = getFileNameFromUrl(url);
            Metadata metadata = filesNameMetadataMap.get(filename);
            if (metadata != null) {
                incSyncingItemsCount();
                mDriveResourceClient
                        .delete(metadata.getDriveId().asDriveResource())
                        .addOnSuccessListener(aVoid -> {
                            getHistory().removeArticleFromToRemove(url);
                            decSyncingItemsCount();
                        })
                        .addOnFailureListener(e -> decSyncingItemsCount());
            } else {
                getHistory().removeArticleFromToRemove(url);
            }
            filesNameMetadataMap.remove(filename);
        }
    }

    @NonNull
    private Map<String, Metadata> getFilesNameMetadataMap(MetadataBuffer metadataBuffer) {
        Map<String, Metadata> filesNameMetadataMap = new HashMap<>();
        for (Metadata metadata : metadataBuffer) {
            filesNameMetadataMap.put(metadata.getTitle(), metadata);
        }
        return filesNameMetadataMap;
    }

    /**
     * Any exception, whether from reading or from Gson parsing, is logged, and that file is
     * skipped.
     */
    private void addArticleFromFile(final DriveContents file) {
        try {
            HistoryItem articleItem = downloadArticleItem(file);
            getHistory().onArticleAdded(articleItem, mContext);
        } catch (Exception e) {
            Log.e("Reading file exception", e.toString());
        }
    }

    /**
     * Reads every line and joins them with newlines, then parses the text with Gson into a
     * HistoryItem.
     */
    private HistoryItem downloadArticleItem(DriveContents driveContents) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(driveContents.getInputStream()));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line).append("\n");
        }

        Gson gson = new Gson();
        return gson.fromJson(builder.toString(), HistoryItem.class);
    }

    /**
     * Matches each local article to a remote file by url hash. When matched, it marks the article
     * synced and compares dates: remote description "200" against local 100 downloads the remote
     * copy, while local 300 replaces the remote file. When unmatched, a previously synced article
     * was deleted elsewhere and is removed from bookmarks; an unsynced one is uploaded.
     */
    private void processLocalArticles(List<HistoryItem> savedArticles, Map<String, Metadata> filesNamesHashesMap) {
        for (HistoryItem i : savedArticles) {
            String hash = getFileNameFromUrl(i.getUrl());
            if (filesNamesHashesMap.containsKey(hash)) {
                if (!i.isSynced()) {
                    i.setSynced(true);
                    getHistory().updateHistory(i);
                }
                long modifiedDate = Long.valueOf(filesNamesHashesMap.get(hash).getDescription());
                if (modifiedDate > i.getModifiedDate()) {
                    updateLocalArticle(filesNamesHashesMap.get(hash).getDriveId());
                } else if (modifiedDate < i.getModifiedDate()) {
                    updateArticleInDrive(i, filesNamesHashesMap.get(hash).getDriveId());
                }
            } else {
                if (i.isSynced()) {
                    getHistory().removeFromBookmarks(i.getUrl(), mContext, true);
                } else {
                    saveArticleToDrive(i);
                }
            }
        }
    }

    /**
     * Overwrites the local record with the downloaded one through updateHistory; a read error is
     * only logged.
     */
    private void updateLocalArticle(DriveId driveId) {
        incSyncingItemsCount();
        mDriveResourceClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY)
                .addOnSuccessListener(contents -> {
                    try {
                        HistoryItem historyItem = downloadArticleItem(contents);
                        getHistory().updateHistory(historyItem);
                    } catch (IOException e) {
                        Log.e("DRIVE", e.toString());
                    }
                    decSyncingItemsCount();
                })
                .addOnFailureListener(e -> {
                    decSyncingItemsCount();
                });
    }

    // Drive file names of articles are the hash codes of their urls
    @NonNull
    private String getFileNameFromUrl(String url) {
        // String.hashCode is defined the same way on every device, so one url gives the same title
        // everywhere. The value may be negative, for example "-12345".
        return String.valueOf(url.hashCode());
    }

    /**
     * Signs out and drops the shared instance; the new instance starts with mInited false and
     * signs in again.
     */
    public void shutDown() {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
        }
        sInstance = null;
    }

    /**
     * Signs in, deletes the whole app folder, and on success calls syncDbWithDrive. When that
     * reaches getAppFolder no app folder exists, so local articles are marked unsynced and
     * uploaded afresh.
     */
    public void clearGDArticlesAndSync() {
        init(() -> {
            mDriveResourceClient.delete(mAppFolder).addOnSuccessListener(aVoid -> syncDbWithDrive());
            // Lowers init's count right after the delete is issued.
            decSyncingItemsCount();
        });

    }

    /**
     * Tells the listener whether the app folder holds any non-folder child. It reports false when
     * no app folder exists and stores mAppFolder along the way.
     */
    public void checkIfDriveContainsArticles(final DriveListener listener) {
        init(() -> {
            mDriveClient.requestSync()
                    .addOnSuccessListener(aVoid -> {
                        // Counted only after requestSync succeeds; every branch below lowers it
                        // once.
                        incSyncingItemsCount();
                        Task<DriveFolder> folderTask = mDriveResourceClient.getRootFolder();
                        folderTask.onSuccessTask(driveFolder -> {
                            Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, FOLDER_APP)).build();

                            mDriveResourceClient.queryChildren(driveFolder, query).addOnSuccessListener(metadataBuffer -> {
                                if (metadataBuffer.getCount() > 0) {
                                    mAppFolder = metadataBuffer.get(0).getDriveId().asDriveFolder();
                                    mDriveResourceClient
                                            .listChildren(mAppFolder)
                                            .addOnSuccessListener(appFolderChildren -> {
                                                boolean hasArticles = false;
                                                for (Metadata file : appFolderChildren) {
                                                    // Any child that is not a folder counts as an
                                                    // article; the Folders subfolder is ignored.
                                                    if (!file.isFolder()) {
                                                        hasArticles = true;
                                                        break;
                                                    }
                                                }
                                                listener.onDriveEvent(hasArticles);
                                            })
                                            .addOnFailureListener(e -> listener.onFailed());

                                } else {
                                    listener.onDriveEvent(false);
                                }
                                decSyncingItemsCount();
                            }).addOnFailureListener(e -> {
                                decSyncingItemsCount();
                                listener.onFailed();
                            });
                            return null;
                        });
                        folderTask.addOnFailureListener(e -> {
                            decSyncingItemsCount();
                            listener.onFailed();
                        });
                    })
                    .addOnFailureListener(e -> {
                        Log.d("DRIVE", "Checking drive for containing articles failed " + e.getMessage());
                        decSyncingItemsCount();
                        listener.onFailed();
                    });
            // Lowers init's count as soon as requestSync is dispatched; the query chain keeps its
            // own count from the step above.
            decSyncingItemsCount();
        });
    }

    /**
     * Callbacks through which checkIfDriveContainsArticles reports its result or a failure.
     */
    public interface DriveListener {
        void onDriveEvent(boolean hasArticles);

        void onResolvableException(ResolvableApiException e);

        void onFailed();
    }
}
