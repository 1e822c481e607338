/*
 * Exercises the notification list, the single-notification screen and the notification settings
 * against the stub server, each run starting signed in as resident 1 with property "A-12". Screens
 * are built with Robolectric and polled until the stub's asynchronous answers are shown. The
 * private helpers read the server directly through the web API, using the app's stored URL, token
 * and account. They find a notification's id and the settings the server has saved, so the UI
 * results can be compared with server state.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lorranex.android.olymposoft.activity.HomeActivity;
import com.lorranex.android.olymposoft.activity.NotificationActivity;
import com.lorranex.android.olymposoft.activity.NotificationSettingsActivity;
import com.lorranex.android.olymposoft.activity.NotificationsActivity;
import com.lorranex.android.olymposoft.data.Data;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import stubserver.StubServer;

public class NotificationTest extends AppTestBase {

    @Before
    public void signInJuan() {
        // Runs before every test, so each test begins with a valid token, password and property in
        // Data.
        signIn(1, "30111222", "clave123", "A-12");
    }

    @Test
    public void listShowsNotificationsNewestFirstOrEmptyLabel() {
        NotificationsActivity a = open(NotificationsActivity.class, null);
        assertEquals(3, items(a));
        assertEquals("Reserva confirmada", text(row(a, 0), R.id.title));
        assertEquals("Autorización de ingreso de ANA LOPEZ", text(row(a, 1), R.id.title));
        assertEquals("Corte de agua", text(row(a, 2), R.id.title));
        // The expected date is computed at a fixed UTC-3 offset, so it matches the third row only
        // if the list formats its dates in that offset too. The regex accepts any hh:mm time
        // before the date.
        String twoDaysAgo = LocalDateTime.now(ZoneOffset.ofHours(-3)).minusDays(2).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        assertTrue(text(row(a, 2), R.id.date).matches("\\d\\d:\\d\\d - " + twoDaysAgo));
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty_notification_list).getVisibility());

        // A second resident with no notifications is signed in. The screen is built directly
        // rather than through open(), because open() waits for at least one row and would never
        // return.
        signIn(1, "35222333", "lucia321", "A-12");
        NotificationsActivity empty = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        await(() -> empty.findViewById(R.id.tv_empty_notification_list).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aCallOpenedFromTheListShowsTheAcceptRejectBlock() {
        NotificationsActivity a = open(NotificationsActivity.class, null);
        // Row 1 is the entry-authorisation call, which must open the detail screen with the
        // accept/reject block instead of the plain text block.
        row(a, 1).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());

        NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class, next).setup().get();
        assertEquals("Llamado autorización de ingreso.", text(n, R.id.notification_title));
        assertTrue(text(n, R.id.notification_subtitle).matches("\\d\\d:\\d\\d - \\d\\d-\\d\\d-\\d{4}"));
        assertEquals(View.VISIBLE, n.findViewById(R.id.contentAceptarRechazar).getVisibility());
        assertEquals(View.GONE, n.findViewById(R.id.contentNotification).getVisibility());
        assertEquals("ANA LOPEZ", text(n, R.id.namePerIngre));
        assertEquals("20333444", text(n, R.id.dniPers));
        assertEquals("Guardia principal", text(n, R.id.puesto));
        assertEquals("Visita", text(n, R.id.typeAuto));
    }

    @Test
    public void aPushOpensTheNotificationByIdAndBackGoesToTheList() throws Exception {
        // A push carries only the notification id, so the id is looked up on the server first.
        NotificationActivity n = openById(id("Corte de agua"));
        assertEquals(View.VISIBLE, n.findViewById(R.id.contentNotification).getVisibility());
        assertEquals("El jueves se corta el agua de 9 a 13 hs.", text(n, R.id.descripNotificaion));

        n.onBackPressed();
        Intent list = shadowOf(n).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), list.getComponent().getClassName());
        // Back from a pushed notification must start the list explicitly, passing status "false",
        // and back from that list must start the home screen.
        assertEquals("false", list.getStringExtra("status"));
        NotificationsActivity l = open(NotificationsActivity.class, list);
        l.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExpiredTokenIsRenewedBeforeOpeningById() throws Exception {
        // The id is read while the token is still valid, because get() sends the current token.
        String id = id("Reserva confirmada");
        StubServer.expireTokens();
        String old = Data.getToken();
        openById(id);
        // Opening succeeded with a token different from the one before, so the screen renewed the
        // expired token before fetching.
        assertTrue(!old.equals(Data.getToken()));
    }

    @Test
    public void settingsShowSavedValuesAndTogglesAreSavedOnBack() throws Exception {
        NotificationSettingsActivity s = open(NotificationSettingsActivity.class, null);
        assertEquals("Recibir ingresos", text(row(s, 1), R.id.nameNotification));
        assertEquals("Avisos de ingresos a su propiedad", text(row(s, 1), R.id.idDescripNotification));
        // "S S N" is the three switches in row order: on, on, off.
        assertEquals("S S N", switches(s));

        row(s, 1).findViewById(R.id.switchItems).performClick();
        row(s, 2).findViewById(R.id.switchItems).performClick();
        // Toggling rows 1 and 2 changes only the screen. The changes must be sent when back is
        // pressed, and the server's record is then polled until it lists the two changed types
        // with their new values.
        s.onBackPressed();
        assertTrue(s.isFinishing());
        await(() -> saved().equals("3=S 2=N"));

        // A fresh screen must reload the saved state, with the two flipped switches giving "S N
        // S".
        assertEquals("S N S", switches(open(NotificationSettingsActivity.class, null)));
    }

    @Test
    public void settingsLoadAgainAfterTheTokenIsRenewed() {
        StubServer.expireTokens();
        assertEquals("S S N", switches(open(NotificationSettingsActivity.class, null)));
    }

    @Test
    public void aRefusedRenewalEndsTheListProgress() {
        StubServer.expireTokens();
        // Changing the stored password makes the token renewal fail. The screen is built directly
        // because no rows will ever arrive, and the progress indicator must still be hidden after
        // the error toast.
        Data.savePassword("otra");
        NotificationsActivity a = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        awaitToast("Lo sentimos, no se pudo obtener el token de sesión.");
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aDroppedRenewalOffersTheRetryThatLoadsTheSettings() {
        StubServer.expireTokens();
        // The stub's token call is set to answer with status 0 and no body. That answer must bring
        // up the failure panel with its retry button. After the stub is set back to 200, one retry
        // must load all three settings.
        StubServer.answering("token", 0, null);
        NotificationSettingsActivity s = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        await(() -> s.findViewById(R.id.contentFailApp).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, s.findViewById(R.id.progress).getVisibility());

        StubServer.answering("token", 200, null);
        s.findViewById(R.id.btnFailApp).performClick();
        await(() -> items(s) == 3);
        assertEquals("S S N", switches(s));
    }

    @Test
    public void aRowViewReusedForAnotherTypeReportsNoToggle() {
        NotificationSettingsActivity s = open(NotificationSettingsActivity.class, null);
        RecyclerView list = s.findViewById(R.id.list);
        // laidOut is the inherited helper applied before taking the view holder; position 0's
        // holder is reused for position 2's data, whose switch is off.
        RecyclerView.ViewHolder first = laidOut(list).findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(first, 2); // as scrolling reuses a row's view
        assertFalse(((Switch) first.itemView.findViewById(R.id.switchItems)).isChecked());

        // Only one real click follows the rebinding. The expected saved string therefore shows
        // whether binding the reused view also recorded a change.
        row(s, 1).findViewById(R.id.switchItems).performClick();
        s.onBackPressed();
        await(() -> saved().equals("3=N 2=N"));
    }

    @Test
    public void retryAfterAnAppFailureReloadsListAndSettings() {
        // The working URL is kept so that it can be restored before each retry.
        String url = Data.getUrlVersion();
        for (Class<? extends Activity> screen : java.util.List.of(NotificationsActivity.class, NotificationSettingsActivity.class)) {
            // Each screen in turn is built while the stored URL points to an unreachable server,
            // so its first load must show the failure panel. Restoring the URL and pressing retry
            // must fill three rows and hide the panel again.
            Data.saveUrlVersion("http://www.server.example:8089");
            Activity a = Robolectric.buildActivity(screen).setup().get();
            await(() -> a.findViewById(R.id.contentFailApp).getVisibility() == View.VISIBLE);

            Data.saveUrlVersion(url);
            a.findViewById(R.id.btnFailApp).performClick();
            await(() -> items(a) == 3);
            assertEquals(View.GONE, a.findViewById(R.id.contentFailApp).getVisibility());
        }
    }

    /**
     * Builds the detail screen the way a push would, passing only "notificationId". It then waits
     * until the title is filled, which means the fetch, and any token renewal before it, has
     * finished.
     */
    private static NotificationActivity openById(String id) {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class);
        push.putExtra("notificationId", id);
        NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class, push).setup().get();
        await(() -> !text(n, R.id.notification_title).isEmpty());
        return n;
    }

    /** The server's id of Juan's notification with that title (as a push carries it). */
    private static String id(String title) throws Exception {
        // Scans the resident's notification rows for an exact title match. A missing title fails
        // the test with an AssertionError naming the title.
        for (JsonElement e : get("Tablas?tabla=NOTIFICACIONES_RESIDENTES"))
            if (e.getAsJsonObject().get("title").getAsString().equals(title)) return e.getAsJsonObject().get("id").getAsString();
        throw new AssertionError(title);
    }

    /** What the server holds for Juan's changed settings, as "type=value ...". */
    private static String saved() {
        StringBuilder b = new StringBuilder();
        try {
            for (JsonElement e : get("ResidentesConfiguracion/GetNotificacionesResidentesAjustes?"))
                b.append(b.length() == 0 ? "" : " ").append(e.getAsJsonObject().get("TNO_CODIGO").getAsString())
                        .append('=').append(e.getAsJsonObject().get("NRA_VALOR").getAsString());
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked, so saved() can be called inside the await
            // conditions without a throws clause.
            throw new AssertionError(e);
        }
        return b.toString();
    }

    /**
     * Builds the request from the stored URL, the "/webapi/api/" prefix, the path, token and
     * account. A path ending in "?" is joined with no separator, and any other path gets "&", so
     * "Tablas?tabla=X" becomes "…Tablas?tabla=X&token=…&cuenta=…". The stream is closed by
     * try-with-resources, and the reply's "data" array is returned.
     */
    private static JsonArray get(String path) throws Exception {
        URL url = new URL(Data.getUrlVersion() + "/webapi/api/" + path + (path.endsWith("?") ? "" : "&")
                + "token=" + Data.getToken() + "&cuenta=" + Data.getAccount());
        try (InputStream in = url.openStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("data");
        }
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        // Waits for the first row, so the assertions that follow see loaded data; callers
        // expecting an empty or failed load must build the screen themselves.
        await(() -> items(a) > 0);
        return a;
    }

    /**
     * Encodes each row's switch as "S" when checked and "N" otherwise, separated by spaces, over
     * all rows the list currently holds.
     */
    private static String switches(Activity a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < items(a); i++)
            b.append(i == 0 ? "" : " ").append(((Switch) row(a, i).findViewById(R.id.switchItems)).isChecked() ? "S" : "N");
        return b.toString();
    }
}
