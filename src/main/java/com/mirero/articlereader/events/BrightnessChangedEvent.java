/*
 * Carries one flag, fixed in the constructor, telling whether automatic brightness is on.
 */
package com.mirero.articlereader.events;

public class BrightnessChangedEvent {
    boolean mIsAutoBrightness;

    public BrightnessChangedEvent(boolean autoBrightness) {
        mIsAutoBrightness = autoBrightness;
    }

    public boolean isAutoBrightness() {
        return mIsAutoBrightness;
    }
}
