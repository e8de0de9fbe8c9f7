/*
 * Exposes over-the-air web bundle management to JavaScript as a Capacitor plugin: status queries,
 * download and preparation, cancellation, switching to a bundle, confirming it and resetting to
 * the built-in assets. downloadAndPrepare checks every manifest field on the calling thread, then
 * hands the work to a single worker thread running runDownloadAndPrepare. That worker streams the
 * file through downloadAndHash, rechecks size, hash and signature, and extracts through
 * AndroidHotUpdateStore. The flags downloadInProgress and cancelRequested and the field
 * activeConnection are shared between that worker and the cancelDownload and handleOnDestroy
 * callers. Progress reaches JavaScript as "downloadProgress" events with the stages downloading,
 * verifying, extracting and ready.
 */
package app.teldavel.mobile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewLocalServer;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Android 热更新原生插件（OTA WebView Bundle 管理）。
 *
 * <p>下载阶段包含以下保障：
 *
 * <ul>
 *   <li>独立的连接 / 读取超时;
 *   <li>手动跟随 HTTP 重定向并在每跳重新校验白名单;
 *   <li>按实际写入字节数报告进度;
 *   <li>单次下载互斥锁与取消标志;
 *   <li>下载起始前校验可用磁盘空间。
 * </ul>
 */
@CapacitorPlugin(name = "AndroidHotUpdate")
@SuppressWarnings("deprecation")
public class AndroidHotUpdatePlugin extends Plugin {

    private static final String TAG = "AndroidHotUpdatePlugin";

    /** 连接超时。 */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    /** 读取超时。 */
    private static final int READ_TIMEOUT_MS = 30_000;
    /** 允许的最大 HTTP 重定向跳数。 */
    private static final int MAX_REDIRECTS = 3;
    /** 进度回传节流间隔。 */
    private static final long PROGRESS_THROTTLE_MS = 100L;

    /**
     * One worker thread, so queued tasks run one after another; downloadInProgress already rejects
     * a second download before it is queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set true by the compareAndSet in downloadAndPrepare and cleared only in the finally block of
     * runDownloadAndPrepare, so every path out of the worker releases it.
     */
    private final AtomicBoolean downloadInProgress = new AtomicBoolean(false);
    /**
     * Polled by the worker before each request and each read chunk, and after download and
     * extraction; cleared at the start of each new download so an earlier cancel does not affect
     * it.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    /**
     * Volatile so the cancelling thread sees the connection the worker opened; disconnecting it is
     * how a blocked connect or read is interrupted.
     */
    private volatile HttpURLConnection activeConnection;

    @Override
    public void handleOnDestroy() {
        // The flag is set before disconnecting, so the worker observes the cancel when it resumes;
        // shutdownNow then interrupts the worker, whose finally block still runs.
        cancelRequested.set(true);
        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        HotUpdateStatus status = AndroidHotUpdateStore.getStatus(getContext());
        call.resolve(toStatusJSObject(status));
    }

    @PluginMethod
    public void downloadAndPrepare(PluginCall call) {
        // readExactLong yields null for missing or fractional numbers, so a value such as 1.5
        // fails the checks below instead of being truncated.
        String version = call.getString("version", null);
        String url = call.getString("url", null);
        Long bytes = readExactLong(call, "bytes");
        String sha256 = call.getString("sha256", null);
        String signature = call.getString("signature", null);
        Long minNativeVersionCode = readExactLong(call, "minNativeVersionCode");
        Long maxNativeVersionCode = readExactLong(call, "maxNativeVersionCode");

        if (!AndroidHotUpdateStore.isValidSemver(version)) {
            call.reject("更新包版本号无效", "INVALID_VERSION", (Exception) null);
            return;
        }
        // 下载地址必须在受信任域名白名单内。
        if (!AndroidHotUpdateStore.isAllowedDownloadUrl(url)) {
            call.reject("更新包下载地址不在受信任域名白名单内", "UNTRUSTED_URL", (Exception) null);
            return;
        }

        // 大小安全边界
        if (bytes == null || bytes <= 0 || bytes > AndroidHotUpdateStore.MAX_ZIP_BYTES) {
            call.reject("更新包大小超出安全限制", "INVALID_SIZE", (Exception) null);
            return;
        }

        if (!AndroidHotUpdateStore.isValidSha256(sha256)) {
            call.reject("更新包校验哈希格式无效", "INVALID_SHA256", (Exception) null);
            return;
        }
        // 原生版本区间校验。
        if (minNativeVersionCode == null || minNativeVersionCode < 1) {
            call.reject("更新包缺少有效的最低原生版本要求", "INVALID_NATIVE_RANGE", (Exception) null);
            return;
        }
        if (maxNativeVersionCode != null && maxNativeVersionCode < minNativeVersionCode) {
            call.reject("更新包原生版本区间配置无效", "INVALID_NATIVE_RANGE", (Exception) null);
            return;
        }

        Context context = getContext().getApplicationContext();
        StoredValue nativeInfo = AndroidHotUpdateStore.readNativePackageInfo(context);
        // Example: an installed versionCode of 12 with min 10 and max 11 is rejected, and with max
        // null it passes.
        if (nativeInfo.timestamp < minNativeVersionCode
            || (maxNativeVersionCode != null && nativeInfo.timestamp > maxNativeVersionCode)) {
            call.reject(
                "当前客户端壳版本不兼容该热更新包，请下载完整安装包",
                "NATIVE_INCOMPATIBLE",
                (Exception) null
            );
            return;
        }
        // 拒绝下载已被自动拦截的版本
        if (AndroidHotUpdateStore.isVersionBlocked(context, version)) {
            call.reject(
                "该版本此前启动异常已被自动拦截，请下载完整安装包或等待后续版本",
                "VERSION_BLOCKED",
                (Exception) null
            );
            return;
        }

        // Lowercased so it compares equal to the lowercase hex that toHex produces from the
        // downloaded bytes.
        String normalizedSha256 = sha256.toLowerCase(Locale.ROOT);

        // 数字签名校验: 在占用磁盘与下载前拒绝签名无效的更新包。
        if (
            !AndroidHotUpdateStore.verifyEcdsaSignature(
                version,
                minNativeVersionCode,
                maxNativeVersionCode,
                bytes,
                normalizedSha256,
                signature
            )
        ) {
            call.reject("更新包数字签名校验失败，已拒绝下载", "INVALID_SIGNATURE", (Exception) null);
            return;
        }

        // 前置磁盘空间校验。
        if (!AndroidHotUpdateStore.hasEnoughDiskSpace(context, bytes)) {
            call.reject("设备剩余存储空间不足，无法下载更新包", "INSUFFICIENT_STORAGE", (Exception) null);
            return;
        }

        // 单次下载互斥：禁止并发下载。
        if (!downloadInProgress.compareAndSet(false, true)) {
            call.reject("当前已有更新任务正在进行", "DOWNLOAD_IN_PROGRESS", (Exception) null);
            return;
        }
        cancelRequested.set(false);

        // The PluginCall is kept and settled later from the worker thread, once per outcome.
        executor.execute(() ->
            runDownloadAndPrepare(context, version, bytes, url, call, normalizedSha256, minNativeVersionCode, maxNativeVersionCode, signature)
        );
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        // Resolves at once; the pending downloadAndPrepare call is settled separately once the
        // worker notices the flag or its connection fails.
        cancelRequested.set(true);
        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void applyBundle(PluginCall call) {
        String version = call.getString("version", null);

        if (!AndroidHotUpdateStore.isValidSemver(version)) {
            call.reject("无效的目标版本号", "INVALID_VERSION", (Exception) null);
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity 不可用", "ACTIVITY_UNAVAILABLE", (Exception) null);
            return;
        }

        // Marks the bundle pending and arms the watchdog before resolving, then queues the base
        // path switch on the UI thread after the call has been resolved.
        try {
            File targetDir = AndroidHotUpdateStore.markPendingAndGetDir(getContext(), version);
            AndroidHotUpdateStore.armWatchdog(getBridge(), getContext(), version);
            JSObject result = new JSObject();
            result.put("applied", true);
            result.put("version", version);
            call.resolve(result);
            activity.runOnUiThread(() -> loadBundleFile(targetDir));
        } catch (Exception error) {
            Log.e(TAG, "Failed to apply OTA bundle " + version, error);
            call.reject(error.getMessage() != null ? error.getMessage() : "切换热更新版本失败", "APPLY_FAILED", error);
        }
    }

    @PluginMethod
    public void confirmReady(PluginCall call) {
        // The store decides what confirming means; the returned status is sent back in the same
        // shape as getStatus.
        HotUpdateStatus status = AndroidHotUpdateStore.confirmReady(getContext());
        call.resolve(toStatusJSObject(status));
    }

    @PluginMethod
    public void resetToBuiltin(PluginCall call) {
        // Persisted state is reset first, then the bridge is pointed back at the built-in assets
        // on the UI thread, only if an Activity exists.
        AndroidHotUpdateStore.resetToBuiltin(getContext());
        call.resolve();

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> resetBridgeToBuiltin());
        }
    }

    /**
     * 后台下载、校验并解压更新包，结束后清理临时文件并释放下载互斥。
     */
    private void runDownloadAndPrepare(
        Context context,
        String version,
        Long bytes,
        String url,
        PluginCall call,
        String sha256,
        Long minNativeVersionCode,
        Long maxNativeVersionCode,
        String signature
    ) {
        // Stays null until the temporary path is built, which lets the finally block skip deletion
        // when directory creation failed.
        File zipFile = null;

        try {
            File downloads = AndroidHotUpdateStore.getDownloadsRoot(context);
            if (!downloads.exists() && !downloads.mkdirs()) {
                throw new IOException("无法创建更新下载缓存目录");
            }
            // Version plus current milliseconds keeps names distinct, for example
            // "1.2.3-<millis>.zip.part".
            zipFile = new File(downloads, version + "-" + System.currentTimeMillis() + ".zip.part");

            // 下载阶段 0%
            emitProgress("downloading", version, 0, bytes, 0);

            String actualSha256 = downloadAndHash(url, zipFile, version, bytes);

            // Catches a cancel that arrives after the last chunk was read, which the read loop
            // itself cannot see.
            if (cancelRequested.get()) {
                call.reject("已取消下载", "CANCELLED", (Exception) null);
                return;
            }

            // downloadAndHash only rejects overshoot; a short body is caught here, for example 900
            // bytes received against 1000 declared gives SIZE_MISMATCH.
            if (zipFile.length() != bytes) {
                call.reject("更新包文件大小与清单不一致", "SIZE_MISMATCH", (Exception) null);
                return;
            }
            if (!sha256.equals(actualSha256)) {
                call.reject("更新包 SHA-256 校验不一致，文件可能已损坏", "HASH_MISMATCH", (Exception) null);
                return;
            }

            // 校验阶段 100%
            emitProgress("verifying", version, bytes, bytes, 100);

            // 解压前以实际文件大小与实际哈希再次校验签名。
            if (!AndroidHotUpdateStore.verifyEcdsaSignature(
                    version, minNativeVersionCode, maxNativeVersionCode, zipFile.length(), actualSha256, signature)) {
                call.reject("更新包签名二次复验失败", "INVALID_SIGNATURE", (Exception) null);
                return;
            }

            // 开始解压
            emitProgress("extracting", version, bytes, bytes, 100);

            AndroidHotUpdateStore.extractAndPromoteZip(context, zipFile, version);

            // A cancel that arrived during extraction discards the bundle directory that was just
            // produced.
            if (cancelRequested.get()) {
                // 解压完成但用户已取消：清理刚生成的目标目录，避免残留
                AndroidHotUpdateStore.deleteRecursively(AndroidHotUpdateStore.getBundleDir(context, version));
                call.reject("已取消更新", "CANCELLED", (Exception) null);
                return;
            }

            // 准备就绪
            emitProgress("ready", version, bytes, bytes, 100);

            JSObject result = new JSObject();
            result.put("ready", true);
            result.put("version", version);
            result.put("bytes", bytes);
            call.resolve(result);
        } catch (HotUpdateException e) {
            // 下载被取消
            call.reject("已取消下载", "CANCELLED", (Exception) null);
        } catch (Exception error) {
            // A cancel disconnects the request, so a blocked connect or read fails with an I/O error.
            if (cancelRequested.get()) {
                call.reject("已取消下载", "CANCELLED", (Exception) null);
                return;
            }
            Log.e(TAG, "OTA downloadAndPrepare failed", error);
            String message = error.getMessage();
            call.reject(message != null && !message.isEmpty() ? message : "下载或解压更新包失败", "PREPARE_FAILED", error);
        } finally {
            // Runs on every exit, including rejections and exceptions: clears the connection,
            // removes the partial file and releases the mutex last.
            activeConnection = null;
            if (zipFile != null && zipFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                zipFile.delete();
            }
            downloadInProgress.set(false);
        }
    }

    /**
     * 边下载边计算 SHA-256，并强制校验实际写入字节数不超过清单声明大小。
     *
     * <p>重定向每跳都会重新做白名单校验。
     */
    private String downloadAndHash(String initialUrl, File dest, String version, long totalBytes)
        throws HotUpdateException, IOException, NoSuchAlgorithmException {
        String currentUrl = initialUrl;
        HttpURLConnection connection = null;
        int redirectCount = 0;
        try {
            // redirectCount runs from 0 to MAX_REDIRECTS, allowing the first request plus 3
            // redirects; a fourth redirect leaves the loop and fails as too many redirects.
            while (redirectCount <= MAX_REDIRECTS) {
                if (cancelRequested.get()) {
                    throw new HotUpdateException();
                }
                // The allow list is checked for every hop, including the first, because redirects
                // are followed manually.
                if (!AndroidHotUpdateStore.isAllowedDownloadUrl(currentUrl)) {
                    throw new IOException("下载跳转目标不在受信任域名白名单内");
                }
                connection = (HttpURLConnection) new URL(currentUrl).openConnection();
                // Published so cancelDownload and handleOnDestroy can disconnect the request in
                // flight.
                activeConnection = connection;
                // 手动管理重定向，确保每跳都经过白名单校验。
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/zip, application/octet-stream");
                connection.setRequestProperty("Cache-Control", "no-cache");

                int statusCode = connection.getResponseCode();
                if (
                    statusCode == HttpURLConnection.HTTP_MOVED_PERM
                        || statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || statusCode == HttpURLConnection.HTTP_SEE_OTHER
                        || statusCode == 307
                        || statusCode == 308
                ) {
                    // Location is read before disconnecting because the headers belong to this
                    // response.
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location == null || location.trim().isEmpty()) {
                        throw new IOException("下载重定向缺少 Location 头");
                    }
                    currentUrl = new URL(new URL(currentUrl), location.trim()).toString();
                    redirectCount++;
                    continue;
                }

                if (statusCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("下载更新包失败（HTTP " + statusCode + "）");
                }

                // getContentLengthLong returns -1 when the length is unknown, which skips this
                // check and leaves enforcement to the read loop.
                long contentLength = connection.getContentLengthLong();
                if (contentLength > 0 && contentLength != totalBytes) {
                    throw new IOException("服务端返回文件大小与清单不符");
                }

                // Hashing happens in the same pass as writing, so the file is read from the
                // network only once.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[16 * 1024];
                long downloaded = 0;
                long lastProgressAt = 0;
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(dest)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (cancelRequested.get()) {
                            throw new HotUpdateException();
                        }
                        downloaded += read;
                        // Checked before writing, so no byte beyond the declared size ever reaches
                        // the file.
                        if (downloaded > totalBytes) {
                            throw new IOException("下载字节数超出清单声明大小");
                        }
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        long now = System.currentTimeMillis();
                        // Events are sent at most every 100 ms, but the final chunk is always
                        // reported, so the last event shows the full count.
                        if (now - lastProgressAt >= PROGRESS_THROTTLE_MS || downloaded == totalBytes) {
                            // Example: 524,288 of 2,097,152 bytes gives 25; the min keeps the
                            // value at or below 100.
                            int percent = totalBytes > 0 ? (int) Math.min(100, downloaded * 100 / totalBytes) : 0;
                            emitProgress("downloading", version, downloaded, totalBytes, percent);
                            lastProgressAt = now;
                        }
                    }
                    output.flush();
                }

                // Only a 200 response reaches this return, so the digest always describes that
                // response's body.
                return toHex(digest.digest());
            }
            throw new IOException("下载重定向次数过多");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            activeConnection = null;
        }
    }

    /** 读取整数字段；缺失、为 null 或不是整数时返回 null。 */
    private static Long readExactLong(PluginCall call, String key) {
        // Integers and longs pass through unchanged; other numbers must be finite and whole, so
        // 3.0 becomes 3 while 3.5, NaN and strings yield null.
        if (call.data == null || !call.data.has(key)) return null;
        Object raw = call.data.opt(key);
        if (raw == null || raw == JSONObject.NULL) return null;
        if (raw instanceof Integer) return ((Integer) raw).longValue();
        if (raw instanceof Long) return (Long) raw;
        if (raw instanceof Number) {
            double value = ((Number) raw).doubleValue();
            if (Double.isFinite(value) && Math.floor(value) == value) return (long) value;
        }
        return null;
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking with 0xff stops sign extension, so byte -1 prints as "ff"; a 32-byte SHA-256
            // digest becomes 64 lowercase characters.
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    private void emitProgress(String stage, String version, long receivedBytes, long totalBytes, int percent) {
        JSObject progress = new JSObject();
        progress.put("stage", stage);
        progress.put("version", version);
        progress.put("receivedBytes", receivedBytes);
        progress.put("totalBytes", totalBytes);
        progress.put("percent", percent);
        // Every stage goes out through this one event name, so listeners tell stages apart by the
        // "stage" field.
        notifyListeners("downloadProgress", progress);
    }

    private void loadBundleFile(File targetDir) {
        // Called only from runOnUiThread in applyBundle; the bridge then serves files from the
        // extracted directory instead of the APK assets.
        getBridge().setServerBasePath(targetDir.getAbsolutePath());
    }

    /** 切回 APK 内置的 public 资源目录并重新加载 WebView。 */
    void resetBridgeToBuiltin() {
        Bridge bridge = getBridge();
        WebViewLocalServer localServer = bridge.localServer;
        // Switches the local server back to asset mode rooted at "public", then rebuilds its
        // hosting details before the reload is posted to the WebView.
        localServer.isAsset = true;
        localServer.basePath = "public";
        localServer.createHostingDetails();
        bridge.webView.post(() -> bridge.webView.reload());
    }

    private static JSObject toStatusJSObject(HotUpdateStatus status) {
        JSObject result = new JSObject();
        result.put("nativeVersionCode", status.nativeVersionCode);
        result.put("nativeVersionName", status.nativeVersionName);
        result.put("activeBundleVersion", status.activeBundleVersion);
        result.put("pendingBundleVersion", status.pendingBundleVersion);
        result.put("lastStableVersion", status.lastStableVersion);
        // Blocked versions are copied into a JSArray in the order the status lists them.
        JSArray blocked = new JSArray();
        for (String version : status.blockedVersions) {
            blocked.put(version);
        }
        result.put("blockedVersions", blocked);
        result.put("lastRolledBackVersion", status.lastRolledBackVersion);
        result.put("lastRollbackReason", status.lastRollbackReason);
        result.put("justActivatedVersion", status.justActivatedVersion);
        return result;
    }
}
