/*
 * Runs StatusReporter's two inner tasks synchronously against a list sink and checks what they
 * emit: StatusTask reports the SCREEN feature as active, and ReportTask reports the battery level
 * taken from the sticky ACTION_BATTERY_CHANGED broadcast sent beforehand.
 */
package es.zaltaren.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import es.zaltaren.sdk.SdkServerTest;
import es.zaltaren.sdk.v1.messages.Messages;

public class StatusReporterTest extends SdkServerTest {

    @Test
    public void reportsScreenAndBatteryState() {
        final List<Messages.ZaltarenMessage> messages = new ArrayList<>();
        StatusReporter reporter = new StatusReporter(context, messages::add);
        // The level 73 asserted at the end comes from this sticky intent, which is sent before
        // either task runs.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 73));

        // Both tasks run on the test thread in this order, so the screen status is read from
        // message 0 and the battery status from message 1.
        reporter.new StatusTask().run();
        reporter.new ReportTask().run();

        Messages.Status screen = messages.get(0).getStatus();
        assertEquals(Messages.Feature.Features.SCREEN, screen.getFeature().getFeature());
        assertTrue(screen.getFeature().getActive());
        assertEquals(73, messages.get(1).getStatus().getBatteryLevel().getLevel());
    }
}
