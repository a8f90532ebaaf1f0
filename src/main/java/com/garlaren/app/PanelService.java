/*
 * Runs the hosting panel as an Android foreground service: it unpacks the bundled panel assets,
 * launches a node-based database helper and the panel API as child processes, and keeps the panel
 * alive. onStartCommand accepts only a non-debuggable build whose signing certificate digest
 * matches a fixed value, then starts one boot worker thread. onCreate posts the notification,
 * kills leftover processes and starts a second worker. Each launch goes through nodeCommand, which
 * reads installDir, dataDir and signingKey, so those must be set first. Static volatile fields
 * share status, the panel environment and restart requests with other classes, and failures
 * surface through sneakyThrow as unchecked throws.
 */
package com.garlaren.app;

import app.runtime.CloudflareApi;
import app.runtime.ServiceWorker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class PanelService extends Service {

    /**
     * User-facing status text, written by updateStatus and by the rejected-build path in
     * onStartCommand.
     */
    public static volatile String status = "Not started";
    public static volatile boolean panelStarted = false;
    /**
     * Polled once per second by superviseProcesses, which clears it before restarting the panel.
     */
    public static volatile boolean restartRequested = false;

    /**
     * Copy of the panel's launch environment, set by startPanel. While it is null,
     * createAdminAccount refuses to run.
     */
    public static volatile HashMap<String, String> panelEnv = null;
    public static volatile String nodeBinary = null;
    public static volatile File panelWorkDir = null;

    /**
     * Used as GARLAREN_PORT, in the health-check URL and as the target of the tunnel ingress rule.
     */
    private static final int PANEL_PORT = 8188;
    private static final String CHANNEL = "garlaren-panel";

    /**
     * installDir and dataDir are not assigned in this class, so whoever starts the work must set
     * them before extractPanel or nodeCommand run.
     */
    public File filesDir, logDir, installDir, dataDir;
    public Process panelProcess, databaseProcess, tunnelProcess;
    /**
     * Cleared by onDestroy, which ends the loop in superviseProcesses after its current one-second
     * sleep.
     */
    public volatile boolean running = true;
    /**
     * Stops repeated onStartCommand calls on the same instance from starting a second boot worker.
     */
    public volatile boolean bootStarted = false;
    public String signingKey;
    public String statusText = "Starting";

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // On failure the service stops itself, and START_NOT_STICKY keeps the system from
        // recreating it.
        if (!isInstallerTrusted()) {
            PanelService.status = "This copy of AI Hosting Panel is not an official build. Install it from the official source.";
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!bootStarted) {
            bootStarted = true;
            new Thread(new ServiceWorker(this, 0), "garlaren-boot").start();
        }
        return START_STICKY;
    }

    public final void startPanel() {
        try {
            ProcessBuilder pb = nodeCommand("api/main.mjs");
            // Copied so that createAdminAccount can start the CLI later with the same variables,
            // working directory and node binary as the panel.
            PanelService.panelEnv = new HashMap<>(pb.environment());
            PanelService.nodeBinary = getApplicationInfo().nativeLibraryDir + "/libnode.so";
            PanelService.panelWorkDir = installDir;
            pb.redirectErrorStream(true);
            pb.redirectOutput(new File(logDir, "api.log"));
            panelProcess = pb.start();
            // Polls the health endpoint up to 120 times, one second apart. Each probe may also
            // spend up to 3 s connecting and 3 s reading, so the wait can exceed two minutes.
            for (int i = 0; i < 120; i++) {
                if (isPanelHealthy()) return;
                Thread.sleep(1000);
            }
            throw new Exception("the panel did not start (see logs)");
        } catch (Throwable t) {
            // sneakyThrow rethrows checked exceptions unchanged, so callers receive the original
            // exception type without a throws clause.
            throw sneakyThrow(t);
        }
    }

    public static String createAdminAccount(String username, String email, String password) {
        try {
            if (PanelService.panelEnv == null) throw new Exception("the panel is still starting, try again in a moment");
            // The password is not passed as an argument; it is written to the CLI's stdin below.
            ProcessBuilder pb = new ProcessBuilder(PanelService.nodeBinary, "api/cli.mjs", "create-admin", "--username", username, "--email", email);
            pb.directory(PanelService.panelWorkDir);
            pb.environment().putAll(PanelService.panelEnv);
            pb.redirectErrorStream(true);
            Process process = pb.start();
            // Closing stdin after the password and newline gives the CLI end-of-input, so it can
            // stop reading.
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write((password + "\n").getBytes("UTF-8"));
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            int code = process.waitFor();
            String message = out.toString("UTF-8").trim();
            // On a nonzero exit the CLI output becomes the error message. For example, exit code 1
            // with no output gives "exit 1".
            if (code != 0) throw new Exception(message.isEmpty() ? ("exit " + code) : message);
            return message.isEmpty() ? "Owner account created." : message;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts to it; low importance keeps the
        // ongoing notification silent.
        getSystemService(NotificationManager.class)
            .createNotificationChannel(new NotificationChannel(CHANNEL, "AI Hosting Panel", NotificationManager.IMPORTANCE_LOW));
        // Notification id 2 is reused by updateStatus, so later updates replace this notification.
        startForeground(2, new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("AI Hosting Panel")
            .setContentText(statusText)
            .setOngoing(true)
            .build());
        filesDir = getFilesDir();
        logDir = new File(filesDir, "logs");
        logDir.mkdirs();
        // Kill leftover processes of this package from an earlier run
        File procDir = new File("/proc");
        File[] entries = procDir.listFiles();
        if (entries != null) {
            int me = android.os.Process.myPid();
            for (File entry : entries) {
                // Only numeric /proc entries are process directories; entries such as "self" or
                // "net" are skipped.
                if (entry.getName().matches("\\d+")) {
                    int pid = Integer.parseInt(entry.getName());
                    if (pid == me) continue;
                    // Processes that exit mid-scan or whose cmdline cannot be read throw here, and
                    // the catch skips them.
                    try (InputStream in = new FileInputStream(new File(entry, "cmdline"))) {
                        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                        // Arguments in cmdline are NUL-separated. Any process whose arguments
                        // contain the package name anywhere as a substring is killed.
                        String cmdline = out.toString("UTF-8").replace('\0', ' ');
                        if (cmdline.contains(getPackageName())) android.system.Os.kill(pid, android.system.OsConstants.SIGKILL);
                    } catch (Exception ignored) {}
                }
            }
        }
        // This worker starts on every onCreate, independently of the boot worker started in
        // onStartCommand.
        new Thread(new ServiceWorker(this, 1), "garlaren-tunnel").start();
    }

    @Override
    public final void onDestroy() {
        running = false;
        if (panelProcess != null) panelProcess.destroy();
        if (databaseProcess != null) databaseProcess.destroy();
        super.onDestroy();
    }

    /**
     * Keeps the instance and static status in step and reposts notification id 2 with the new
     * text.
     */
    public final void updateStatus(String s) {
        statusText = s;
        PanelService.status = s;
        getSystemService(NotificationManager.class).notify(2, new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("AI Hosting Panel")
            .setContentText(s)
            .setOngoing(true)
            .build());
    }

    public final void extractPanel() throws IOException {
        File versionFile = new File(installDir, ".version");
        // The ".version" marker holds the asset version. When it is absent or not "18", the
        // install is wiped and copied again. The marker is written last, so an interrupted copy is
        // redone on the next call.
        if (versionFile.exists() && "18".equals(readFile(versionFile).trim())) return;
        deleteRecursive(installDir);
        installDir.mkdirs();
        copyAssets(installDir, "panel");
        writeFile(versionFile, "18");
    }

    public final void copyAssets(File target, String path) throws IOException {
        AssetManager assets = getAssets();
        // AssetManager.list returns an empty array for a file, so a path with no children is
        // copied as a single file. An empty asset directory is opened the same way.
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            }
        } else {
            target.mkdirs();
            for (String child : children) copyAssets(new File(target, child), path + "/" + child);
        }
    }

    public final String loadOrCreateSigningKey() throws IOException {
        File configDir = new File(filesDir, "config");
        configDir.mkdirs();
        File keyFile = new File(configDir, "signing.key");
        // An existing non-empty key is reused, so the key stays the same across runs.
        if (keyFile.exists() && keyFile.length() > 0) return readFile(keyFile).trim();
        byte[] keyBytes = new byte[48];
        new SecureRandom().nextBytes(keyBytes);
        // 48 random bytes encode to exactly 64 Base64 characters with no padding. NO_WRAP keeps
        // the key on one line for the environment variable.
        String key = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
        writeFile(keyFile, key);
        return key;
    }

    public final ProcessBuilder nodeCommand(String... args) throws android.system.ErrnoException, IOException {
        java.util.ArrayList<String> command = new java.util.ArrayList<>();
        // The node binary ships as a native library, so it lives in the app's native library
        // directory.
        command.add(getApplicationInfo().nativeLibraryDir + "/libnode.so");
        for (String arg : args) command.add(arg);
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(installDir);
        Map<String, String> env = pb.environment();

        File libDir = new File(getFilesDir(), "nodelib");
        libDir.mkdirs();
        // Link the bundled native libraries under the names node expects
        // Uses the first 14 alias pairs, so the table needs at least that many. Index 0 is the
        // link name and index 1 the file in the native library directory.
        for (int i = 0; i < 14; i++) {
            String[] lib = CloudflareApi.LIBRARY_ALIASES[i];
            File link = new File(libDir, lib[0]);
            // Any old link is removed first because Os.symlink throws ErrnoException when the link
            // name already exists.
            link.delete();
            android.system.Os.symlink(getApplicationInfo().nativeLibraryDir + "/" + lib[1], link.getPath());
        }
        // The alias directory is searched before the native library directory, so the linked names
        // are found first.
        env.put("LD_LIBRARY_PATH", libDir.getPath() + ":" + getApplicationInfo().nativeLibraryDir);
        File conf = new File(getFilesDir(), "openssl-empty.cnf");
        // An empty OpenSSL config is created once and reused on every launch.
        if (!conf.exists()) conf.createNewFile();
        env.put("OPENSSL_CONF", conf.getPath());
        env.put("HOME", filesDir.getPath());
        env.put("TMPDIR", getCacheDir().getPath());
        // The port 5599 must match the one startDatabase launches and probes.
        env.put("DATABASE_URL", "postgres://postgres@127.0.0.1:5599/garlaren");
        env.put("GARLAREN_SIGNING_KEY", signingKey);
        env.put("GARLAREN_PLATFORM", "android");
        env.put("GARLAREN_PORT", String.valueOf(PANEL_PORT));
        env.put("GARLAREN_HOST", "127.0.0.1");
        env.put("GARLAREN_WEB_DIR", new File(installDir, "web/out").getPath());
        env.put("GARLAREN_MIGRATIONS", new File(installDir, "db/migrations").getPath());
        env.put("GARLAREN_FILES_ROOT", new File(dataDir, "files").getPath());
        env.put("GARLAREN_STATE_DIR", new File(dataDir, "state").getPath());
        env.put("GARLAREN_DATA_PATH", dataDir.getPath());
        env.put("GARLAREN_DATA_DIR", dataDir.getPath());
        env.put("GARLAREN_HYBRID_DIR", new File(dataDir, "hybrid").getPath());
        env.put("GARLAREN_EDGE_DIR", new File(dataDir, "edge").getPath());
        env.put("GARLAREN_LANDING_DB", new File(dataDir, "landing.sqlite").getPath());
        env.put("GARLAREN_PANEL_HOST", "localhost");
        env.put("GARLAREN_PUBLIC_IP", "127.0.0.1");
        env.put("GARLAREN_WORKER_RUNTIME", "off");
        env.put("GARLAREN_LICENCE_SERVER", "https://licence-server.example/licence-api");
        env.put("GARLAREN_LICENCE_PUBLIC_KEY", "MCowBQYDK2VwAyEAnrnmhmFVXea34uYXXDQwHgf21f0njQnW0ilpXZ3jsvA=");
        // The licence files live in the same config directory as the signing key and tunnel files.
        env.put("GARLAREN_LICENCE_FILE", new File(new File(filesDir, "config"), "licence.json").getPath());
        env.put("GARLAREN_LICENCE_INSTALL_FILE", new File(new File(filesDir, "config"), "licence-install.json").getPath());
        // Creates the data subdirectories on every call, before the process is started.
        for (String dir : new String[]{"files", "state", "hybrid", "edge"}) new File(dataDir, dir).mkdirs();

        File cfToken = new File(new File(filesDir, "config"), "cf-token.txt");
        // The token is optional; GARLAREN_CLOUDFLARE_TOKEN is set only when the file exists and is
        // non-empty.
        if (cfToken.exists() && cfToken.length() > 0) env.put("GARLAREN_CLOUDFLARE_TOKEN", readFile(cfToken).trim());

        // If the CA bundle cannot be built, the process starts without NODE_EXTRA_CA_CERTS instead
        // of failing.
        try { env.put("NODE_EXTRA_CA_CERTS", getCaBundle(this).getPath()); } catch (Exception ignored) {}
        return pb;
    }

    public static File getCaBundle(Context context) {
        try {
            File bundle = new File(context.getFilesDir(), "cabundle.pem");
            // Once built, the bundle is reused as is; it is not rebuilt when the system
            // certificate store changes.
            if (bundle.exists() && bundle.length() > 0) return bundle;
            File[] caFiles = new File("/system/etc/security/cacerts").listFiles();
            if (caFiles == null || caFiles.length == 0) throw new Exception("no system certificates found");
            StringBuilder builder = new StringBuilder();
            // Concatenates every system certificate file into one PEM text, with a newline after
            // each.
            for (File cert : caFiles) builder.append(readFile(cert)).append('\n');
            writeFile(bundle, builder.toString());
            return bundle;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void startDatabase() {
        try {
            File dataDirectory = new File(dataDir, "pgdata");
            // The helper script gets the data directory and port as arguments.
            ProcessBuilder pb = nodeCommand("serve.mjs", dataDirectory.getPath(), String.valueOf(5599));
            pb.redirectErrorStream(true);
            pb.redirectOutput(new File(logDir, "database.log"));
            databaseProcess = pb.start();
            for (int i = 0; i < 120; i++) {
                boolean up = false;
                try {
                    // A successful TCP connect within 2 s counts as ready; the database is not
                    // queried.
                    try (Socket socket = new Socket()) { socket.connect(new InetSocketAddress("127.0.0.1", 5599), 2000); }
                    up = true;
                } catch (Exception ignored) {}
                if (up) return;
                Thread.sleep(1000);
            }
            throw new Exception("the database did not start (see logs)");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void runMigrations() {
        try {
            ProcessBuilder pb = nodeCommand("api/cli.mjs", "migrate");
            pb.redirectErrorStream(true);
            pb.redirectOutput(new File(logDir, "migrate.log"));
            Process process = pb.start();
            // The timeout is checked first, so exitValue runs only after the process has exited
            // and cannot throw for a running process. Output goes to migrate.log.
            if (!process.waitFor(600, java.util.concurrent.TimeUnit.SECONDS) || process.exitValue() != 0)
                throw new Exception("migrations failed (see logs)");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static void writeTunnelConfig(PanelActivity activity, String accountId, String tunnelId, String tunnelSecret, String hostname) throws IOException, JSONException {
        File configDir = new File(activity.getFilesDir(), "config");
        configDir.mkdirs();
        // The credentials JSON holds the account tag, tunnel secret and tunnel id; tunnel.yml then
        // points at this file by path.
        org.json.JSONObject json = new org.json.JSONObject().put("AccountTag", accountId).put("TunnelSecret", tunnelSecret).put("TunnelID", tunnelId);
        File credentialsFile = new File(configDir, "tunnel-credentials.json");
        writeFile(credentialsFile, json.toString());
        String yaml = "tunnel: " + tunnelId + "\ncredentials-file: " + credentialsFile.getPath() + "\ningress:\n  - hostname: " + hostname + "\n    service: http://127.0.0.1:" + PANEL_PORT + "\n  - service: http_status:404\n";
        writeFile(new File(configDir, "tunnel.yml"), yaml);
        // Stores the hostname in its own file, next to the config that uses it.
        writeFile(new File(configDir, "tunnel-host.txt"), hostname);
    }

    public final void superviseProcesses() throws InterruptedException {
        int tick = 0;
        while (running) {
            Thread.sleep(1000);
            tick++;
            // A restart request is handled before the health check, and continue skips the check
            // on that tick.
            if (restartRequested) {
                restartRequested = false;
                if (panelProcess != null) {
                    panelProcess.destroy();
                    panelProcess.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
                }
                startPanel();
                continue;
            }
            // With one-second sleeps, the health check runs roughly every 15 seconds. An exception
            // thrown by startPanel ends this loop.
            if (tick % 15 == 0) {
                // An unhealthy panel is destroyed, waited for up to 10 s as above, and started
                // again. startPanel throws if it does not recover.
                if (panelProcess != null && !isPanelHealthy()) {
                    panelProcess.destroy();
                    panelProcess.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
                    startPanel();
                }
            }
        }
    }

    // True for a non-debuggable build signed with the official certificate
    private boolean isInstallerTrusted() {
        try {
            // Debuggable builds are rejected before any signature is examined.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return false;
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] signers = packageInfo.signingInfo.getApkContentsSigners();
            if (signers == null || signers.length == 0) return false;
            for (Signature signer : signers) {
                // Each signer certificate is hashed with SHA-256 and turned into lowercase hex.
                // The first signer that matches the fixed digest is accepted.
                byte[] signature = signer.toByteArray();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(signature);
                StringBuilder hex = new StringBuilder();
                for (byte value : hash) hex.append(String.format("%02x", value));
                if ("70d25804e9fbf24c7183e48acd6f1c894fd34691d9dd64bdabf5b8f67086343f".equals(hex.toString())) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isPanelHealthy() {
        HttpURLConnection conn = null;
        try {
            // Only status 200 counts as healthy. Errors, timeouts and other codes return false.
            conn = (HttpURLConnection) new URL("http://127.0.0.1:" + PANEL_PORT + "/api/v1/health").openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            // Releases the connection whether the probe succeeded or failed.
            if (conn != null) conn.disconnect();
        }
    }

    public static void deleteRecursive(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory. Failed
        // deletes are ignored, and a missing file is a no-op.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Reads the whole file and decodes it as UTF-8; callers trim the result where needed.
     */
    public static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        }
    }

    public static void writeFile(File file, String value) throws IOException {
        // FileOutputStream truncates any existing content, so each write replaces the file.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes("UTF-8"));
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged and
        // never wrapped.
        throw (T) thrown;
    }
}
