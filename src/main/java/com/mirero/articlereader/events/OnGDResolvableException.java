package com.mirero.articlereader.events;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * Carries a ResolvableApiException so the receiver of this event can start its resolution.
 */
public class OnGDResolvableException {
    private ResolvableApiException mResolvableApiException;

    public OnGDResolvableException(ResolvableApiException resolvableApiException) {
        mResolvableApiException = resolvableApiException;
    }

    public ResolvableApiException getResolvableApiException() {
        return mResolvableApiException;
    }
}
