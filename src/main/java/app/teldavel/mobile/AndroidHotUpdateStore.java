/*
 * Manages over-the-air web bundles for the app. It checks download URLs, versions, hashes and
 * ECDSA signatures. It unpacks a downloaded ZIP into a staging folder and renames it into the
 * bundles folder. It records in SharedPreferences which bundle is active, pending, last stable or
 * blocked. At each cold start resolveBoot picks the folder to load: it wipes all OTA state when
 * the installed native build changes, and it rolls back a pending bundle that never confirmed.
 * markPendingAndGetDir sets a bundle as pending and confirmReady makes it active; between the two,
 * a main-thread watchdog armed by armWatchdog rolls it back if confirmReady does not arrive in
 * time. The methods that write the stored state are synchronized on the class, while the watchdog
 * fields use their own lock.
 */
package app.teldavel.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;

import androidx.emoji2.text.t_2;

import com.getcapacitor.WebViewLocalServer;

import compat.PackageInfoApi28;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class AndroidHotUpdateStore {
  /**
   * All keys live in one private preferences file, reached through prefs(), which always goes
   * through the application context.
   */
  private static final String PREFS_NAME = "TeldavelHotUpdatePrefs";
  private static final String KEY_ACTIVE_VERSION = "activeVersion";
  private static final String KEY_LAST_STABLE_VERSION = "lastStableVersion";
  private static final String KEY_PENDING_VERSION = "pendingVersion";
  /**
   * Counts cold starts for the pending bundle. markPendingAndGetDir writes 1, and resolveBoot
   * rolls back once the incremented value exceeds 1.
   */
  private static final String KEY_PENDING_BOOT_ATTEMPTS = "pendingBootAttempts";
  /**
   * String set of versions that were rolled back. markPendingAndGetDir refuses these versions, and
   * only the native-build-change branch of resolveBoot clears the set.
   */
  private static final String KEY_BLOCKED_VERSIONS = "blockedVersions";
  /**
   * Written by rollbackPendingLocked together with a reason. confirmReady reports both once and
   * then removes them.
   */
  private static final String KEY_LAST_ROLLED_BACK_VERSION = "lastRolledBackVersion";
  private static final String KEY_LAST_ROLLBACK_REASON = "lastRollbackReason";
  /**
   * Native build number and version name seen at the last cold start. resolveBoot compares them
   * with the installed package to detect a new install or upgrade.
   */
  private static final String KEY_NATIVE_VERSION_CODE = "nativeVersionCode";
  private static final String KEY_NATIVE_VERSION_NAME = "nativeVersionName";

  /** Max wall-clock time to wait for {@code confirmReady()} after loading a pending bundle before rolling back. */
  static final long WATCHDOG_TIMEOUT_MS = 15_000L;

  /**
   * Download URLs are accepted only on these two hosts, each with its own path prefix; see
   * isAllowedDownloadUrl.
   */
  private static final String OFFICIAL_HOST = "app-site.example";
  private static final String OFFICIAL_OTA_PREFIX = "/updates/";
  private static final String SUPABASE_HOST = "ota-storage.example";
  private static final String SUPABASE_OTA_PREFIX =
      "/storage/v1/object/public/app-releases/android/ota/";
  /**
   * Three dot-separated numbers without leading zeros: 1.20.3 passes, while 01.2.3 and 1.2 fail.
   * The same check guards every bundle folder name.
   */
  private static final Pattern SEMVER_PATTERN =
      Pattern.compile("^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)$");
  /**
   * Exactly 64 lowercase hex characters. isValidSha256 lowercases its input first, so uppercase
   * hex is accepted too.
   */
  private static final Pattern SHA256_PATTERN = Pattern.compile("^[a-f0-9]{64}$");
  /**
   * Floor used by hasEnoughDiskSpace, which otherwise asks for four times the requested size.
   */
  static final long MIN_FREE_SPACE_BYTES = 50L * 1024L * 1024L;
  static final long MAX_ZIP_BYTES = 45L * 1024L * 1024L;
  /**
   * Cap on the bytes written across all entries of one archive. The bytes are counted while
   * extracting, not taken from the ZIP headers.
   */
  static final long MAX_UNZIPPED_TOTAL_BYTES = 120L * 1024L * 1024L;
  /**
   * Entries are counted as they are read, including skipped ones, so the 2001st entry aborts
   * extraction.
   */
  static final int MAX_ZIP_ENTRIES = 2000;
  /**
   * Public key in base64 X.509 SubjectPublicKeyInfo form, decoded on each call to
   * verifyEcdsaSignature.
   */
  static String OTA_PUBLIC_KEY_SPKI_BASE64 =
      "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEgoLBYUjgbeqIgdoxve8wIccRwBc6UFE957xiJPMVr0fI6sEbcPiT5giYE/e9w68uo1pIBZohSEqaHnerog1cJA==";

  /**
   * Watchdog tasks are posted here, so they run on the main thread.
   */
  private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
  private static final String TAG = "AndroidHotUpdate";
  /**
   * Guards the four watchdog fields below. It is separate from the class monitor that guards the
   * stored state.
   */
  private static final Object WATCHDOG_LOCK = new Object();
  /**
   * The task currently posted to MAIN_HANDLER, or null when nothing is scheduled or the watchdog
   * is paused.
   */
  private static Runnable pendingWatchdogTask;
  /**
   * Version the watchdog is watching. A fired task acts only if its captured version still equals
   * this.
   */
  private static String watchdogTargetVersion;
  /**
   * Time left before firing. pauseWatchdog shrinks it and resumeWatchdog reuses it.
   */
  private static long watchdogRemainingMs;
  /**
   * Wall-clock time of the last scheduling, used by pauseWatchdog to compute elapsed time.
   */
  private static long watchdogScheduledAtMs;

  private AndroidHotUpdateStore() {
    // Utility class
  }

  public static boolean isValidSemver(String version) {
    return version != null && SEMVER_PATTERN.matcher(version).matches();
  }

  public static boolean isValidSha256(String value) {
    return value != null && SHA256_PATTERN.matcher(value.toLowerCase(Locale.ROOT)).matches();
  }

  /**
   * Requires an https URL with no user info, on one of the two known hosts in any letter case. The
   * path must start with that host's OTA prefix and end in .zip. Any path containing two dots or a
   * backslash fails, even inside a file name such as a..b.zip.
   */
  public static boolean isAllowedDownloadUrl(String rawUrl) {
    if (rawUrl == null) {
      return false;
    }
    String trimmed = rawUrl.trim();
    if (trimmed.isEmpty()) {
      return false;
    }
    Uri uri = Uri.parse(trimmed);
    String scheme = uri.getScheme();
    String host = uri.getHost();
    String path = uri.getPath();
    String userInfo = uri.getUserInfo();
    if (scheme == null || !"https".equals(scheme.toLowerCase(Locale.ROOT))) {
      return false;
    }
    if (userInfo != null && !userInfo.isEmpty()) {
      return false;
    }
    if (host == null || path == null) {
      return false;
    }
    if (path.contains("..") || path.contains("\\")) {
      return false;
    }

    String normalizedHost = host.toLowerCase(Locale.ROOT);
    if (SUPABASE_HOST.equals(normalizedHost)) {
      return path.startsWith(SUPABASE_OTA_PREFIX) && path.endsWith(".zip");
    }
    if (OFFICIAL_HOST.equals(normalizedHost)) {
      return path.startsWith(OFFICIAL_OTA_PREFIX) && path.endsWith(".zip");
    }
    return false;
  }

  public static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Returns the installed version name (empty when absent) and build number. On API 28 and later
   * the full long version code is read through a helper; below that, the int versionCode is used.
   * Any failure yields an empty name and 0, which resolveBoot then compares like any other value.
   */
  public static StoredValue readNativePackageInfo(Context context) {
    try {
      PackageInfo info =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      long nativeBuildNumber =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
              ? PackageInfoApi28.getLongVersionCode(info)
              : info.versionCode;
      String nativeVersion = info.versionName == null ? "" : info.versionName;
      return new StoredValue(nativeVersion, nativeBuildNumber);
    } catch (Exception e) {
      Log.e(TAG, "Failed to read package info", e);
      return new StoredValue("", 0L);
    }
  }

  /**
   * Requires the larger of 50 MB and four times requiredBytes free in the files directory. A 20 MB
   * request needs 80 MB, and a 5 MB request needs the 50 MB floor. When free space can't be read
   * it returns true, letting the update proceed.
   */
  public static boolean hasEnoughDiskSpace(Context context, long requiredBytes) {
    try {
      File filesDir = context.getApplicationContext().getFilesDir();
      StatFs statFs = new StatFs(filesDir.getAbsolutePath());
      long available = statFs.getAvailableBytes();
      long minRequired = Math.max(MIN_FREE_SPACE_BYTES, requiredBytes * 4L);
      return available >= minRequired;
    } catch (Exception e) {
      Log.w(TAG, "Unable to inspect free disk space", e);
      return true;
    }
  }

  /**
   * One folder per version under files/ota/bundles. Staging sits beside it under files/ota, and
   * promotion moves folders from staging into bundles with renameTo.
   */
  public static File getBundlesRoot(Context context) {
    return new File(context.getApplicationContext().getFilesDir(), "ota/bundles");
  }

  public static File getStagingRoot(Context context) {
    return new File(context.getApplicationContext().getFilesDir(), "ota/staging");
  }

  public static File getDownloadsRoot(Context context) {
    return new File(context.getApplicationContext().getCacheDir(), "ota-downloads");
  }

  /**
   * Throws for a non-semver version, which also keeps names such as ../x from leaving the bundles
   * root.
   */
  public static File getBundleDir(Context context, String version) {
    if (!isValidSemver(version)) {
      throw new IllegalArgumentException("Invalid bundle version: " + version);
    }
    return new File(getBundlesRoot(context), version);
  }

  /**
   * A bundle counts as usable only when its folder holds index.html and a _next directory.
   * extractAndPromoteZip checks the same pair before promoting.
   */
  public static boolean isValidBundleDir(Context context, String version) {
    if (!isValidSemver(version)) {
      return false;
    }
    File dir = getBundleDir(context, version);
    return dir.isDirectory()
        && new File(dir, "index.html").isFile()
        && new File(dir, "_next").isDirectory();
  }

  /**
   * Depth-first: children are deleted before their folder. Failures of delete() are ignored, so
   * some files may remain. A null listFiles result skips the children.
   */
  public static void deleteRecursively(File target) {
    if (target == null || !target.exists()) {
      return;
    }
    if (target.isDirectory()) {
      File[] children = target.listFiles();
      if (children != null) {
        for (File child : children) {
          deleteRecursively(child);
        }
      }
    }
    //noinspection ResultOfMethodCallIgnored
    target.delete();
  }

  /**
   * Extracts into a fresh staging folder, then swaps it in as the bundle folder for version. Any
   * IOException or RuntimeException removes the staging folder and is rethrown. On success the
   * staging folder has already been renamed away, so that delete finds nothing.
   */
  public static void extractAndPromoteZip(Context context, File zipFile, String version)
      throws IOException {
    Context appContext = context.getApplicationContext();
    File stagingRoot = getStagingRoot(appContext);
    if (!stagingRoot.exists() && !stagingRoot.mkdirs()) {
      throw new IOException("Unable to create OTA staging root");
    }

    // The millisecond suffix keeps repeated installs of the same version from reusing a staging
    // folder. mkdirs fails if the folder already exists.
    File stagingDir = new File(stagingRoot, version + "-" + System.currentTimeMillis());
    if (!stagingDir.mkdirs()) {
      throw new IOException("Unable to create OTA staging dir");
    }

    try {
      String canonicalOutputPath = stagingDir.getCanonicalPath();
      // Appending the separator makes the prefix test reject sibling paths whose names merely
      // start with the staging folder's name.
      String canonicalOutputPrefix = canonicalOutputPath + File.separator;
      byte[] buffer = new byte[16 * 1024];
      long totalUnzippedBytes = 0L;

      try (ZipInputStream zin =
          new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
        int entryCount = 0;
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
          entryCount += 1;
          if (entryCount > MAX_ZIP_ENTRIES) {
            throw new IOException("ZIP archive contains too many entries");
          }
          String safeName = entry.getName();
          if (safeName == null || safeName.isEmpty()) {
            continue;
          }
          // Archive metadata, Finder files and source maps are never written to disk, but they
          // still count toward the entry limit.
          if (safeName.startsWith("__MACOSX/")
              || safeName.endsWith(".DS_Store")
              || safeName.endsWith(".map")) {
            zin.closeEntry();
            continue;
          }
          // A name such as ../../x resolves outside the staging folder after canonicalization,
          // which aborts the whole extraction.
          File outFile = new File(stagingDir, safeName);
          String outPath = outFile.getCanonicalPath();
          if (!outPath.startsWith(canonicalOutputPrefix) && !outPath.equals(canonicalOutputPath)) {
            throw new IOException("Blocked Zip Slip entry: " + safeName);
          }
          if (entry.isDirectory()) {
            if (!outFile.exists() && !outFile.mkdirs()) {
              throw new IOException("Unable to create directory: " + safeName);
            }
          } else {
            File parent = outFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
              throw new IOException("Unable to create parent directory: " + safeName);
            }
            // Existing files are overwritten. The running total spans all entries and is checked
            // before each write. For example, 80 MB already written plus 41 MB in the next file
            // fails during the second file, and the buffer that crosses the limit is not written.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
              int count;
              while ((count = zin.read(buffer)) != -1) {
                totalUnzippedBytes += count;
                if (totalUnzippedBytes > MAX_UNZIPPED_TOTAL_BYTES) {
                  throw new IOException("ZIP archive exceeds maximum uncompressed size");
                }
                fos.write(buffer, 0, count);
              }
            }
          }
          zin.closeEntry();
        }
      }

      // This is the same pair that isValidBundleDir checks, so any bundle promoted here passes
      // that check.
      if (!new File(stagingDir, "index.html").isFile()
          || !new File(stagingDir, "_next").isDirectory()) {
        throw new IOException("Extracted OTA bundle is missing index.html or _next assets");
      }

      File bundlesRoot = getBundlesRoot(appContext);
      if (!bundlesRoot.exists() && !bundlesRoot.mkdirs()) {
        throw new IOException("Unable to create OTA bundles root");
      }

      File targetDir = getBundleDir(appContext, version);
      // The old folder for the same version is moved aside first so it can be restored if the swap
      // fails.
      File backupDir = new File(bundlesRoot, version + ".old-" + System.currentTimeMillis());
      boolean hadTarget = targetDir.exists();
      // If the move aside fails, the old folder is deleted and there is nothing to restore.
      if (hadTarget && !targetDir.renameTo(backupDir)) {
        deleteRecursively(targetDir);
        hadTarget = false;
      }
      // On failure the backup is renamed back, leaving the previous bundle in place, and the catch
      // below removes staging.
      if (!stagingDir.renameTo(targetDir)) {
        if (hadTarget && backupDir.exists()) {
          backupDir.renameTo(targetDir);
        }
        throw new IOException("Unable to atomically promote staged OTA bundle");
      }
      // The backup is deleted only after the new folder is in place, and the deletion runs on a
      // background thread.
      if (hadTarget && backupDir.exists()) {
        deleteQuietlyAsync(backupDir);
      }
    } catch (IOException | RuntimeException e) {
      deleteRecursively(stagingDir);
      throw e;
    }
  }

  /**
   * Starts a new named thread per call; nothing waits for it.
   */
  private static void deleteQuietlyAsync(File target) {
    if (target == null || !target.exists()) {
      return;
    }
    new Thread(new HotUpdateCleanupTask(1, target), "jgb-ota-delete").start();
  }

  /** Removes every OTA-related file on disk (bundles, staging, downloads). */
  private static void cleanupAllOtaFilesAsync(Context context) {
    new Thread(new HotUpdateCleanupTask(0, context), "jgb-ota-reset-cleanup").start();
  }

  private static void cleanupUnusedBundlesAsync(
      Context context, String activeVersion, String lastStableVersion) {
    new Thread(
            new HotUpdateTask(context, activeVersion, lastStableVersion), "jgb-ota-cleanup")
        .start();
  }

  /**
   * Blocking form of the full wipe: bundles, staging and downloads.
   */
  public static void cleanupAllOtaFiles(Context context) {
    deleteRecursively(getBundlesRoot(context));
    deleteRecursively(getStagingRoot(context));
    deleteRecursively(getDownloadsRoot(context));
  }

  /**
   * Keeps only the folders whose names equal activeVersion or lastStableVersion. Everything else
   * under the bundles root goes, including .old- backups, along with all staging and download
   * files. Null versions match no folder, so passing both as null clears every bundle.
   */
  public static void cleanupUnusedBundles(
      Context context, String activeVersion, String lastStableVersion) {
    File bundlesRoot = getBundlesRoot(context);
    File[] children = bundlesRoot.listFiles();
    if (children != null) {
      for (File child : children) {
        String name = child.getName();
        if (name.equals(activeVersion) || name.equals(lastStableVersion)) {
          continue;
        }
        deleteRecursively(child);
      }
    }
    deleteRecursively(getStagingRoot(context));
    deleteRecursively(getDownloadsRoot(context));
  }

  /**
   * OTA-only reset: clears hot-update state and bundles; does NOT relaunch the app.
   * Subsequent cold starts load builtin assets via {@link #resolveBoot}.
   */
  public static synchronized void resetToBuiltin(Context context) {
    // Stopped first so no timeout task stays scheduled after the state is cleared.
    cancelWatchdog();
    Context appContext = context.getApplicationContext();

    // Blocked versions and the recorded native build are kept, so a rolled-back version is still
    // refused after the reset. commit() writes synchronously, so the keys are gone before the
    // files are deleted in the background.
    prefs(appContext).edit()
        .remove(KEY_ACTIVE_VERSION)
        .remove(KEY_LAST_STABLE_VERSION)
        .remove(KEY_PENDING_VERSION)
        .remove(KEY_PENDING_BOOT_ATTEMPTS)
        .remove(KEY_LAST_ROLLED_BACK_VERSION)
        .remove(KEY_LAST_ROLLBACK_REASON)
        .commit();

    cleanupAllOtaFilesAsync(appContext);
  }

  /**
   * Promotes the pending bundle to active if its folder is still valid. The previous active
   * becomes last stable when it differs and is valid; otherwise nothing is promoted. Example: with
   * active 1.0.0 and pending 1.1.0, active becomes 1.1.0 and last stable 1.0.0, and other folders
   * are removed in the background.
   */
  public static synchronized HotUpdateStatus confirmReady(Context context) {
    // Cancelling first keeps the timeout from rolling back the bundle that is being confirmed.
    cancelWatchdog();
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs = prefs(appContext);
    String pendingVersion = prefs.getString(KEY_PENDING_VERSION, null);
    String previousActiveVersion = prefs.getString(KEY_ACTIVE_VERSION, null);
    if (pendingVersion != null
        && !pendingVersion.isEmpty()
        && isValidBundleDir(appContext, pendingVersion)) {
      SharedPreferences.Editor editor = prefs.edit();
      if (previousActiveVersion != null
          && !previousActiveVersion.isEmpty()
          && !previousActiveVersion.equals(pendingVersion)
          && isValidBundleDir(appContext, previousActiveVersion)) {
        editor.putString(KEY_LAST_STABLE_VERSION, previousActiveVersion);
      }
      editor.putString(KEY_ACTIVE_VERSION, pendingVersion)
          .remove(KEY_PENDING_VERSION)
          .remove(KEY_PENDING_BOOT_ATTEMPTS)
          .commit();
      // Last stable is read back from prefs after the commit, so it is the newly written value
      // when there is one, or the older stored one otherwise.
      cleanupUnusedBundlesAsync(
          appContext, pendingVersion, prefs.getString(KEY_LAST_STABLE_VERSION, null));
    } else {
      // Nulling it means the returned status names a confirmed version only when this call
      // promoted one.
      pendingVersion = null;
    }
    // The status is read after the promotion but before the rollback keys are cleared, so a
    // rollback from an earlier boot is reported exactly once.
    HotUpdateStatus status = getStatus(appContext);
    if (status.lastRolledBackVersion != null && !status.lastRolledBackVersion.isEmpty()) {
      prefs.edit()
          .remove(KEY_LAST_ROLLED_BACK_VERSION)
          .remove(KEY_LAST_ROLLBACK_REASON)
          .commit();
    }
    // Copies the status, adding the confirmed version as the last field.
    return new HotUpdateStatus(
        status.nativeVersionCode,
        status.nativeVersionName,
        status.activeBundleVersion,
        status.pendingBundleVersion,
        status.lastStableVersion,
        status.blockedVersions,
        status.lastRolledBackVersion,
        status.lastRollbackReason,
        pendingVersion);
  }

  /**
   * Builds a snapshot from the installed package info and the stored keys. Its last field is
   * always null here; only confirmReady fills it.
   */
  public static synchronized HotUpdateStatus getStatus(Context context) {
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs = prefs(appContext);
    StoredValue nativeInfo = readNativePackageInfo(appContext);
    return new HotUpdateStatus(
        nativeInfo.timestamp,
        nativeInfo.name,
        prefs.getString(KEY_ACTIVE_VERSION, null),
        prefs.getString(KEY_PENDING_VERSION, null),
        prefs.getString(KEY_LAST_STABLE_VERSION, null),
        getBlockedVersions(prefs),
        prefs.getString(KEY_LAST_ROLLED_BACK_VERSION, null),
        prefs.getString(KEY_LAST_ROLLBACK_REASON, null),
        null);
  }

  /**
   * Returns a copy, so callers can add to it without changing the set that SharedPreferences
   * returned. A missing key yields an empty set.
   */
  public static Set<String> getBlockedVersions(SharedPreferences prefs) {
    Set<String> stored = prefs.getStringSet(KEY_BLOCKED_VERSIONS, Collections.emptySet());
    return stored == null ? new HashSet<>() : new HashSet<>(stored);
  }

  public static boolean isVersionBlocked(Context context, String version) {
    return version != null && getBlockedVersions(prefs(context)).contains(version);
  }

  /**
   * Requires a valid bundle folder that is not blocked, then stores the version as pending with an
   * attempt count of 1. resolveBoot adds one before comparing, so the next cold start computes 2
   * and rolls it back as boot_crash unless confirmReady has cleared the pending key first.
   */
  public static synchronized File markPendingAndGetDir(Context context, String version) {
    Context appContext = context.getApplicationContext();
    if (!isValidBundleDir(appContext, version)) {
      throw new IllegalStateException("Bundle is not prepared: " + version);
    }
    SharedPreferences prefs = prefs(appContext);
    Set<String> blocked = getBlockedVersions(prefs);
    if (blocked.contains(version)) {
      throw new IllegalStateException("Bundle version was previously rolled back: " + version);
    }
    prefs
        .edit()
        .putString(KEY_PENDING_VERSION, version)
        .putInt(KEY_PENDING_BOOT_ATTEMPTS, 1)
        .commit();
    return getBundleDir(appContext, version);
  }

  /**
   * Decides which folder loads at cold start, in this order. First, a native build change wipes
   * everything. Next comes a pending bundle, then the active bundle with last stable as fallback.
   * Last are the built-in assets, returned as a state with a null first argument.
   */
  public static synchronized BootState resolveBoot(Context context) {
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs = prefs(appContext);
    StoredValue nativeInfo = readNativePackageInfo(appContext);
    // A stored -1 differs from any non-negative build number, so a launch with nothing stored
    // takes the reset branch.
    long lastNativeBuild = prefs.getLong(KEY_NATIVE_VERSION_CODE, -1L);
    String lastNativeVersion = prefs.getString(KEY_NATIVE_VERSION_NAME, "");

    // A change in either the build number or the version name triggers the reset.
    if (lastNativeBuild != nativeInfo.timestamp || !nativeInfo.name.equals(lastNativeVersion)) {
      Log.i(TAG, "Detected fresh install or APK upgrade (" + lastNativeBuild + " -> " + nativeInfo.timestamp + "), resetting OTA state.");
      // Unlike resetToBuiltin, this also clears the blocked versions, and it records the new
      // native identity in the same commit.
      prefs.edit()
          .putLong(KEY_NATIVE_VERSION_CODE, nativeInfo.timestamp)
          .putString(KEY_NATIVE_VERSION_NAME, nativeInfo.name)
          .remove(KEY_ACTIVE_VERSION)
          .remove(KEY_LAST_STABLE_VERSION)
          .remove(KEY_PENDING_VERSION)
          .remove(KEY_PENDING_BOOT_ATTEMPTS)
          .remove(KEY_BLOCKED_VERSIONS)
          .remove(KEY_LAST_ROLLED_BACK_VERSION)
          .remove(KEY_LAST_ROLLBACK_REASON)
          .commit();
      cleanupAllOtaFilesAsync(appContext);
      return new BootState(null, false, null);
    }

    String pendingVersion = prefs.getString(KEY_PENDING_VERSION, null);
    if (pendingVersion != null && !pendingVersion.isEmpty()) {
      // Trace: no stored count gives 1, so the bundle loads and 1 is saved. A later cold start
      // without confirmReady gives 2 and rolls back with reason boot_crash. A count of 1 with a
      // missing or broken folder rolls back as missing_bundle.
      int attempts = prefs.getInt(KEY_PENDING_BOOT_ATTEMPTS, 0) + 1;
      if (attempts <= 1 && isValidBundleDir(appContext, pendingVersion)) {
        // Committed before returning so the attempt is counted even if the bundle crashes the app
        // while loading.
        prefs.edit().putInt(KEY_PENDING_BOOT_ATTEMPTS, attempts).commit();
        File dir = getBundleDir(appContext, pendingVersion);
        return new BootState(new t_2(dir.getAbsolutePath()), true, pendingVersion);
      }
      String rollbackTarget =
          rollbackPendingLocked(
              appContext,
              prefs,
              pendingVersion,
              attempts > 1 ? "boot_crash" : "missing_bundle");
      // The returned state has false and null as its last two arguments, even when a rollback
      // target exists.
      return toBootResolution(appContext, rollbackTarget, false, null);
    }

    String activeVersion = prefs.getString(KEY_ACTIVE_VERSION, null);
    if (activeVersion != null && !activeVersion.isEmpty()) {
      if (isValidBundleDir(appContext, activeVersion)) {
        return toBootResolution(appContext, activeVersion, false, null);
      }
      // The active bundle folder is gone. Fall back to last stable when it is a different, valid
      // version, and rewrite the active key to match.
      String fallback = prefs.getString(KEY_LAST_STABLE_VERSION, null);
      if (fallback != null && fallback.equals(activeVersion)) {
        fallback = null;
      }
      if (fallback != null && !isValidBundleDir(appContext, fallback)) {
        fallback = null;
      }
      SharedPreferences.Editor editor = prefs.edit();
      if (fallback != null) {
        editor.putString(KEY_ACTIVE_VERSION, fallback);
      } else {
        editor.remove(KEY_ACTIVE_VERSION);
      }
      editor.commit();
      return toBootResolution(appContext, fallback, false, null);
    }

    return new BootState(null, false, null);
  }

  /**
   * Returns the built-in state when the version is missing or its folder is not valid, so callers
   * can pass a null target.
   */
  private static BootState toBootResolution(
      Context context, String version, boolean usingCustom, String usingVersion) {
    if (version == null || version.isEmpty() || !isValidBundleDir(context, version)) {
      return new BootState(null, false, null);
    }
    File dir = getBundleDir(context, version);
    return new BootState(new t_2(dir.getAbsolutePath()), usingCustom, usingVersion);
  }

  /**
   * Called only from synchronized methods, so it runs under the class monitor. The failed version
   * is added to the blocked set. The new active version is the current active if it differs from
   * the failed one and is valid; failing that, last stable under the same test; failing that,
   * none.
   */
  private static String rollbackPendingLocked(
      Context context,
      SharedPreferences prefs,
      String failedVersion,
      String reason) {
    Set<String> blocked = getBlockedVersions(prefs);
    blocked.add(failedVersion);

    String activeVersion = prefs.getString(KEY_ACTIVE_VERSION, null);
    String stableVersion = prefs.getString(KEY_LAST_STABLE_VERSION, null);
    String rollbackTarget = null;
    if (activeVersion != null
        && !activeVersion.equals(failedVersion)
        && isValidBundleDir(context, activeVersion)) {
      rollbackTarget = activeVersion;
    } else if (stableVersion != null
        && !stableVersion.equals(failedVersion)
        && isValidBundleDir(context, stableVersion)) {
      rollbackTarget = stableVersion;
    }

    SharedPreferences.Editor editor = prefs.edit()
        .remove(KEY_PENDING_VERSION)
        .remove(KEY_PENDING_BOOT_ATTEMPTS)
        .putStringSet(KEY_BLOCKED_VERSIONS, blocked)
        .putString(KEY_LAST_ROLLED_BACK_VERSION, failedVersion)
        .putString(KEY_LAST_ROLLBACK_REASON, reason);

    if (rollbackTarget != null) {
      editor.putString(KEY_ACTIVE_VERSION, rollbackTarget);
    } else {
      editor.remove(KEY_ACTIVE_VERSION);
    }
    // Committed before the background deletion of the failed folder starts, so the stored state
    // already names the rollback target.
    editor.commit();

    deleteQuietlyAsync(getBundleDir(context, failedVersion));
    return rollbackTarget;
  }

  /**
   * Returns false for a bad version, a bad hash, a blank signature, or any error while decoding or
   * verifying. Otherwise it returns the SHA256withECDSA verification result over the UTF-8 bytes
   * of buildSignaturePayload, with the signature decoded from base64 after trimming.
   */
  public static boolean verifyEcdsaSignature(
      String version,
      long buildNumber,
      Long minBuildNumber,
      long sizeBytes,
      String sha256,
      String ecdsaSignatureBase64) {
    if (!isValidSemver(version) || !isValidSha256(sha256)) {
      return false;
    }
    if (ecdsaSignatureBase64 == null || ecdsaSignatureBase64.trim().isEmpty()) {
      return false;
    }
    try {
      byte[] publicKeyBytes = Base64.decode(OTA_PUBLIC_KEY_SPKI_BASE64, Base64.DEFAULT);
      KeyFactory keyFactory = KeyFactory.getInstance("EC");
      PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
      Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(publicKey);
      verifier.update(
          buildSignaturePayload(version, buildNumber, minBuildNumber, sizeBytes, sha256)
              .getBytes(StandardCharsets.UTF_8));
      return verifier.verify(Base64.decode(ecdsaSignatureBase64.trim(), Base64.DEFAULT));
    } catch (Exception e) {
      Log.e(TAG, "ECDSA signature verification error", e);
      return false;
    }
  }

  /**
   * Six newline-separated lines with no trailing newline: a fixed tag, version, build number,
   * minimum build number (an empty line when absent), size in bytes and the lowercased hash. For
   * 1.2.0, build 42, no minimum and size 1000, the lines after the tag are 1.2.0, 42, an empty
   * line, 1000 and the hash. The signer must produce exactly this text.
   */
  public static String buildSignaturePayload(
      String version,
      long buildNumber,
      Long minBuildNumber,
      long sizeBytes,
      String sha256) {
    return "jgb-android-ota-v1\n"
        + version
        + "\n"
        + buildNumber
        + "\n"
        + (minBuildNumber == null ? "" : String.valueOf(minBuildNumber))
        + "\n"
        + sizeBytes
        + "\n"
        + sha256.toLowerCase(Locale.ROOT);
  }

  /**
   * Starts a fresh full-length countdown for targetVersion, replacing any earlier one. A null
   * plugin or empty version does nothing.
   */
  public static void armWatchdog(com.getcapacitor.Bridge plugin, Context context, String targetVersion) {
    if (plugin == null || targetVersion == null || targetVersion.isEmpty()) {
      return;
    }
    Context appContext = context.getApplicationContext();
    synchronized (WATCHDOG_LOCK) {
      cancelWatchdogLocked();
      watchdogTargetVersion = targetVersion;
      watchdogRemainingMs = WATCHDOG_TIMEOUT_MS;
      scheduleWatchdogLocked(plugin, appContext, WATCHDOG_TIMEOUT_MS);
    }
  }

  /**
   * Clears the target too, so a later resumeWatchdog does nothing.
   */
  public static void cancelWatchdog() {
    synchronized (WATCHDOG_LOCK) {
      cancelWatchdogLocked();
      watchdogTargetVersion = null;
      watchdogRemainingMs = 0L;
    }
  }

  /**
   * Removes the posted task and keeps the unused time, never less than 2 seconds. With 15 s
   * scheduled and 10 s elapsed, 5 s remain; with 14 s elapsed, 2 s remain. Calling it while
   * already paused changes nothing.
   */
  public static void pauseWatchdog() {
    synchronized (WATCHDOG_LOCK) {
      if (pendingWatchdogTask == null) {
        return;
      }
      MAIN_HANDLER.removeCallbacks(pendingWatchdogTask);
      pendingWatchdogTask = null;
      long elapsed = Math.max(0L, System.currentTimeMillis() - watchdogScheduledAtMs);
      watchdogRemainingMs = Math.max(2000L, watchdogRemainingMs - elapsed);
    }
  }

  /**
   * Reschedules a paused watchdog with the remaining time, or with the full timeout if none is
   * stored. It does nothing when no version is watched or a task is already posted.
   */
  public static void resumeWatchdog(com.getcapacitor.Bridge plugin, Context context) {
    if (plugin == null) {
      return;
    }
    Context appContext = context.getApplicationContext();
    synchronized (WATCHDOG_LOCK) {
      if (watchdogTargetVersion == null || pendingWatchdogTask != null) {
        return;
      }
      long delay = watchdogRemainingMs > 0 ? watchdogRemainingMs : WATCHDOG_TIMEOUT_MS;
      scheduleWatchdogLocked(plugin, appContext, delay);
    }
  }

  /**
   * The caller must hold WATCHDOG_LOCK. The version is captured into the task, so a task that
   * fires after the watchdog was re-armed for another version is ignored.
   */
  private static void scheduleWatchdogLocked(
      com.getcapacitor.Bridge plugin, Context appContext, long delayMs) {
    final String versionForCallback = watchdogTargetVersion;
    watchdogScheduledAtMs = System.currentTimeMillis();
    pendingWatchdogTask = new HotUpdateTask(versionForCallback, plugin, appContext);
    MAIN_HANDLER.postDelayed(pendingWatchdogTask, delayMs);
  }

  private static void cancelWatchdogLocked() {
    if (pendingWatchdogTask != null) {
      MAIN_HANDLER.removeCallbacks(pendingWatchdogTask);
      pendingWatchdogTask = null;
    }
  }

  /**
   * Deletes on the calling thread and returns when done.
   */
  public static void deleteRecursivelyAsync(File target) {
    runDeleteRecursively(target);
  }

  private static void runDeleteRecursively(File target) {
    deleteRecursively(target);
  }

  /**
   * Entry point for the posted watchdog task, carrying the version captured at scheduling.
   */
  public static void onWatchdogFired(
      String versionAtSchedule, com.getcapacitor.Bridge plugin, Context appContext) {
    runWatchdogFired(versionAtSchedule, plugin, appContext);
  }

  /**
   * Under the lock it drops the task reference and claims the watch only if the version still
   * matches, so a stale or cancelled task stops here.
   */
  private static void runWatchdogFired(
      String targetVersion, com.getcapacitor.Bridge plugin, Context appContext) {
    synchronized (WATCHDOG_LOCK) {
      pendingWatchdogTask = null;
      if (!targetVersion.equals(watchdogTargetVersion)) {
        return;
      }
      watchdogTargetVersion = null;
      watchdogRemainingMs = 0L;
    }
    // Called after leaving WATCHDOG_LOCK because the next method takes the class monitor.
    // confirmReady and resetToBuiltin take the class monitor before WATCHDOG_LOCK, so holding both
    // in the other order here could deadlock.
    triggerTimeoutRollback(plugin, appContext, targetVersion);
  }

  /**
   * Acts only while targetVersion is still the pending version, so a confirmReady or reset that
   * already cleared it makes the timeout a no-op. It rolls back with reason ready_timeout, then
   * branches on whether a valid rollback folder remains.
   */
  private static synchronized void triggerTimeoutRollback(
      com.getcapacitor.Bridge plugin, Context context, String targetVersion) {
    SharedPreferences prefs = prefs(context);
    String pendingVersion = prefs.getString(KEY_PENDING_VERSION, null);
    if (!targetVersion.equals(pendingVersion)) {
      return;
    }

    Log.e(TAG, "Hot update bundle " + targetVersion + " timed out before confirmReady(); rolling back.");
    String rollbackTarget = rollbackPendingLocked(context, prefs, targetVersion, "ready_timeout");
    if (rollbackTarget != null && isValidBundleDir(context, rollbackTarget)) {
      plugin.setServerBasePath(getBundleDir(context, rollbackTarget).getAbsolutePath());
    } else {
      WebViewLocalServer bridge = plugin.localServer;
      bridge.isAsset = true;
      bridge.basePath = "public";
      bridge.createHostingDetails();
      plugin.webView.post(() -> plugin.webView.reload());
    }
  }
}
