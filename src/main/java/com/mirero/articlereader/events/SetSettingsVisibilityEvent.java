/*
 * Event object holding two flags, whether to show settings and whether view settings are meant,
 * which receivers read back through its getters.
 */
package com.mirero.articlereader.Events;

public class SetSettingsVisibilityEvent {
    boolean mShow;
    boolean mIsShowViewSettings;

    public SetSettingsVisibilityEvent(boolean show, boolean isShowViewSettings){
        mShow = show;
        mIsShowViewSettings = isShowViewSettings;
    }

    /**
     * Leaves mIsShowViewSettings at its default false, so isShowViewSettings returns false for
     * events built here.
     */
    public SetSettingsVisibilityEvent(boolean show){
        mShow = show;
    }

    public boolean isShow() {
        return mShow;
    }

    public boolean isShowViewSettings() {
        return mIsShowViewSettings;
    }
}
