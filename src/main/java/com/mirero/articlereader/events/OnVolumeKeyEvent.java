/*
 * Wraps which volume key, UP or DOWN, was pressed; the constructor stores the value without
 * checking it.
 */
package com.mirero.articlereader.events;

public class OnVolumeKeyEvent {
    VolumeKey mVolumeKey;

    public OnVolumeKeyEvent(VolumeKey volumeKey) {
        mVolumeKey = volumeKey;
    }

    public VolumeKey getVolumeKey() {
        return mVolumeKey;
    }

    public enum VolumeKey {
        DOWN,
        UP
    }

}
