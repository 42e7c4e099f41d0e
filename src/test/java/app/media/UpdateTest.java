/*
 * Robolectric tests for UpdateManager: the version check and its throttle, capped APK downloads
 * and their redirect rules, and the install flow through a PackageInstaller session and its status
 * intents. A local server serves a 70,000-byte app.apk and a version.json that each test writes
 * with version(code). setUp resets the static latestVersion and installPending and points both
 * static version URLs at the local server, the second at a missing file. tearDown copies the saved
 * URLs back, because the array is static and shared by all tests.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.norvovia.app.MainActivity;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import stubs.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    LocalServer server;
    MainActivity activity;
    UpdateManager manager;
    /**
     * JUnit builds a new instance for each test, so this copy is taken before setUp changes the
     * static array.
     */
    String[] saved = UpdateManager.VERSION_URLS.clone();

    @Before
    public void setUp() throws Exception {
        Files.write(new File(tmp.getRoot(), "app.apk").toPath(), new byte[70_000]);
        server = new LocalServer(tmp.getRoot());
        UpdateManager.latestVersion = null;
        UpdateManager.installPending = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = new UpdateManager(activity);
        // the maker's version hosts are never called: the first URL points at the local server
        UpdateManager.VERSION_URLS[0] = server.url("/version.json");
        UpdateManager.VERSION_URLS[1] = server.url("/missing.json");
    }

    @After
    public void tearDown() {
        System.arraycopy(saved, 0, UpdateManager.VERSION_URLS, 0, saved.length);
        server.close();
    }

    /**
     * The cfg object carries the start URL and the orientation that a successful check is expected
     * to store.
     */
    void version(int code) throws Exception {
        Files.write(new File(tmp.getRoot(), "version.json").toPath(), new JSONObject().put("code", code)
                .put("name", "2.0").put("apk", server.url("/app.apk"))
                .put("cfg", new JSONObject().put("start", server.url("/")).put("orient", "any")).toString().getBytes());
    }

    @Test
    public void newerVersionIsOfferedAndConfigStored() throws Exception {
        version(5);
        // The check runs on the test thread. The app's own version code in this environment is 1,
        // so code 5 counts as newer.
        new UpdateRunnable(1, manager, true).run();
        assertEquals(5, UpdateManager.latestVersion.getInt("code"));
        assertEquals(1, UpdateManager.latestVersion.getInt("my"));
        assertEquals(server.url("/"), activity.getStartUrl());
        assertEquals("any", UpdateManager.prefs(activity).getString("orient", ""));
    }

    @Test
    public void manualCheckToastsLatestOrFailure() throws Exception {
        version(1);
        new UpdateRunnable(1, manager, true).run();
        // Toasts are posted to the main looper, which must be idled before they can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You have the latest version (1.0)", ShadowToast.getTextOfLatestToast());
        // With version.json gone, both version URLs answer 404 and the manual check reports a
        // failure.
        new File(tmp.getRoot(), "version.json").delete();
        new UpdateRunnable(1, manager, true).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not check for updates"));
    }

    @Test
    public void checkIsThrottledUnlessForced() {
        manager.checkForUpdate(false, false);
        // An unforced check stores the time it ran in "checked".
        long first = UpdateManager.prefs(activity).getLong("checked", 0);
        assertTrue(first > 0);
        // A time of 1 is far in the past, so the next unforced check runs and writes a new time.
        UpdateManager.prefs(activity).edit().putLong("checked", 1).apply();
        manager.checkForUpdate(false, false);
        assertTrue(UpdateManager.prefs(activity).getLong("checked", 0) > 1);
        // With "checked" set to the current time, the next unforced check is skipped and the
        // stored value stays the same.
        UpdateManager.prefs(activity).edit().putLong("checked", System.currentTimeMillis()).apply();
        long now = UpdateManager.prefs(activity).getLong("checked", 0);
        manager.checkForUpdate(false, false);
        assertEquals(now, UpdateManager.prefs(activity).getLong("checked", 0));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void downloadFollowsRedirectsAndCapsTheSize() throws Exception {
        // The redirect is followed and 70,000 bytes fit under the 100,000 cap; the same file with
        // a cap of 1000 must fail with "too big".
        assertEquals(70_000, UpdateManager.downloadBytes(100_000, server.url("/redirect?to=/app.apk")).length);
        try {
            UpdateManager.downloadBytes(1000, server.url("/app.apk"));
            throw new AssertionError();
        } catch (Exception e) {
            assertEquals("too big", e.getMessage());
        }
        try {
            UpdateManager.downloadBytes(1000, server.url("/nothing"));
            throw new AssertionError();
        } catch (Exception e) {
            assertEquals("HTTP 404", e.getMessage());
        }
        // An HTTPS URL that redirects to plain HTTP must be refused even though the file behind it
        // exists.
        HttpsServer secure = httpsRedirectTo(server.url("/app.apk"));
        try {
            UpdateManager.downloadBytes(100_000, "https://127.0.0.1:" + secure.getAddress().getPort() + "/app.apk");
            throw new AssertionError();
        } catch (Exception e) {
            assertEquals("insecure redirect", e.getMessage());
        } finally {
            secure.stop(0);
            // The default SSL socket factory is process-wide, so it is reset for later tests.
            HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        }
    }

    /** An HTTPS server on loopback whose own certificate the connections trust; it answers with a redirect. */
    HttpsServer httpsRedirectTo(String location) throws Exception {
        File keys = new File(tmp.newFolder("tls"), "keys.p12");
        char[] pass = "secret".toCharArray();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2").inheritIO().start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(keys)) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        // The same keystore serves as key store and trust store, so clients trust exactly the
        // server's own certificate.
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Default HTTPS connections now use this context, which is how the code under test trusts
        // the server.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 takes any free port, which the caller reads back through getAddress.
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path answers 302 with the given Location and no body, as the length -1 requests.
        s.createContext("/", ex -> {
            ex.getResponseHeaders().add("Location", location);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        s.start();
        return s;
    }

    @Test
    public void updateWithoutPermissionWaitsThenInstallsIntoASession() throws Exception {
        JSONObject update = new JSONObject().put("code", 5).put("apk", server.url("/app.apk"));
        // Without install permission, startUpdate only keeps the update as pendingUpdate and does
        // not start downloading.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        manager.startUpdate(update);
        assertEquals(update, manager.pendingUpdate);
        assertFalse(manager.updating);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        ProgressDialog pd = new ProgressDialog(activity);
        BackgroundTask task = new BackgroundTask(manager, update, pd, 4);
        // The task is run directly here, so updating is set by hand; the task is expected to clear
        // it again.
        manager.updating = true;
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.updating);
        assertTrue(UpdateManager.installPending);
        // The dialog reaching 100 shows the whole APK was read, and installPending shows a session
        // was committed.
        assertEquals(100, pd.getProgress());
        PackageInstaller pi = activity.getPackageManager().getPackageInstaller();
        assertNotNull(pi.getAllSessions());
    }

    @Test
    public void failedDownloadToastsTheReason() throws Exception {
        // A missing APK ends in the finish path, which clears updating and shows the 404 reason in
        // a toast.
        JSONObject update = new JSONObject().put("apk", server.url("/nothing.apk"));
        BackgroundTask task = new BackgroundTask(manager, update, new ProgressDialog(activity), 4);
        manager.updating = true;
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.updating);
        assertEquals("Update failed: HTTP 404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installStatusIsIgnoredUntilCommittedAndFailuresToast() {
        Intent fail = new Intent().putExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE)
                .putExtra("android.content.pm.extra.STATUS_MESSAGE", "bad apk");
        // While installPending is false, status intents are ignored, so this failure shows no
        // toast.
        manager.handleInstallStatus(fail);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        UpdateManager.installPending = true;
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action starts the confirmation intent carried in the status extras.
        manager.handleInstallStatus(new Intent().putExtra("android.content.pm.extra.STATUS",
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra("android.intent.extra.INTENT", confirm));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(activity).getNextStartedActivity().getAction());
        // Once pending, a failure shows its message in a toast and clears installPending.
        manager.handleInstallStatus(fail);
        assertEquals("Update failed: bad apk", ShadowToast.getTextOfLatestToast());
        assertFalse(UpdateManager.installPending);
    }
}
