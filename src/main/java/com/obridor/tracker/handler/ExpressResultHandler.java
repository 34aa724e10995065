/*
 * Passes each message's obj to target.handleResult together with the index fixed at construction.
 * This runs on the thread whose Looper the handler was created on.
 */
package com.obridor.tracker.handler;

import android.os.Handler;
import android.os.Message;

import com.obridor.tracker.express.activity.PackageTrackerExpress;

public final class ExpressResultHandler extends Handler {
    
    private PackageTrackerExpress target;
    private int index;
    
    public ExpressResultHandler(PackageTrackerExpress target, int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public final void handleMessage(Message message) {
        target.handleResult(message.obj, this.index);  
    }
}
