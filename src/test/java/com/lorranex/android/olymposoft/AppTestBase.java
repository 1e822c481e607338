/*
 * Subclasses inherit a server start once per class and a reset before each test, plus helpers that
 * drive screens under Robolectric. await polls the main looper until a condition holds. The other
 * helpers build on it to sign in, open Login, Home or Profile, read texts and rows, tap list items
 * and deliver pushes, so its 15-second limit applies throughout.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.lorranex.android.olymposoft.activity.HomeActivity;
import com.lorranex.android.olymposoft.activity.LoginActivity;
import com.lorranex.android.olymposoft.activity.ProfileActivity;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.notification.OlympoSoftMessagingService;
import com.lorranex.android.olymposoft.service.TokenService;
import com.squareup.picasso.PicassoProvider;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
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
        // Reset before every test, so no state recorded on the server carries from one test into
        // the next.
        StubServer.reset();
        // Data keeps its preferences in a static field, which outlives the application that
        // Robolectric creates for each test; clearing it keeps the previous test's object from
        // being reused. If the field is renamed, getDeclaredField throws and every test fails
        // here.
        Field preference = Data.class.getDeclaredField("sharedPreference");
        preference.setAccessible(true);
        preference.set(null, null);
        // Drops the previous test's FirebaseApp instances, so the provider below initializes
        // Firebase for this test's application.
        FirebaseApp.clearInstancesForTest();
        // The authority strings are passed explicitly, and each provider's onCreate runs here,
        // before any activity is built.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.lorranex.android.olymposoft.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.lorranex.android.olymposoft.com.squareup.picasso");
    }

    /** Runs the main looper until the condition holds (replies come from OkHttp's threads). */
    protected static void await(BooleanSupplier condition) {
        // Each pass idles the main looper, so callbacks posted from OkHttp's threads run, then
        // tests the condition and sleeps 20 ms; a condition that holds on the third pass returns
        // after about 40 ms.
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
        // One last check after the 15-second limit, so a condition met during the final sleep
        // still passes.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** Waits until a toast with that text is shown. */
    protected static void awaitToast(String text) {
        // showedToast matches any toast shown since the test began, not only a new one.
        await(() -> ShadowToast.showedToast(text));
    }

    /** Waits for the next activity the given one starts. */
    protected static Intent awaitStarted(android.app.Activity activity) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // peek only waits; getNext then takes the intent off the queue, so a later call sees the
        // following start.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens a session as the login does: credentials saved, then the app's own token request. */
    protected static void signIn(int account, String document, String password, String property) {
        Data.saveAccount(account);
        Data.saveDocument(document);
        Data.savePassword(password);
        Data.saveLoginMode(0);
        Data.saveProperty(property);
        // Either callback ends the wait, so a failed token request does not stop the test here,
        // and saveLogedIn(true) runs in both cases.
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

    /** Waits until the last started activity is of that class and takes it (earlier starts stay queued). */
    protected static Intent awaitStartedOf(Activity from, Class<?> screen) {
        await(() -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** The item count of the screen's list (R.id.list), -1 while it has no adapter. */
    protected static int items(Activity a) {
        RecyclerView rv = a.findViewById(R.id.list);
        // -1 tells a list without an adapter apart from an empty one (0); a screen without
        // R.id.list throws a NullPointerException.
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /** Measures and lays the list out at phone size (1080x1920), so its visible rows are bound. */
    protected static RecyclerView laidOut(RecyclerView list) {
        // EXACTLY specs fix the size at 1080 by 1920, so rows beyond that height get no view
        // holder, and row then throws a NullPointerException for them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The row view at that adapter position of the list, once laid out. */
    protected static View row(RecyclerView list, int position) {
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row view at that adapter position of the screen's list (R.id.list). */
    protected static View row(Activity a, int position) {
        return row((RecyclerView) a.findViewById(R.id.list), position);
    }

    /** The text of the screen's TextView with that id. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with that id inside the view. */
    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Delivers a push as FCM does and returns the intent its notification opens. */
    protected static Intent push(int notification, String tipo, String id, String title, String text) {
        Bundle data = new Bundle();
        // The same number goes into the notification key and into the lookup below, so the lookup
        // finds the notification only when the service posts it under the id it received.
        data.putString("notification", String.valueOf(notification));
        data.putString("tipo", tipo);
        data.putString("notTipoId", id);
        data.putString("title", title);
        data.putString("text", text);
        Robolectric.setupService(OlympoSoftMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // getSavedIntent returns the intent inside the PendingIntent without sending it. If
        // nothing was posted under that id, getNotification returns null and this line throws.
        return shadowOf(shadowOf(nm).getNotification(notification).contentIntent).getSavedIntent();
    }

    /** Opens Login on a phone where the permissions it asks for are already granted. */
    protected static LoginActivity openLogin(Intent intent) {
        // Set before buildActivity, so they already hold while Login is created.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Returns only once the neighbourhood spinner has an adapter, so fill can select a
        // position in it.
        await(() -> ((SearchableSpinner) login.findViewById(R.id.neighborhood)).getAdapter() != null);
        return login;
    }

    /** Chooses the neighbourhood in Login's spinner and types document and password. */
    protected static void fill(LoginActivity login, int neighborhood, String document, String password) {
        ((SearchableSpinner) login.findViewById(R.id.neighborhood)).setSelection(neighborhood);
        ((TextView) login.findViewById(R.id.document)).setText(document);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // A condition that is already true makes await idle the main looper exactly once, letting
        // listeners posted by the selection and text changes run.
        await(() -> true);
    }

    /** The message text of a dialog. */
    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Juan's session on A-12 as login and property choice leave it. */
    protected static void juan() {
        // Adds the resident and neighbourhood names on top of signIn, for screens that show them.
        signIn(1, "30111222", "clave123", "A-12");
        Data.saveResidentName("Juan Pérez");
        Data.saveNeighborhoodName("Barrio Los Robles");
    }

    /** Starts Home with the caller's intent and waits for its menu. */
    protected static HomeActivity openHome(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        RecyclerView list = home.findViewById(R.id.list);
        await(() -> list.getAdapter() != null);
        while (shadowOf(home).getNextStartedActivity() != null) ; // the permission requests
        // Every queued start was taken off above, so later awaitStarted calls see only the starts
        // the test itself causes.
        return home;
    }

    /** Starts Home as the app does (a plain Intent) and waits for its menu. */
    protected static HomeActivity openHome() {
        return openHome(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    /** The R.id.name texts of the list's rows, in order. */
    protected static List<String> itemNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Each row goes through itemName, which scrolls to it first, so rows far down the list are
        // read as well.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) names.add(itemName(list, i).getText().toString());
        return names;
    }

    /** The R.id.name view of the list's row at that position, scrolled to and laid out. */
    protected static TextView itemName(RecyclerView list, int i) {
        list.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        // A spec of 0 is UNSPECIFIED with size 0, so the list measures itself freely before being
        // laid out at 1000 by 5000.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name);
    }

    /** Clicks the list's row whose R.id.name reads that name. */
    protected static void tap(RecyclerView list, String name) {
        // A missing name gives index -1, for which no view holder exists, so the call below throws
        // a NullPointerException.
        int i = itemNames(list).indexOf(name);
        ((View) itemName(list, i).getParent()).performClick();
    }

    /** Signs in as Juan Pérez (as Login leaves the session), opens Home and taps its "Perfil" item. */
    protected static ProfileActivity openProfile() {
        signIn(1, "30111222", "clave123", "A-12");
        Data.saveNeighborhoodName("Barrio Los Robles");
        Data.saveFCMToken("fcm-juan");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView menu = home.findViewById(R.id.list);
        // Besides the menu, the wait needs StubServer.pushToken(1, "30111222") to be non-null, so
        // the tap comes only after the server holds a push token for that account and document.
        await(() -> menu.getAdapter() != null && StubServer.pushToken(1, "30111222") != null);
        tap(menu, "Perfil");
        Intent intent = awaitStarted(home);
        // Profile is built with the very intent Home started, so it gets whatever extras Home put
        // in it.
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }
}
