package com.zentania.sdk;

/**
 * Mini app of kind 1. The manager and the database rebuild stored mini apps of this kind as
 * this class.
 */
public final class ZentaniaPopOutMiniApp extends ZentaniaMiniApp {

    ZentaniaPopOutMiniApp() {
    }

    /**
     * Creates a copy of app, keeping its kind.
     */
    ZentaniaPopOutMiniApp(ZentaniaMiniApp app) {
        super(app);
    }

}
