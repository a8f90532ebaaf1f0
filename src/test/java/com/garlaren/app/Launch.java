/*
 * Runs the app once under Robolectric and prints the status line the screen shows after one
 * second. The native library directory points at stubs.dir/lib so the service finds node and
 * cloudflared there.
 */
package com.garlaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

// The README's start: plays Android for one launch of the app and prints the screen's status
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        // The package installer's part: node and cloudflared as native libraries
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("stubs.dir") + "/lib";
        ActivityController<PanelActivity> screen = Robolectric.buildActivity(PanelActivity.class).setup();
        // Robolectric only records the startForegroundService call made in onCreate, so the test
        // takes that intent and builds the service from it itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Flags 0 and start id 1 stand in for the system's first start command.
        ServiceController<PanelService> service = Robolectric.buildService(PanelService.class, intent).create().startCommand(0, 1);
        // Advancing the main looper's clock one second lets the refresh runnable fire again, so
        // the printed status is the one set after the start command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Status: " + ((TextView) screen.get().findViewById(R.id.status)).getText());
        // Destroying the service ends its work before the screen is torn down.
        service.destroy();
        screen.destroy();
    }
}
