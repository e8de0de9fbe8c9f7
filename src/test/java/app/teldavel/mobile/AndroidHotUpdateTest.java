/*
 * Tests the AndroidHotUpdate plugin end to end through Page, posting calls to the page and reading
 * the replies and events sent back. Setup starts an HTTPS MockWebServer whose certificate the
 * default socket factory trusts, and swaps the store's OTA public key for a fresh EC P-256 key, so
 * manifests signed by sign() verify. The helpers build a two-entry zip, describe it in a manifest
 * with its hash, size and URL, sign that manifest and enqueue the zip as the next server response.
 * restart() destroys the activity and builds a new Page, so boot-time checks run against the
 * persisted prefs and bundle files. tearDown cancels the watchdog armed through the static store.
 */
package app.teldavel.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AndroidHotUpdateTest {
    private static final String PLUGIN = "AndroidHotUpdate";
    private final MockWebServer server = new MockWebServer();
    private KeyPair keys;
    private Page page;

    @Before
    public void setUp() throws Exception {
        // The certificate names app-site.example, the host the test manifests point at, and also
        // ota-storage.example, so the handshake succeeds for either name.
        HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("app-site.example").addSubjectAlternativeName("ota-storage.example").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        server.start();
        // HttpsURLConnection downloads made by the plugin now trust the mock server's own
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
            .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        keys = generator.generateKeyPair();
        // The public key goes in as Base64 of its X.509 SubjectPublicKeyInfo encoding, which is
        // what getEncoded returns for EC keys.
        AndroidHotUpdateStore.OTA_PUBLIC_KEY_SPKI_BASE64 = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        page = new Page();
        // Registers 100,000 total, free and available blocks for the files dir, so the storage
        // check passes; the manifest test later shrinks this to force INSUFFICIENT_STORAGE.
        ShadowStatFs.registerStats(page.activity.getFilesDir(), 100_000, 100_000, 100_000);
    }

    @After
    public void tearDown() {
        AndroidHotUpdateStore.cancelWatchdog();
        server.close();
    }

    @Test
    public void getStatusReportsNativeVersionAndOtaState() throws Exception {
        JSONObject status = page.call(PLUGIN, "getStatus", "{}").getJSONObject("data");
        // A fresh install reports native version code 1 and name 1.0.0 from the installed package,
        // and no OTA state.
        assertEquals(1, status.getLong("nativeVersionCode"));
        assertEquals("1.0.0", status.getString("nativeVersionName"));
        assertEquals(0, status.getJSONArray("blockedVersions").length());
        assertTrue(status.isNull("activeBundleVersion"));
        assertTrue(status.isNull("pendingBundleVersion"));
    }

    @Test
    public void downloadAndPrepareInstallsASignedBundle() throws Exception {
        assertTrue(prepare("1.1.0").getJSONObject("data").getBoolean("ready"));
        // Collects the stage of every downloadProgress event. containsAll checks only that each
        // stage appeared, not the order.
        List<String> stages = new ArrayList<>();
        for (JSONObject message : Page.messages()) {
            if ("downloadProgress".equals(message.optString("eventName"))) {
                stages.add(message.getJSONObject("data").getString("stage"));
            }
        }
        assertTrue(stages.toString(), stages.containsAll(List.of("downloading", "verifying", "extracting", "ready")));
        // Extraction puts the zip's root entry index.html directly inside getBundleDir for the
        // version.
        assertTrue(new File(AndroidHotUpdateStore.getBundleDir(page.activity, "1.1.0"), "index.html").isFile());
    }

    @Test
    public void downloadAndPrepareRejectsUnsafeManifests() throws Exception {
        // Each case changes one field of a copy of a valid signed manifest. Only the cases that
        // pass validation reach the server, and those need an enqueued response.
        byte[] zip = bundle("OTA 1.1.0");
        JSONObject valid = manifest("1.1.0", zip);
        assertRejected("INVALID_VERSION", copy(valid).put("version", "1.1"));
        // A host outside the allowed set and plain http on the allowed host both fail as
        // UNTRUSTED_URL.
        assertRejected("UNTRUSTED_URL", copy(valid).put("url", "https://evil.example/updates/1.1.0.zip"));
        assertRejected("UNTRUSTED_URL", copy(valid).put("url", "http://app-site.example/updates/1.1.0.zip"));
        // Zero and the fractional 1.5 are both refused as sizes.
        assertRejected("INVALID_SIZE", copy(valid).put("bytes", 0));
        assertRejected("INVALID_SIZE", copy(valid).put("bytes", 1.5));
        assertRejected("INVALID_SHA256", copy(valid).put("sha256", "abc"));
        // A bound of 0 is an invalid range. A minimum of 2 is well formed but above the installed
        // code 1, so it is incompatible.
        assertRejected("INVALID_NATIVE_RANGE", copy(valid).put("minNativeVersionCode", 0));
        assertRejected("INVALID_NATIVE_RANGE", copy(valid).put("maxNativeVersionCode", 0));
        assertRejected("NATIVE_INCOMPATIBLE", copy(valid).put("minNativeVersionCode", 2));
        // 1.1.1 is a valid version, but the signature covers the version, so the unsigned change
        // fails on the signature.
        assertRejected("INVALID_SIGNATURE", copy(valid).put("version", "1.1.1"));
        // The manifest is re-signed with an all-zero hash, so the signature passes and the
        // downloaded bytes fail the hash comparison.
        assertRejected("HASH_MISMATCH", serve(sign(copy(valid).put("sha256", "0".repeat(64))), zip));
        // The manifest claims one byte more than the server sends, so the download comes up short
        // and preparation fails.
        assertRejected("PREPARE_FAILED", serve(sign(copy(valid).put("bytes", zip.length + 1)), zip));
        // The only queued response is a redirect to an untrusted host. Following it fails the
        // download as PREPARE_FAILED, not UNTRUSTED_URL.
        server.enqueue(new MockResponse.Builder().code(302).addHeader("Location", "https://evil.example/updates/x.zip").build());
        assertRejected("PREPARE_FAILED", valid);
        // commit writes synchronously, so the next call already sees 1.1.0 as blocked.
        AndroidHotUpdateStore.prefs(page.activity).edit().putStringSet("blockedVersions", Set.of("1.1.0")).commit();
        assertRejected("VERSION_BLOCKED", valid);
        // With 100 blocks and only 10 free, a new version (1.2.0, since 1.1.0 is now blocked) is
        // refused for storage.
        ShadowStatFs.registerStats(page.activity.getFilesDir(), 100, 10, 10);
        assertRejected("INSUFFICIENT_STORAGE", manifest("1.2.0", zip));
    }

    @Test
    public void cancelDownloadStopsADownloadInFlight() throws Exception {
        byte[] noise = new byte[256 * 1024];
        // The seeded Random makes the bundle identical on every run.
        new Random(1).nextBytes(noise);
        byte[] zip = bundle(new String(noise, UTF_8));
        // The body is released in 16 KiB chunks every 200 ms, so the download is still running
        // when the cancel arrives.
        server.enqueue(new MockResponse.Builder().body(new okio.Buffer().write(zip))
            .throttleBody(16 * 1024, 200, TimeUnit.MILLISECONDS).build());
        // send returns the call id without waiting, and reply(download) fetches the answer later.
        String download = page.send(PLUGIN, "downloadAndPrepare", manifest("1.1.0", zip).toString());
        // Polls until a progress event reports received bytes. settle lets the messages posted to
        // the page arrive.
        while (!receivedSome()) {
            Thread.sleep(10);
            page.settle();
        }
        assertTrue(page.call(PLUGIN, "cancelDownload", "{}").getBoolean("success"));
        assertFalse(page.reply(download).getBoolean("success"));
        // A cancelled download leaves no bundle directory behind.
        assertFalse(AndroidHotUpdateStore.getBundleDir(page.activity, "1.1.0").exists());
    }

    @Test
    public void applyBundleServesItAndConfirmReadyActivatesIt() throws Exception {
        prepare("1.1.0");
        assertTrue(page.call(PLUGIN, "applyBundle", "{\"version\":\"1.1.0\"}").getJSONObject("data").getBoolean("applied"));
        // After applyBundle, Bridge.APP_URL serves the bundle's index.html, which holds the text
        // "OTA 1.1.0".
        assertEquals("OTA 1.1.0", page.load(Bridge.APP_URL));
        JSONObject status = page.call(PLUGIN, "confirmReady", "{}").getJSONObject("data");
        assertEquals("1.1.0", status.getString("justActivatedVersion"));
        assertEquals("1.1.0", status.getString("activeBundleVersion"));
        assertTrue(status.isNull("pendingBundleVersion"));
        // Time is advanced by the full watchdog timeout. The bundle still being served afterwards
        // shows that confirmReady disarmed the watchdog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AndroidHotUpdateStore.WATCHDOG_TIMEOUT_MS));
        assertEquals("OTA 1.1.0", page.load(Bridge.APP_URL));
    }

    @Test
    public void watchdogRollsBackABundleThatNeverConfirms() throws Exception {
        prepare("1.1.0");
        page.call(PLUGIN, "applyBundle", "{\"version\":\"1.1.0\"}");
        // Without confirmReady, the watchdog expires, serves the built-in assets again, blocks
        // 1.1.0 and records ready_timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AndroidHotUpdateStore.WATCHDOG_TIMEOUT_MS));
        assertTrue(page.load(Bridge.APP_URL).contains("Built-in web assets."));
        JSONObject status = page.call(PLUGIN, "getStatus", "{}").getJSONObject("data");
        assertEquals("ready_timeout", status.getString("lastRollbackReason"));
        assertEquals("1.1.0", status.getJSONArray("blockedVersions").getString(0));
        assertTrue(status.isNull("pendingBundleVersion"));
    }

    @Test
    public void resetToBuiltinClearsStateAndServesBuiltinAssets() throws Exception {
        activate("1.1.0");
        page.call(PLUGIN, "resetToBuiltin", "{}");
        assertTrue(page.load(Bridge.APP_URL).contains("Built-in web assets."));
        assertTrue(page.call(PLUGIN, "getStatus", "{}").getJSONObject("data").isNull("activeBundleVersion"));
        // Reset also deletes the extracted bundle from disk.
        assertFalse(AndroidHotUpdateStore.getBundleDir(page.activity, "1.1.0").exists());
    }

    @Test
    public void bootServesTheActiveBundle() throws Exception {
        activate("1.1.0");
        // The new Page boots from the persisted active version.
        restart();
        assertEquals("OTA 1.1.0", page.load(Bridge.APP_URL));
    }

    @Test
    public void bootRollsBackWhatCannotBeServed() throws Exception {
        // The bundle was applied but never confirmed, so the next boot treats it as a crash and
        // rolls back.
        prepare("1.1.0");
        page.call(PLUGIN, "applyBundle", "{\"version\":\"1.1.0\"}");
        restart();
        assertTrue(page.load(Bridge.APP_URL).contains("Built-in web assets."));
        assertEquals("boot_crash", page.call(PLUGIN, "getStatus", "{}").getJSONObject("data").getString("lastRollbackReason"));

        activate("1.2.0");
        // The active bundle's files are removed, so boot cannot serve it; it falls back to
        // built-in and clears the active version.
        AndroidHotUpdateStore.deleteRecursively(AndroidHotUpdateStore.getBundleDir(page.activity, "1.2.0"));
        restart();
        assertTrue(page.load(Bridge.APP_URL).contains("Built-in web assets."));
        assertTrue(page.call(PLUGIN, "getStatus", "{}").getJSONObject("data").isNull("activeBundleVersion"));
    }

    @Test
    public void nativeVersionChangeWipesOtaState() throws Exception {
        activate("1.1.0");
        // Raises the installed version code in Robolectric's package info. The next boot sees a
        // different native code and wipes all OTA state and bundles.
        shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo(page.activity.getPackageName()).versionCode = 2;
        restart();
        assertTrue(page.load(Bridge.APP_URL).contains("Built-in web assets."));
        JSONObject status = page.call(PLUGIN, "getStatus", "{}").getJSONObject("data");
        assertEquals(2, status.getLong("nativeVersionCode"));
        assertTrue(status.isNull("activeBundleVersion"));
        assertFalse(AndroidHotUpdateStore.getBundleDir(page.activity, "1.1.0").exists());
    }

    /**
     * Runs download, apply and confirm, leaving the version active.
     */
    private void activate(String version) throws Exception {
        prepare(version);
        page.call(PLUGIN, "applyBundle", "{\"version\":\"" + version + "\"}");
        page.call(PLUGIN, "confirmReady", "{}");
    }

    /**
     * Each bundle's index.html holds "OTA <version>", so a page load shows which bundle is served.
     */
    private JSONObject prepare(String version) throws Exception {
        byte[] zip = bundle("OTA " + version);
        JSONObject reply = page.call(PLUGIN, "downloadAndPrepare", serve(manifest(version, zip), zip).toString());
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply;
    }

    private void restart() {
        // The old activity is fully destroyed before the new Page is built.
        page.controller.pause().stop().destroy();
        page = new Page();
    }

    private boolean receivedSome() throws Exception {
        for (JSONObject message : Page.messages()) {
            if ("downloadProgress".equals(message.optString("eventName"))
                && message.getJSONObject("data").getLong("receivedBytes") > 0) {
                return true;
            }
        }
        return false;
    }

    private void assertRejected(String code, JSONObject manifest) throws Exception {
        JSONObject reply = page.call(PLUGIN, "downloadAndPrepare", manifest.toString());
        assertFalse(code, reply.getBoolean("success"));
        // The reply's string form is the failure message, so a mismatch shows the whole reply.
        assertEquals(reply.toString(), code, reply.getJSONObject("error").getString("code"));
    }

    private JSONObject serve(JSONObject manifest, byte[] zip) {
        // Enqueues one response, which only the next download consumes; returns the manifest so
        // the call can be chained.
        server.enqueue(new MockResponse.Builder().body(new okio.Buffer().write(zip)).build());
        return manifest;
    }

    private JSONObject manifest(String version, byte[] zip) throws Exception {
        // BigInteger(1, …) treats the digest as positive, and %064x left-pads with zeros. A digest
        // that starts with a zero byte would print only 62 digits without the padding.
        String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(zip)));
        // The URL carries the mock server's port. Only a minimum native code of 1 is set, with no
        // maximum.
        return sign(new JSONObject().put("version", version).put("bytes", zip.length).put("sha256", sha256)
            .put("url", "https://app-site.example:" + server.getPort() + "/updates/" + version + ".zip")
            .put("minNativeVersionCode", 1));
    }

    private JSONObject sign(JSONObject manifest) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        // The payload comes from the store's own builder. null is passed for the maximum native
        // code because these manifests carry none.
        signer.update(AndroidHotUpdateStore.buildSignaturePayload(manifest.getString("version"),
            manifest.getLong("minNativeVersionCode"), null, manifest.getLong("bytes"), manifest.getString("sha256")).getBytes(UTF_8));
        return manifest.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
    }

    private static JSONObject copy(JSONObject json) throws Exception {
        // Round-trips through a string to get an independent copy, so edits never touch the shared
        // valid manifest.
        return new JSONObject(json.toString());
    }

    /**
     * Builds a zip with index.html holding the given text plus a _next/app.js entry.
     */
    private static byte[] bundle(String index) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(index.getBytes(UTF_8));
            zip.putNextEntry(new ZipEntry("_next/app.js"));
            zip.write("app".getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }
}
