/*
 * Forwards each message's obj to NotificationDialog.onTrackingResult, along with the fixed index
 * held in the handler. The message's what and arg fields are not read.
 */
package com.obridor.tracker.handler;

import android.os.Handler;
import android.os.Message;

import com.obridor.tracker.express.activity.NotificationDialog;

/**
 * Always reports index 1. handleMessage runs on the looper of the thread that constructed it.
 */
public final class NotificationResultHandler extends Handler {
    
    private NotificationDialog target;
    private int index;
    
    public NotificationResultHandler(NotificationDialog target) {
        this.target = target;
        this.index = 1;
    }

    @Override
    public final void handleMessage(Message message) {
        target.onTrackingResult(message.obj, this.index);
    }
}
