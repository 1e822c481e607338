/*
 * Checks that a new push token reaches both local storage and the server through onNewToken of
 * either messaging service class, and that an expired session is renewed before the token is
 * registered. Each test signs in first so Data holds a session the registration can use, and
 * server effects are polled with await because registration finishes later.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.notification.OlympoSoftInstanceIDService;
import com.lorranex.android.olymposoft.notification.OlympoSoftMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/** J69 a new push token, handed over as Firebase does: onNewToken of the service the manifest registers for it. */
public class PushTokenTest extends AppTestBase {

    @Test
    public void newTokenIsSavedAndRegisteredWithTheServer() {
        signIn(1, "30111222", "clave123", "A-12");

        Robolectric.setupService(OlympoSoftMessagingService.class).onNewToken("fcm-nuevo");

        assertEquals("fcm-nuevo", Data.getFCMToken());
        await(() -> "fcm-nuevo".equals(StubServer.pushToken(1, "30111222")));
        // The status flag turns "ok" only after the server accepted the token, so it is awaited
        // separately from the stub's stored value.
        await(() -> "ok".equals(Data.getStatusTokenFcm()));
    }

    @Test
    public void expiredSessionIsRenewedAndTheTokenRegisteredAgain() {
        signIn(1, "30111222", "clave123", "A-12");
        String expired = Data.getToken();
        // Expiring tokens on the stub makes the first registration fail authentication; the test
        // passes only if the app renews the session and retries, which the changed Data.getToken
        // confirms.
        StubServer.expireTokens();

        Robolectric.setupService(OlympoSoftInstanceIDService.class).onNewToken("fcm-nuevo");

        await(() -> "fcm-nuevo".equals(StubServer.pushToken(1, "30111222")));
        assertEquals("ok", Data.getStatusTokenFcm());
        assertNotEquals(expired, Data.getToken());
    }
}
