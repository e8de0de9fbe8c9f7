/*
 * Immutable boot result. FundActivity.onCreate applies bootConfig when it is non-null, and arms
 * the watchdog only when watchdogArmed is true and watchdogTag is non-null.
 */
package app.teldavel.mobile;

import androidx.emoji2.text.t_2;

public final class BootState {
    public final t_2 bootConfig;
    public final boolean watchdogArmed;
    public final String watchdogTag;

    public BootState(t_2 bootConfig, boolean watchdogArmed, String watchdogTag) {
        this.bootConfig = bootConfig;
        this.watchdogArmed = watchdogArmed;
        this.watchdogTag = watchdogTag;
    }
}
