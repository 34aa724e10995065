/*
 * Runs the service's package status update under a partial wake lock, which keeps the CPU running
 * while the screen may be off.
 */
package com.obridor.tracker.service;

import android.content.Context;
import android.os.PowerManager;

final class PackageStatusUpdateTask implements Runnable {

    final TrackingPingService service;
    
    PackageStatusUpdateTask(TrackingPingService pService) {
        this.service = pService;
    }

    @Override
    public final void run() {
        // Keep the CPU awake while the package status is being updated
        PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "update package status");
        wakeLock.acquire();
        service.updatePackageStatus();
        // Releasing here lets the device sleep again once the update call returns.
        wakeLock.release();
    }


}
