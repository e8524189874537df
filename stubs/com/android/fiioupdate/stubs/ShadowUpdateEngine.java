/*
 * Stand-in for the device's A/B update engine (android.os.UpdateEngine, a system service that the
 * host lacks): a Robolectric shadow that records bind, unbind, applyPayload and cancel, and lets
 * a caller deliver status and completion to the bound callback on the handler it was bound with.
 */
package com.android.fiioupdate.stubs;

import android.os.Handler;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(UpdateEngine.class)
public class ShadowUpdateEngine {
    /** The engine that was bound last, for a caller to drive. */
    public static ShadowUpdateEngine bound;

    public UpdateEngineCallback callback;
    public Handler handler;
    public String url;
    public long offset = -1;
    public long size = -1;
    public String[] properties;
    public boolean cancelled;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
        bound = this;
        return true;
    }

    @Implementation
    protected boolean unbind() {
        callback = null;
        return true;
    }

    @Implementation
    protected void applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) {
        this.url = url;
        this.offset = offset;
        this.size = size;
        this.properties = headerKeyValuePairs;
    }

    @Implementation
    protected void cancel() {
        cancelled = true;
    }

    public void deliverStatus(int status, float percent) {
        handler.post(() -> callback.onStatusUpdate(status, percent));
    }

    public void deliverCompletion(int errorCode) {
        handler.post(() -> callback.onPayloadApplicationComplete(errorCode));
    }

    @Resetter
    public static void reset() {
        bound = null;
    }
}
