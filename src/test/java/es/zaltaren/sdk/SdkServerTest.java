/*
 * Base class for the SDK integration tests. Before each test it starts the REST server on port 0
 * with the default data and a fresh temporary uploads folder. It then clears ZaltarenSdk's static
 * state by reflection, calls init and points the dashboard URL at the server. After each test it
 * stops the server. No credentials are set here, so subclasses sign in themselves. Result and
 * waitFor turn handler callbacks into blocking calls by idling the main looper until an answer
 * lands.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicReference;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;
import standin.SdkServer;

/**
 * Starts the SDK's REST API stand-in on a free loopback port and the SDK anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkServerTest {

    public static final String EMAIL = "demo@example.com";
    public static final String API_KEY = "demo-api-key";

    /**
     * Each test gets an empty folder for uploaded files, and CommunicationServiceTest reads
     * uploads back from it.
     */
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    protected SdkServer server;
    protected Context context;

    @Before
    public void startServerAndSdk() throws Exception {
        server = new SdkServer(0, new File(SdkServer.DEFAULT_DATA), uploads.getRoot());
        context = RuntimeEnvironment.getApplication();
        // The reset has to come before init: otherwise init would find the managers left by an
        // earlier test.
        resetSdk();
        ZaltarenSdk.init(context);
        ZaltarenSdk.configuration().setDashboardURL("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** ZaltarenSdk keeps its managers in static fields and starts once: forget them. */
    protected static void resetSdk() throws IllegalAccessException {
        // Sets every static, non-final field to null, or to 0L when the field is a primitive long.
        // A static field of any other primitive type would make Field.set throw
        // IllegalArgumentException.
        for (Field field : ZaltarenSdk.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == long.class ? (Object) 0L : null);
            }
        }
    }

    /** Runs the main looper until the handler has its answer. */
    public static void waitFor(AtomicReference<?> result) throws InterruptedException {
        // The deadline is 10 seconds. Each round idles the main looper so posted callbacks can
        // run, then sleeps 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // If the reference is still null at the deadline, the test fails with "no answer in time".
        assertTrue("no answer in time", result.get() != null);
    }

    /** A handler that keeps the result, or the error, in one of two references. */
    public static final class Result<T> implements Handler<T> {
        /**
         * Holds TRUE after onSuccess and FALSE after onFailure. It stays null until one of them
         * runs, which is the condition waitFor polls. The flag is set after value or error, so
         * both are filled in once waitFor returns.
         */
        public final AtomicReference<Object> done = new AtomicReference<>();
        public T value;
        public Error error;

        @Override
        public void onSuccess(T object) {
            value = object;
            done.set(Boolean.TRUE);
        }

        @Override
        public void onFailure(Error error) {
            this.error = error;
            done.set(Boolean.FALSE);
        }

        /**
         * Turns a failure into an AssertionError that carries the Error, so a test can use the
         * value directly.
         */
        public T await() throws InterruptedException {
            waitFor(done);
            if (error != null) {
                throw new AssertionError("failed: " + error);
            }
            return value;
        }

        /**
         * The reverse of await: a success here fails the test and shows the value that came back.
         */
        public Error awaitError() throws InterruptedException {
            waitFor(done);
            if (error == null) {
                throw new AssertionError("succeeded: " + value);
            }
            return error;
        }
    }
}
