package com.dralelix.clientapi;

import org.junit.After;
import org.junit.Before;

/**
 * Gives the link its credentials and the library a recording listener, and leaves the singletons
 * as it found them.
 */
abstract class LinkTestBase {
    static final String KEY = "0123456789abcdefghijklmn";
    static final String SECRET = "12345678";

    final RecordingListener listener = new RecordingListener();
    String placeholderKey;
    String placeholderSecret;

    @Before
    public void setCredentialsAndListener() {
        // Saved so that a test which clears the credentials, and the tests after it, get them
        // back.
        placeholderKey = ProtocolUtils.secretKey;
        placeholderSecret = ProtocolUtils.secret;
        DraleLixUtils.setUsernameAndPassword(KEY, SECRET);
        UserVehicle.INSTANCE.init(listener);
    }

    @After
    public void leaveTheLibraryAsFound() {
        // Cleared so that no protocol from this test reaches the next one.
        ClientController.INSTANCE.protocol = null;
        ClientController.initServices();
        // Drops the recording listener so that later callbacks reach no test.
        UserVehicle.INSTANCE.init(null);
        ProtocolUtils.secretKey = placeholderKey;
        ProtocolUtils.secret = placeholderSecret;
    }
}
