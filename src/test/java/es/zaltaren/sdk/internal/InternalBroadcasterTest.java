/*
 * Checks that InternalBroadcaster.notifyMessageInfo turns a ZaltarenMessage into one local
 * broadcast on ACTION_INTERNAL that carries the message type and, only for a SET message, its
 * Wi-Fi and BLE reading counts. Each test gets its broadcaster from a helper that first registers
 * a receiver collecting intents into a shared list. It then idles the main looper so
 * LocalBroadcastManager delivers the queued broadcast before anything is asserted.
 */
package es.zaltaren.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.v1.messages.Messages;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InternalBroadcasterTest {

    /**
     * Filled by the receiver from broadcaster(); JUnit builds a fresh instance per test method, so
     * it starts empty in each test.
     */
    private final List<Intent> received = new ArrayList<>();

    private InternalBroadcaster broadcaster() {
        Context app = RuntimeEnvironment.getApplication();
        // Registered before the broadcaster is built, so the first notification cannot be missed;
        // the filter admits only ACTION_INTERNAL intents.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(InternalBroadcaster.ACTION_INTERNAL));
        return new InternalBroadcaster(app);
    }

    /**
     * Builds a set of count readings with MACs 0 to count-1 and RSSIs from 60 upward; readings(3)
     * gives MACs 0, 1, 2 and RSSIs 60, 61, 62, and only the count is checked.
     */
    private static Messages.RadioReadingSet readings(int count) {
        Messages.RadioReadingSet.Builder set = Messages.RadioReadingSet.newBuilder().setTimestamp(1L);
        for (int i = 0; i < count; i++) {
            set.addReadings(Messages.RadioReading.newBuilder().setMac(i).setRssi(60 + i));
        }
        return set.build();
    }

    @Test
    public void aSetReportsItsWifiAndBleCounts() {
        Messages.ZaltarenMessage set = Messages.ZaltarenMessage.newBuilder()
                .setMac(7L)
                .setSet(Messages.Set.newBuilder().setWifi(readings(3)).setBle(readings(2)))
                .build();

        broadcaster().notifyMessageInfo(set);
        // LocalBroadcastManager queues delivery on the main looper, so without this idle the
        // received list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        Intent intent = received.get(0);
        assertEquals("SET", intent.getStringExtra(InternalBroadcaster.EXTRA_MESSAGE_TYPE));
        // The -1 default tells a missing extra apart from a real count of zero.
        assertEquals(3, intent.getIntExtra(InternalBroadcaster.EXTRA_NUM_WIFIS, -1));
        assertEquals(2, intent.getIntExtra(InternalBroadcaster.EXTRA_NUM_BLES, -1));
    }

    @Test
    public void otherMessagesReportOnlyTheirType() {
        broadcaster().notifyMessageInfo(Messages.ZaltarenMessage.newBuilder()
                .setPing(Messages.Ping.newBuilder()).build());
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = received.get(0);
        assertEquals("PING", intent.getStringExtra(InternalBroadcaster.EXTRA_MESSAGE_TYPE));
        // Non-SET messages must not carry the count extras at all, not even as zero.
        assertFalse(intent.hasExtra(InternalBroadcaster.EXTRA_NUM_WIFIS));
        assertFalse(intent.hasExtra(InternalBroadcaster.EXTRA_NUM_BLES));
    }
}
