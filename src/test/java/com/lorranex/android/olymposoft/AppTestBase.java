package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.service.TokenService;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import stubserver.StubServer;

/**
 * Shared setup of the app's tests: the REST server stand-in runs in-process, and each test starts
 * as Android starts the app (the providers a manifest declares, which Robolectric does not create).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void startApp() throws Exception {
        StubServer.reset();
        Field preference = Data.class.getDeclaredField("sharedPreference");
        preference.setAccessible(true);
        preference.set(null, null);
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.lorranex.android.olymposoft.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.lorranex.android.olymposoft.com.squareup.picasso");
    }

    /** Runs the main looper until the condition holds (replies come from OkHttp's threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** Waits until a toast with that text is shown. */
    protected static void awaitToast(String text) {
        await(() -> ShadowToast.showedToast(text));
    }

    /** Waits for the next activity the given one starts. */
    protected static Intent awaitStarted(android.app.Activity activity) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens a session as the login does: credentials saved, then the app's own token request. */
    protected static void signIn(int account, String document, String password, String property) {
        Data.saveAccount(account);
        Data.saveDocument(document);
        Data.savePassword(password);
        Data.saveLoginMode(0);
        Data.saveProperty(property);
        AtomicBoolean done = new AtomicBoolean();
        TokenService.TokenRequestService.refreshToken(new Callback<TokenResult>() {
            @Override
            public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
                done.set(true);
            }

            @Override
            public void onFailure(Call<TokenResult> call, Throwable t) {
                done.set(true);
            }
        });
        await(done::get);
        Data.saveLogedIn(true);
    }
}
