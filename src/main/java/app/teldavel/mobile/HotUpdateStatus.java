/*
 * Immutable snapshot of the hot-update state that getStatus and confirmReady report to the page.
 * justActivatedVersion is set only by confirmReady, when that call promoted a pending bundle.
 */
package app.teldavel.mobile;

import java.util.Set;

/**
 * Fields are public and final, and a null field reaches the page as a JSON null; the tests read an
 * absent active or pending bundle that way through isNull.
 */
public final class HotUpdateStatus {
    public final long nativeVersionCode;
    public final String nativeVersionName;
    public final String activeBundleVersion;
    public final String pendingBundleVersion;
    public final String lastStableVersion;
    /**
     * The constructor keeps the caller's set without copying it. The watchdog adds a version here
     * when it rolls that version back, and downloadAndPrepare refuses a listed version with
     * VERSION_BLOCKED.
     */
    public final Set<String> blockedVersions;
    public final String lastRolledBackVersion;
    /**
     * The tests see two values: ready_timeout when the watchdog expires, and boot_crash when a
     * restart finds a pending bundle that was never confirmed.
     */
    public final String lastRollbackReason;
    public final String justActivatedVersion;

    public HotUpdateStatus(
        long nativeVersionCode,
        String nativeVersionName,
        String activeBundleVersion,
        String pendingBundleVersion,
        String lastStableVersion,
        Set<String> blockedVersions,
        String lastRolledBackVersion,
        String lastRollbackReason,
        String justActivatedVersion
    ) {
        this.nativeVersionCode = nativeVersionCode;
        this.nativeVersionName = nativeVersionName;
        this.activeBundleVersion = activeBundleVersion;
        this.pendingBundleVersion = pendingBundleVersion;
        this.lastStableVersion = lastStableVersion;
        this.blockedVersions = blockedVersions;
        this.lastRolledBackVersion = lastRolledBackVersion;
        this.lastRollbackReason = lastRollbackReason;
        this.justActivatedVersion = justActivatedVersion;
    }
}
