/*
 * Runnable whose kind picks the job, and whose target must have the matching type. Kind 0 takes a
 * Context, kind 1 takes a File to delete, and any other kind takes an AndroidHotUpdatePlugin to
 * reset to built-in.
 */
package app.teldavel.mobile;

import android.content.Context;

import java.io.File;

public final class HotUpdateCleanupTask implements Runnable {
    public final int kind;
    public final Object target;

    public HotUpdateCleanupTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> AndroidHotUpdateStore.cleanupAllOtaFiles((Context) target);
            case 1 -> AndroidHotUpdateStore.deleteRecursivelyAsync((File) target);
            default -> ((AndroidHotUpdatePlugin) target).resetBridgeToBuiltin();
        }
    }
}
