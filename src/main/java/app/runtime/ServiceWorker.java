package app.runtime;

import com.garlaren.app.PanelService;

import java.io.File;
import java.io.IOException;

public final class ServiceWorker implements Runnable {

    private final PanelService service;
    // 0 boots the panel, 1 runs the tunnel worker
    private final int mode;

    public ServiceWorker(PanelService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 0) boot();
        else runTunnel();
    }

    // Unpacks the bundle, starts the database and the panel, then supervises them until the
    // service stops. A failure ends the boot with its message in the status.
    private void boot() {
        try {
            service.installDir = new File(service.filesDir, "panel");
            service.dataDir = new File(service.filesDir, "data");
            service.updateStatus("Unpacking the panel");
            service.extractPanel();
            service.signingKey = service.loadOrCreateSigningKey();
            service.updateStatus("Starting the database");
            service.startDatabase();
            service.updateStatus("Running migrations");
            service.runMigrations();
            service.updateStatus("Starting the panel");
            service.startPanel();
            PanelService.panelStarted = true;
            service.updateStatus("Panel running on http://127.0.0.1:8188");
            service.superviseProcesses();
        } catch (Throwable t) {
            service.updateStatus("Failed: " + t.getMessage());
        }
    }

    // Checks config/tunnel.yml once a second and (re)starts cloudflared when it appears or is
    // written again. The tunnel ends with the service.
    private void runTunnel() {
        File config = new File(new File(service.filesDir, "config"), "tunnel.yml");
        File log = new File(service.logDir, "tunnel.log");
        // Modification time of the config the running tunnel was started with, 0 for none
        long started = 0;
        try {
            while (service.running) {
                long modified = config.lastModified();
                if (modified != 0 && modified != started) {
                    started = modified;
                    stopTunnel();
                    ProcessBuilder pb = new ProcessBuilder(service.getApplicationInfo().nativeLibraryDir + "/libcloudflared.so",
                        "tunnel", "--no-autoupdate", "--config", config.getPath(), "run");
                    pb.redirectErrorStream(true);
                    pb.redirectOutput(log);
                    try {
                        service.tunnelProcess = pb.start();
                    } catch (IOException e) {
                        PanelService.writeFile(log, e.getMessage());
                    }
                }
                Thread.sleep(1000);
            }
        } catch (Throwable ignored) {
        } finally {
            stopTunnel();
        }
    }

    private void stopTunnel() {
        if (service.tunnelProcess != null) service.tunnelProcess.destroy();
    }
}
