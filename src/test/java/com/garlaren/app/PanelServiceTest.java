/*
 * Tests PanelService, ServiceWorker and PanelActivity under Robolectric, using real child
 * processes for node, the database and cloudflared, found through a native library directory set
 * to stubs.dir/lib. PanelService keeps status, panelEnv, panelStarted and restartRequested in
 * static fields that outlive a test, so setUp resets them and builds a fresh service. tearDown
 * then destroys that service, joins the boot thread and waits for each child process, so one
 * test's processes do not collide with the next one's. Boots run a mode 0 ServiceWorker on their
 * own thread. await polls a condition while draining the main looper, so results posted with
 * runOnUiThread reach the screen.
 */
package com.garlaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.runtime.ServiceWorker;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PanelServiceTest {

    private ServiceController<PanelService> controller;
    private PanelService service;
    private Thread bootThread;

    @Before
    public void setUp() {
        // The package installer's part: node and cloudflared as native libraries
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("stubs.dir") + "/lib";
        // Without these resets, a panelStarted left true by an earlier test would make boot's
        // await return before this test's panel is up.
        PanelService.status = "Not started";
        PanelService.panelEnv = null;
        PanelService.panelStarted = false;
        PanelService.restartRequested = false;
        // Only create() is called and startCommand is not, so nothing boots unless a test starts a
        // worker itself.
        controller = Robolectric.buildService(PanelService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed only while its running flag is still set, since several tests
        // destroy it themselves.
        if (service.running) controller.destroy();
        if (bootThread != null) bootThread.join(30000);
        for (Process process : new Process[]{service.panelProcess, service.databaseProcess, service.tunnelProcess}) {
            // A process slot is null when the test never started that process; waitFor is bounded,
            // so a hung child cannot stall the test run indefinitely.
            if (process != null) process.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    public void launchShowsStatusAndStartsService() {
        PanelActivity activity = Robolectric.buildActivity(PanelActivity.class).setup().get();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PanelService.class.getName(), intent.getComponent().getClassName());
        assertEquals("Not started", text(activity, R.id.status));
    }

    @Test
    public void creationPostsOngoingStatusNotification() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Checks that the foreground notification cannot be swiped away while the service runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Starting", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(new File(service.getFilesDir(), "logs").isDirectory());
        service.updateStatus("Running migrations");
        // updateStatus must replace the text of the posted notification as well as the static
        // status.
        assertEquals("Running migrations", shadowOf(service.getSystemService(android.app.NotificationManager.class))
            .getNotification(2).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void startCommandRefusesUnofficialBuild() {
        // A null intent is passed straight to onStartCommand; this test expects the test build to
        // be refused, the service to stop itself and no boot to begin.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(PanelService.status.startsWith("This copy of AI Hosting Panel is not an official build."));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.bootStarted);
    }

    @Test
    public void bootStartsDatabaseMigrationsAndPanel() throws Exception {
        boot();
        assertEquals("Panel running on http://127.0.0.1:8188", PanelService.status);
        assertTrue(PanelService.isPanelHealthy());
        // connect throws if nothing accepts on that port within 2 s, which fails the test.
        try (Socket socket = new Socket()) { socket.connect(new InetSocketAddress("127.0.0.1", 5599), 2000); }
        assertTrue(PanelService.readFile(new File(service.logDir, "migrate.log")).contains("applied 001_users.sql"));
        assertEquals("18", PanelService.readFile(new File(service.installDir, ".version")));
        assertTrue(new File(service.installDir, "api/cli.mjs").isFile());
        // The signing key is expected to be 64 characters long and to match the copy stored in
        // config/signing.key.
        assertEquals(64, service.signingKey.length());
        assertEquals(service.signingKey, PanelService.readFile(new File(service.filesDir, "config/signing.key")));
    }

    @Test
    public void ownerAccountFromScreen() throws Exception {
        PanelActivity activity = Robolectric.buildActivity(PanelActivity.class).setup().get();
        // Before any boot the CLI call is refused with a still-starting message rather than an
        // exception.
        assertEquals("the panel is still starting, try again in a moment", createOwner(activity, "owner", "owner@example.com", "secret"));
        boot();
        assertEquals("Owner account owner created.", createOwner(activity, "owner", "owner@example.com", "secret"));
        assertEquals("Owner account second created.", createOwner(activity, "second", "second@example.com", "secret"));
        // Reusing the username owner with a new email is rejected, and an empty password fails the
        // required-field check.
        assertEquals("the username owner is already taken", createOwner(activity, "owner", "other@example.com", "secret"));
        assertEquals("username, email and password are all required", createOwner(activity, "third", "third@example.com", ""));
    }

    @Test
    public void panelRestartsOnRequestAndWhenUnhealthy() throws Exception {
        PanelActivity activity = Robolectric.buildActivity(PanelActivity.class).setup().get();
        boot();
        Process first = service.panelProcess;
        // The click only sets restartRequested; supervision must then replace the process.
        activity.findViewById(R.id.restart).performClick();
        awaitNewPanel(first);
        assertFalse(first.isAlive());
        // A panel that stops answering health
        Process second = service.panelProcess;
        // A killed panel stops answering health checks, so supervision has to start another one.
        second.destroy();
        awaitNewPanel(second);
        // One that answers 503 and holds the port for 2 s after it is told to stop
        Process third = service.panelProcess;
        third.destroy();
        third.waitFor();
        // This node server answers every request with 503 and waits 2 s before exiting on SIGTERM,
        // so the restart must cope with a port that stays taken after the stop.
        Process slow = service.panelProcess = new ProcessBuilder("node", "-e",
                "require('http').createServer((q, r) => r.writeHead(503).end()).listen(8188, '127.0.0.1', () => console.log('up'));"
                + " process.on('SIGTERM', () => setTimeout(() => process.exit(0), 2000));").start();
        // Blocks until the server prints up, so it is listening before supervision probes it.
        new java.io.BufferedReader(new java.io.InputStreamReader(slow.getInputStream())).readLine();
        awaitNewPanel(slow);
    }

    @Test
    public void stopEndsProcessesAndSupervision() throws Exception {
        boot();
        controller.destroy();
        // Destroying the service must end both child processes within 30 s, and the boot thread's
        // supervision loop must then return.
        assertTrue(service.databaseProcess.waitFor(30, TimeUnit.SECONDS));
        assertTrue(service.panelProcess.waitFor(30, TimeUnit.SECONDS));
        bootThread.join(5000);
        assertFalse(bootThread.isAlive());
    }

    @Test
    public void extractionRedoneUnlessMarkerIs18() throws Exception {
        service.installDir = new File(service.filesDir, "panel");
        File marker = new File(service.installDir, ".version");
        File stray = new File(service.installDir, "stray.txt");
        // A missing marker (null) and the older marker 17 must both wipe the install directory and
        // unpack it again, as the stray file shows.
        for (String version : new String[]{null, "17"}) {
            service.installDir.mkdirs();
            PanelService.writeFile(stray, "old");
            if (version != null) PanelService.writeFile(marker, version);
            service.extractPanel();
            assertFalse(stray.exists());
            assertTrue(new File(service.installDir, "db/migrations/001_users.sql").isFile());
            assertEquals("18", PanelService.readFile(marker));
            marker.delete();
        }
    }

    @Test
    public void failedMigrationEndsBootWithError() throws Exception {
        // A bundle already extracted under marker 18 is kept as it is, with its broken migration
        service.installDir = new File(service.filesDir, "panel");
        service.extractPanel();
        // Invalid SQL added after extraction; because the marker already says 18 the boot keeps
        // this file, so the migration step fails.
        PanelService.writeFile(new File(service.installDir, "db/migrations/002_broken.sql"), "CREATE TABLE;");
        File key = new File(service.filesDir, "config/signing.key");
        key.getParentFile().mkdirs();
        // A key already on disk must be loaded as it is, not replaced, as the assertion on
        // signingKey checks.
        PanelService.writeFile(key, "kept-key");
        bootThread = new Thread(new ServiceWorker(service, 0));
        bootThread.start();
        // The worker's catch ends boot() on the failure, so the thread finishes and no await on
        // panelStarted is needed.
        bootThread.join(120000);
        assertEquals("Failed: migrations failed (see logs)", PanelService.status);
        assertEquals("kept-key", service.signingKey);
        assertFalse(PanelService.panelStarted);
    }

    @Test
    public void savedTunnelRunsCloudflared() throws Exception {
        PanelActivity activity = Robolectric.buildActivity(PanelActivity.class).setup().get();
        File log = new File(service.logDir, "tunnel.log");
        assertEquals("Tunnel settings saved.", saveTunnel(activity, "tunnel-1", "one.example.com"));
        // The stub cloudflared writes to tunnel.log; polling waits for the tunnel worker's
        // once-a-second check.
        await(() -> log.exists() && PanelService.readFile(log).contains("serving https://one.example.com from http://127.0.0.1:8188"), 30);
        Process first = service.tunnelProcess;
        saveTunnel(activity, "tunnel-2", "two.example.com");
        await(() -> PanelService.readFile(log).contains("serving https://two.example.com"), 30);
        // Saving again must start a new process and destroy the previous one.
        assertNotEquals(first, service.tunnelProcess);
        assertFalse(first.isAlive());
        // No boot ran in this test, so the fields boot would have set are filled in by hand before
        // nodeCommand is used.
        service.installDir = new File(service.filesDir, "panel");
        service.dataDir = new File(service.filesDir, "data");
        service.signingKey = service.loadOrCreateSigningKey();
        // The token saved with tunnel-2 must now be in the panel's environment.
        assertEquals("token-tunnel-2", service.nodeCommand("api/main.mjs").environment().get("GARLAREN_CLOUDFLARE_TOKEN"));
        controller.destroy();
        // Once running is cleared, the tunnel loop exits and its finally destroys cloudflared.
        assertTrue(service.tunnelProcess.waitFor(10, TimeUnit.SECONDS));
    }

    private void boot() throws Exception {
        bootThread = new Thread(new ServiceWorker(service, 0), "garlaren-boot");
        bootThread.start();
        // 120 s covers unpacking, database start and migrations.
        await(() -> PanelService.panelStarted, 120);
    }

    private void awaitNewPanel(Process old) throws Exception {
        // The new process must both differ from the old one and pass the health check.
        await(() -> service.panelProcess != old && PanelService.isPanelHealthy(), 60);
        // startPanel's next probe, 1 s later, sees it too and returns to the supervision
        Thread.sleep(1500);
    }

    private String createOwner(PanelActivity activity, String username, String email, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((TextView) activity.findViewById(R.id.message)).setText("");
        // The message view was cleared just above, so await ends only when this click's result
        // arrives.
        activity.findViewById(R.id.create_owner).performClick();
        await(() -> !text(activity, R.id.message).isEmpty(), 30);
        return text(activity, R.id.message);
    }

    private String saveTunnel(PanelActivity activity, String tunnelId, String hostname) {
        ((EditText) activity.findViewById(R.id.account_id)).setText("account-1");
        ((EditText) activity.findViewById(R.id.tunnel_id)).setText(tunnelId);
        ((EditText) activity.findViewById(R.id.tunnel_secret)).setText("c2VjcmV0");
        ((EditText) activity.findViewById(R.id.hostname)).setText(hostname);
        ((EditText) activity.findViewById(R.id.cf_token)).setText("token-" + tunnelId);
        // Saving runs synchronously inside the click, so the message can be read straight away
        // without await.
        activity.findViewById(R.id.save_tunnel).performClick();
        return text(activity, R.id.message);
    }

    private static String text(PanelActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Runs the screen's pending work until the condition holds, failing after the given seconds
    private static void await(Callable<Boolean> condition, int seconds) throws Exception {
        // For example, seconds 30 sets the deadline 30000 ms from now; the long multiplication
        // keeps large values from overflowing.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            // The deadline is checked only after a failed check, so a condition that is already
            // true passes even past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs posted main-thread work, such as the runOnUiThread call that shows the owner
            // result; without it that message would never appear.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
    }
}
