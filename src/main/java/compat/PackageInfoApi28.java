/*
 * API 28 entry point kept in its own class, so older devices never load the call.
 */
package compat;

import android.content.pm.PackageInfo;

public final class PackageInfoApi28 {
    private PackageInfoApi28() {}

    public static long getLongVersionCode(PackageInfo info) {
        return info.getLongVersionCode();
    }
}
