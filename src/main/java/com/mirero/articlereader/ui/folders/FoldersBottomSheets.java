/*
 * Bottom sheet offering four folder sort orders. The current order is read from the default
 * SharedPreferences key sort_folders, falling back to SORT_FROM_NEW, and is marked with a visible
 * check and bold text. Tapping an option stores its number, posts a FoldersSortEvent on the
 * default EventBus, and dismisses the sheet.
 */
package com.mirero.articlereader.ui.folders;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirero.articlereader.R;
import com.mirero.articlereader.events.FoldersSortEvent;

import org.greenrobot.eventbus.EventBus;

public class FoldersBottomSheets extends BottomSheetDialogFragment {

    private View mFromNewest, mFromOldest, mAZ, mZA;
    private int currentSorting;
    SharedPreferences sharedPreferences;

    public static FoldersBottomSheets getInstance(){
        return new FoldersBottomSheets();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Must be assigned before the setSortButton calls, because their click lambdas write
        // through this field.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        currentSorting = sharedPreferences.getInt("sort_folders", FoldersFragment.SORT_FROM_NEW);
        View view = inflater.inflate(R.layout.bottom_sheet_folders, container, false);
        mFromNewest = view.findViewById(R.id.folder_fragment_sort_from_new);
        setSortButton(mFromNewest, FoldersFragment.SORT_FROM_NEW);
        mFromOldest = view.findViewById(R.id.folder_fragment_sort_from_old);
        setSortButton(mFromOldest, FoldersFragment.SORT_FROM_OLD);
        mAZ = view.findViewById(R.id.folder_fragment_sort_a_z);
        setSortButton(mAZ, FoldersFragment.SORT_AZ);
        mZA = view.findViewById(R.id.folder_fragment_sort_z_a);
        setSortButton(mZA, FoldersFragment.SORT_ZA);
        return view;
    }

    /**
     * Each option view must contain children tagged folder_fragment_check and
     * folder_fragment_text; only the option whose number equals currentSorting gets the check and
     * the bold text.
     */
    private void setSortButton(View sortButton, int sortMethodNumber){
        boolean isSelected = sortMethodNumber == currentSorting;
        int imageVisibility = isSelected ? View.VISIBLE : View.INVISIBLE;
        sortButton.findViewWithTag("folder_fragment_check").setVisibility(imageVisibility);
        ((TextView) sortButton.findViewWithTag("folder_fragment_text")).setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
        sortButton.setOnClickListener(v -> {
            // commit writes synchronously, so the new value is stored before the event is posted
            // and the sheet closes.
            sharedPreferences.edit().putInt("sort_folders", sortMethodNumber).commit();
            EventBus.getDefault().post(new FoldersSortEvent(sortMethodNumber));
            dismiss();
        });
    }
}
