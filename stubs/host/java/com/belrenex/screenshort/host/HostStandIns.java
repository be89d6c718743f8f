package com.belrenex.screenshort.host;

/**
 * The host's stand-ins that the start command brings up before the launcher entry opens: the
 * phone's media store (MediaStoreProvider) and the goods and demo server (GoodsServer).
 */
public class HostStandIns {

    public static void start() throws Exception {
        MediaStoreProvider.register();
        GoodsServer.start();
    }

    public static void stop() {
        GoodsServer.stop();
    }
}
