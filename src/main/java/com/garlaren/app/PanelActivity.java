/*
 * Shows the panel service's status and gives the owner three actions: restart the panel, create an
 * owner account, and save the tunnel settings. onCreate starts PanelService in the foreground and
 * begins a refresh loop that copies the static PanelService.status into the status view every
 * second until onDestroy removes it. The buttons reach the service only through its static members
 * and through files under the app's files directory, so they can be used before the boot has
 * finished.
 */
package com.garlaren.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

public class PanelActivity extends Activity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status, message;

    // Shows PanelService.status, about once a second while the screen exists
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            status.setText(PanelService.status);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panel);
        status = findViewById(R.id.status);
        message = findViewById(R.id.message);
        startForegroundService(new Intent(this, PanelService.class));
        // Running it once here fills the status view at once and also posts the first repeat, so
        // the loop starts without a separate post.
        refresh.run();

        findViewById(R.id.restart).setOnClickListener(v -> {
            PanelService.restartRequested = true;
            message.setText("Restart requested.");
        });
        findViewById(R.id.create_owner).setOnClickListener(v -> {
            // The fields are read here on the UI thread, before the worker thread starts, because
            // views may only be touched from the UI thread.
            String username = text(R.id.username), email = text(R.id.email), password = text(R.id.password);
            // The CLI runs for a while, so it is kept off the UI thread
            new Thread(() -> {
                String result;
                try {
                    result = PanelService.createAdminAccount(username, email, password);
                } catch (Throwable t) {
                    result = t.getMessage();
                }
                // result is assigned in two branches, so it is not effectively final and cannot be
                // captured by the lambda; this final copy can.
                String shown = result;
                // setText must run on the UI thread; an exception's message is shown the same way
                // as a success message.
                runOnUiThread(() -> message.setText(shown));
            }, "garlaren-owner").start();
        });
        findViewById(R.id.save_tunnel).setOnClickListener(v -> {
            try {
                PanelService.writeTunnelConfig(this, text(R.id.account_id), text(R.id.tunnel_id), text(R.id.tunnel_secret), text(R.id.hostname));
                // Read by PanelService.nodeCommand as GARLAREN_CLOUDFLARE_TOKEN
                PanelService.writeFile(new File(new File(getFilesDir(), "config"), "cf-token.txt"), text(R.id.cf_token));
                message.setText("Tunnel settings saved.");
            } catch (Exception e) {
                message.setText(e.getMessage());
            }
        });
    }

    @Override
    protected final void onDestroy() {
        // refresh reposts itself on every run, so without this the loop would keep running and
        // keep updating views of a destroyed activity.
        handler.removeCallbacks(refresh);
        super.onDestroy();
    }

    /**
     * The id must belong to an EditText, or the cast throws ClassCastException.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }
}
