// Stand-in: starts on this machine (loopback) the servers that the code talks to, which can't be had here.
package standin;

public final class Servers {

    private Servers() {
    }

    public static void main(String[] args) throws Exception {
        // each server of stubs/standin starts here
        new VenueServer(VenueServer.DEFAULT_PORT, new java.io.File(VenueServer.DEFAULT_DATA));
        new SdkServer(SdkServer.DEFAULT_PORT, new java.io.File(SdkServer.DEFAULT_DATA), new java.io.File(SdkServer.DEFAULT_UPLOADS));
        PositioningServer.start(PositioningServer.DEFAULT_PORT);
        System.out.println("stand-in servers running; stop with Ctrl-C");
        Thread.currentThread().join();
    }
}
