package com.zentania.sdk;

/**
 * Mini app of kind 2. The manager and the database rebuild stored mini apps of this kind as
 * this class.
 */
public final class ZentaniaNotificationMiniApp extends ZentaniaMiniApp {

    ZentaniaNotificationMiniApp() {
    }

    /**
     * Creates a copy of app, keeping its kind.
     */
    ZentaniaNotificationMiniApp(ZentaniaMiniApp app) {
        super(app);
    }

}
