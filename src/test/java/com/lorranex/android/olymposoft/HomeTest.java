/*
 * Robolectric tests that drive HomeActivity against a stub server and check what a signed-in
 * resident sees and triggers from it. Each test first sets up the session through base-class
 * helpers, may tell StubServer how to answer an endpoint, then opens Home and reads its menu rows,
 * dialogs, fragments, started intents and the requests the stub server recorded. The helpers rows
 * and tap work from the list's adapter rather than from laid-out children, so menu checks do not
 * depend on a layout pass. Session data in Data and the stub server's state are shared by the app
 * and the test, so each test changes the server's behaviour before the call it is meant to affect.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.activity.AuthsActivity;
import com.lorranex.android.olymposoft.activity.CasesActivity;
import com.lorranex.android.olymposoft.activity.ClaimsActivity;
import com.lorranex.android.olymposoft.activity.CommuniqueActivity;
import com.lorranex.android.olymposoft.activity.HomeActivity;
import com.lorranex.android.olymposoft.activity.LoginActivity;
import com.lorranex.android.olymposoft.activity.MovementsActivity;
import com.lorranex.android.olymposoft.activity.NotificationActivity;
import com.lorranex.android.olymposoft.activity.NotificationsActivity;
import com.lorranex.android.olymposoft.activity.ProfileActivity;
import com.lorranex.android.olymposoft.activity.ReservationActivity;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.fragment.FragmentSugerencias;
import com.lorranex.android.olymposoft.model.Home;
import com.lorranex.android.olymposoft.service.HomeService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubserver.StubServer;

public class HomeTest extends AppTestBase {

    /**
     * Document number used both to sign in and, with account 1, to look up the stub server's
     * records for that resident, such as the push token and the enabled flag.
     */
    static final String JUAN = "30111222";

    /** Binds each menu row through the app's adapter; returns the rows' root views. */
    static List<View> rows(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each holder is created for its position's view type and bound off-screen, never
            // attached to the list, so every call returns fresh views; an adapter with no items
            // gives an empty list.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /**
     * Clicks the first row whose name text equals option exactly; if no row matches, the
     * AssertionError names the missing option.
     */
    static void tap(HomeActivity home, String option) {
        for (View row : rows(home))
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(option)) {
                row.performClick();
                return;
            }
        throw new AssertionError("no menu row " + option);
    }

    @Test
    public void homeRefreshesTokenListsOptionsAndRegistersPush() {
        juan();
        // Read before Home opens, so the inequality below shows that Home replaced the stored
        // token.
        String signedIn = Data.getToken();
        // A push token is stored before Home starts so there is one for it to register; the last
        // line waits until the server holds it for this resident.
        Data.saveFCMToken("fcm-juan");
        HomeActivity home = openHome();

        assertNotEquals(signedIn, Data.getToken());
        List<String> names = new ArrayList<>();
        for (View row : rows(home)) {
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
        }
        // The ten names must appear in exactly this order, the order the adapter lists them.
        assertEquals(Arrays.asList("Autorizaciones", "Acceso 24/7", "Notificaciones", "Reservas", "Reclamos",
                "Comunicados", "Movimientos", "Casos", "Perfil", "Sugerencia"), names);
        assertEquals(View.GONE, home.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.floatinbtnPanic).getVisibility());
        assertEquals("Barrio Los Robles", ((TextView) home.findViewById(R.id.country_name)).getText().toString());
        assertEquals("2021.1.1", ((TextView) home.findViewById(R.id.ver_code)).getText().toString());
        assertEquals("S", Data.getAccesoRapido());
        await(() -> "fcm-juan".equals(StubServer.pushToken(1, JUAN)));
    }

    @Test
    public void expiredTokenIsRefreshedAndMenuStillLoads() {
        juan();
        String old = Data.getToken();
        // Tokens are expired after sign-in, so the stored token is rejected when Home first asks
        // for its menu.
        StubServer.expireTokens();
        // As a reservation screen returns to Home: the menu is asked with the stored token first
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        intent.putExtra("notTipoId", "misReservas");
        HomeActivity home = openHome(intent);

        // The token changed and all ten rows still loaded, so the rejected request was repeated
        // with the new token.
        assertNotEquals(old, Data.getToken());
        assertEquals(10, rows(home).size());
        assertEquals(View.GONE, home.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void neighbourhoodWithoutAlertHidesPanicButton() {
        // Account 2 is the second neighbourhood; with it the menu still has ten rows but the panic
        // button is not shown.
        signIn(2, "33444555", "lago123", "L-01");
        HomeActivity home = openHome();
        assertEquals(10, rows(home).size());
        // Checked as not VISIBLE, so either GONE or INVISIBLE passes.
        assertTrue(home.findViewById(R.id.floatinbtnPanic).getVisibility() != View.VISIBLE);
    }

    @Test
    public void logoIsDownloadedShownAndKeptForTheSplash() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted first so the downloaded logo can be written to external
        // storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        juan();
        File logo = new File(Environment.getExternalStorageDirectory(), "AppResidentes/LogoBarrio/Logo1.png");
        // Deleting any kept copy makes this start download the logo again; the wait below ends
        // once the file exists.
        logo.delete();
        HomeActivity home = openHome();
        ImageView countryImage = home.findViewById(R.id.country_image);
        await(logo::exists);
        assertNotNull(countryImage.getDrawable());

        // The next start shows the kept logo on its splash and in the header without downloading
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(96, ((ImageView) again.findViewById(R.id.profile_image_splash)).getDrawable().getIntrinsicWidth());
        assertEquals(96, ((ImageView) again.findViewById(R.id.country_image)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void eachOptionOpensItsScreen() {
        juan();
        HomeActivity home = openHome();
        // Only options that start an activity are listed: the portal link starts a browse intent
        // and the suggestion opens a fragment, both covered by their own tests.
        Object[][] screens = {{"Autorizaciones", AuthsActivity.class}, {"Notificaciones", NotificationsActivity.class},
                {"Reservas", ReservationActivity.class}, {"Reclamos", ClaimsActivity.class},
                {"Comunicados", CommuniqueActivity.class}, {"Movimientos", MovementsActivity.class},
                {"Casos", CasesActivity.class}, {"Perfil", ProfileActivity.class}};
        for (Object[] s : screens) {
            tap(home, (String) s[0]);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent started by its own tap.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals((String) s[0], ((Class<?>) s[1]).getName(), next.getComponent().getClassName());
            if (s[1] == ProfileActivity.class) {
                // The profile screen receives a Bundle under "BUNDLE" whose "arrayListProfile"
                // entry is a list of Home items; their codes must be these three, in this order.
                Bundle bundle = next.getBundleExtra("BUNDLE");
                List<String> codes = new ArrayList<>();
                for (Home h : (ArrayList<Home>) bundle.getSerializable("arrayListProfile")) codes.add(h.getCodigo());
                assertEquals(Arrays.asList("APP_RES_AJUS_NOTIF", "APP_RES_CAMB_PASS", "APP_RES_LOGOUT"), codes);
            }
        }
    }

    @Test
    public void access247OpensThePortalLink() throws Exception {
        juan();
        HomeActivity home = openHome();
        tap(home, "Acceso 24/7");
        Intent browse = awaitStarted(home);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        String url = browse.getData().toString();
        assertTrue(url, url.startsWith("http://www.server.example:8082/portal247?t="));
        // The page is fetched from the stub server at the started URL to show the link's query is
        // accepted and names the neighbourhood and resident.
        String page = new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
        assertTrue(page, page.contains("Barrio Los Robles - Juan Pérez"));
    }

    @Test
    public void panicAlertIsConfirmedAndSent() {
        juan();
        HomeActivity home = openHome();
        home.findViewById(R.id.floatinbtnPanic).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnEnviarAletPanic).performClick();

        // Compared by identity with the confirm dialog, so the wait ends as soon as any newer
        // dialog is shown.
        await(() -> ShadowDialog.getLatestDialog() != confirm);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertTrue(sent.isShowing());
        // The success dialog has a cancel button and no message text view; the failure dialog in
        // the next test is told apart by having textMessage.
        assertNotNull(sent.findViewById(R.id.btnCancelAlertPanic));
        assertEquals(null, sent.findViewById(R.id.textMessage));
        // Exactly one alert reached the server and it carries the resident's name under "nombre".
        assertEquals(1, StubServer.panicAlerts().size());
        assertEquals("Juan Pérez", StubServer.panicAlerts().get(0).get("nombre"));
    }

    @Test
    public void panicAlertRefusedShowsServerTextAndLeavesForLogin() {
        juan();
        HomeActivity home = openHome();
        // The resident is disabled only after Home has loaded, so the refusal comes from the panic
        // request itself.
        StubServer.setResidentEnabled(1, JUAN, false);
        home.findViewById(R.id.floatinbtnPanic).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnEnviarAletPanic).performClick();

        await(() -> ShadowDialog.getLatestDialog() != confirm);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textMessage);
        assertEquals("Residente no habilitado para usar app", message.getText().toString());
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The same server text is passed to LoginActivity under the "NoHabiitado" extra, and no
        // alert was stored.
        assertEquals("Residente no habilitado para usar app", login.getStringExtra("NoHabiitado"));
        assertTrue(StubServer.panicAlerts().isEmpty());
    }

    @Test
    public void suggestionIsCheckedThenSentAndThanked() {
        juan();
        HomeActivity home = openHome();
        tap(home, "Sugerencia");
        await(() -> !home.getSupportFragmentManager().getFragments().isEmpty());
        // The suggestion fragment is the first and only fragment once it is shown.
        FragmentSugerencias dialog = (FragmentSugerencias) home.getSupportFragmentManager().getFragments().get(0);
        View v = dialog.getView();
        assertEquals("Hola! Juan Pérez", ((TextView) v.findViewById(R.id.textViewName)).getText().toString());

        v.findViewById(R.id.btnEnviar).performClick();
        // Validation checks the rating before the text: with neither set only the rating message
        // appears.
        assertEquals("Seleccione una calificación", ShadowToast.getTextOfLatestToast());
        ((RatingBar) v.findViewById(R.id.ratingBar)).setRating(4);
        v.findViewById(R.id.btnEnviar).performClick();
        assertEquals("Ingrese una sugerencia", ShadowToast.getTextOfLatestToast());
        ((TextView) v.findViewById(R.id.editTextSugerencia)).setText("Más luces en la plaza");
        // The counter shows typed characters over the limit: the suggestion text has 21
        // characters, giving "21/120".
        assertEquals("21/120", ((TextView) v.findViewById(R.id.textCanttext)).getText().toString());
        v.findViewById(R.id.btnEnviar).performClick();

        // The thanks dialog is an AlertDialog, unlike the suggestion fragment's own dialog, so the
        // wait ends only when the thanks appear.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Gracias por enviarnos tu sugerencia, esto nos ayudará a mejorar OlimpoSoft.",
                ((TextView) thanks.findViewById(android.R.id.message)).getText().toString());
        // The rating 4 set on the RatingBar is stored by the server as the text "4.0".
        assertEquals("4.0", StubServer.suggestions().get(0).get("valoracion"));
        assertEquals("Más luces en la plaza", StubServer.suggestions().get(0).get("sugerencia"));
    }

    /** Confirms the panic dialog and returns the dialog shown once the answer is handled. */
    static Dialog sendPanic(HomeActivity home) {
        home.findViewById(R.id.floatinbtnPanic).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnEnviarAletPanic).performClick();
        // Compared by identity, so the returned dialog is whichever one follows the confirm,
        // success or failure alike.
        await(() -> ShadowDialog.getLatestDialog() != confirm);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void panicServerErrorShowsTheFailureDialog() {
        juan();
        HomeActivity home = openHome();
        // The panic endpoint answers with status 500 and no body.
        StubServer.answering("panic", 500, null);

        TextView message = sendPanic(home).findViewById(R.id.textMessage);
        assertEquals("Ha ocurrido un error y su aviuso no pudo ser enviado. Intente de nuevo", message.getText().toString());
        // The progress view is hidden again after the error, not left showing.
        assertEquals(View.GONE, home.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void expiredTokenDuringPanicOrPushRegistrationIsRenewedAndSplashHidden() {
        juan();
        Data.saveFCMToken("fcm-juan");
        // Push registration first answers with an error whose log reports an expired token.
        StubServer.answering("residentepush", 200,
                "{\"estado\":\"error\",\"log\":\"Error al obtener entorno de trabajo. Error:Token vencido\",\"retorno\":\"\"}");
        HomeActivity home = openHome();
        View splash = home.findViewById(R.id.splash);
        // The splash is shown while push registration keeps meeting the expired-token error.
        await(() -> splash.getVisibility() == View.VISIBLE);
        // A null body restores the stub's normal answer, after which the token is registered and
        // the splash is hidden again.
        StubServer.answering("residentepush", 200, null);
        await(() -> "fcm-juan".equals(StubServer.pushToken(1, JUAN)));
        assertEquals(View.GONE, splash.getVisibility());

        // With tokens expired again, the panic still succeeds: one alert stored, no failure text,
        // splash still hidden.
        StubServer.expireTokens();
        Dialog sent = sendPanic(home);
        assertNull(sent.findViewById(R.id.textMessage));
        assertEquals(1, StubServer.panicAlerts().size());
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void suggestionLostConnectionHidesProgressAndSaysSo() {
        juan();
        HomeActivity home = openHome();
        tap(home, "Sugerencia");
        await(() -> !home.getSupportFragmentManager().getFragments().isEmpty());
        View v = home.getSupportFragmentManager().getFragments().get(0).getView();
        ((RatingBar) v.findViewById(R.id.ratingBar)).setRating(3);
        ((TextView) v.findViewById(R.id.editTextSugerencia)).setText("Más bancos");
        StubServer.answering("sugerencias", 0, null);
        v.findViewById(R.id.btnEnviar).performClick();

        awaitToast("Ocurrió un error inesperado");
        assertEquals(View.GONE, home.findViewById(R.id.progress).getVisibility());
        assertTrue(StubServer.suggestions().isEmpty());
    }

    @Test
    public void notificationIdOpensTheNotificationAndHomeGoesNoFurther() {
        juan();
        String token = Data.getToken();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("notificationId", "7");
        // Only create runs, so the redirect to the notification screen has to happen during
        // onCreate.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).create().get();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("notificationId"));
        // Home finishes after starting the notification screen, starts nothing more, and leaves
        // the stored token unchanged.
        assertTrue(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(token, Data.getToken());
    }

    @Test
    public void screenKeepsTheCrashLog() throws Exception {
        juan();
        // Clearing the default handler first makes the handler read below the one installed while
        // Home opens.
        Thread.setDefaultUncaughtExceptionHandler(null);
        openHome();
        // The handler is called directly with a test exception rather than by letting a thread
        // crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("falla de prueba"));

        // Exactly one file whose name starts with "olymposoft." must exist in external storage and
        // contain the exception message.
        File[] logs = Environment.getExternalStorageDirectory().listFiles((d, name) -> name.startsWith("olymposoft."));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("falla de prueba"));
    }

    @Test
    public void homeQuerySendsAccountAndToken() {
        // The Retrofit interface is built directly; calling request() builds the HTTP request
        // without sending it.
        HomeService.homeCall service = new Retrofit.Builder().baseUrl("http://www.server.example:8082/webapi/api/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(HomeService.homeCall.class);
        okhttp3.HttpUrl url = service.getHome("1", "abc").request().url();
        // getHome's first argument goes out as the "cuenta" query parameter and the second as
        // "token".
        assertEquals("1", url.queryParameter("cuenta"));
        assertEquals("abc", url.queryParameter("token"));
    }

    @Test
    public void suggestionDialogKeptThroughRotationStillCloses() {
        juan();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The menu has to be loaded before tapping, or tap would find no row.
        await(() -> items(controller.get()) > 0);
        tap(controller.get(), "Sugerencia");
        await(() -> !controller.get().getSupportFragmentManager().getFragments().isEmpty());

        // recreate rebuilds the activity as a configuration change does; the fragment is restored
        // on the new instance with its greeting filled in again.
        HomeActivity home = controller.recreate().get();
        await(() -> !home.getSupportFragmentManager().getFragments().isEmpty());
        View v = home.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("Hola! Juan Pérez", ((TextView) v.findViewById(R.id.textViewName)).getText().toString());
        // The cancel text closes the restored fragment, leaving the fragment manager empty.
        v.findViewById(R.id.textViewCancel).performClick();
        await(() -> home.getSupportFragmentManager().getFragments().isEmpty());
    }
}
