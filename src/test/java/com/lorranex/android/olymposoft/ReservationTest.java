/*
 * Robolectric tests of reservations: the list rows and empty label, deleting from the list or the
 * detail, opening a detail from the list or from a push by id, and creating one through the
 * installation list. They also cover recovery from expired sessions, server errors and lost
 * connectivity. Every test signs in first in the @Before method. openList keeps its controller in
 * list, so later checks can see a list that replaced itself after a result, and openDetailFromList
 * keeps its started intent in opened to pass back through receiveResult. Expected dates are built
 * from TODAY, and the stub's data persists within a test, so a list opened later sees changes made
 * through an earlier one.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amulyakhare.textdrawable.TextDrawable;
import com.lorranex.android.olymposoft.activity.CreateReservationActivity;
import com.lorranex.android.olymposoft.activity.HomeActivity;
import com.lorranex.android.olymposoft.activity.InstallActivity;
import com.lorranex.android.olymposoft.activity.ReservationActivity;
import com.lorranex.android.olymposoft.activity.ReservationDetailActivity;
import com.lorranex.android.olymposoft.data.Data;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import stubserver.StubServer;

public class ReservationTest extends AppTestBase {

    /**
     * A fixed UTC-3 offset makes TODAY independent of the host's time zone; every expected date is
     * computed from it.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneOffset.ofHours(-3));
    /**
     * Zero-padded day/month/year, the form the screens show dates in.
     */
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * Overwritten by each openList call; later awaits compare list.get() with an older instance to
     * see that the list was replaced.
     */
    private ActivityController<ReservationActivity> list;
    /**
     * Intent of the detail last opened from the list, later handed back to the list as the
     * result's source.
     */
    private Intent opened;

    @Before
    public void signInJuan() {
        signIn(1, "30111222", "clave123", "A-12");
    }

    @Test
    public void listShowsReservationRowsOrEmptyLabel() {
        ReservationActivity a = openList(2);
        View tennis = row(a, 0);
        assertEquals("Cancha de tenis", text(tennis, R.id.reservationType));
        assertEquals("Fecha: " + DMY.format(TODAY.plusDays(2)) + " 10:00", text(tennis, R.id.reservationDate));
        assertEquals("Tiempo reservado: 1 hs", text(tennis, R.id.reservationDuration));
        assertEquals("Estado: Pendiente", text(tennis, R.id.reservationState));
        assertTrue(((ImageView) tennis.findViewById(R.id.image)).getDrawable() instanceof TextDrawable);
        // The second row's different state shows each row uses its own reservation's state.
        assertEquals("Estado: Confirmado", text(row(a, 1), R.id.reservationState));

        // Saving another property changes what the list loads; the stub has no reservations for
        // it, so openList(0) waits on the empty label.
        Data.saveProperty("B-03");
        openList(0);
    }

    @Test
    public void deleteFromListAfterConfirm() {
        ReservationActivity a = openList(2);
        // Only the positive button of the confirmation sends the delete; the row count drops once
        // the toast shows the server accepted it.
        row(a, 0).findViewById(R.id.delete_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.confirm_delete_Reservation), text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("Reserva eliminada");
        assertEquals(1, items(a));
        assertEquals("Salón de usos múltiples", text(row(a, 0), R.id.reservationType));
        // A freshly opened list with one row shows the delete reached the stub, not only the
        // adapter.
        openList(1);
    }

    @Test
    public void openFromListShowsAllExtrasStateColourAndImage() {
        // Every field here comes from the 9 extras openDetailFromList checks, plus the state
        // colour and the cached image for installation 1.
        ReservationDetailActivity d = openDetailFromList(openList(2), 1);
        assertEquals("Salón de usos múltiples", text(d, R.id.reservationDetailName));
        assertEquals("1500", text(d, R.id.reservationDetailPrec));
        assertEquals("Salón con cocina y parrilla para 40 personas", text(d, R.id.reservationDetailDescription));
        assertEquals("Confirmado", text(d, R.id.reservationDetailState));
        assertEquals(DMY.format(TODAY.plusDays(7)) + " 20:00", text(d, R.id.reservationDetailDate));
        assertEquals("3", text(d, R.id.reservationDetailDuration));
        assertEquals("Cumpleaños", text(d, R.id.reservationDetailObservation));
        assertEquals(d.getColor(R.color.colorStateConfir),
                ((ColorDrawable) d.findViewById(R.id.linearLayoutContentState).getBackground()).getColor());
        awaitInstallationImage(d.findViewById(R.id.imagenInstallation), "1");
    }

    @Test
    public void pushOfTipoRaRnRrOpensTheReservationById() {
        // idOfRow taps a row and reads id_reservation from the started intent without building the
        // detail.
        String id = idOfRow(openList(2), 0);
        // RN, RR and RA all target the detail screen with the reservation id as notTipoId.
        for (String tipo : new String[]{"RN", "RR", "RA"}) {
            Intent open = push(tipo, id);
            assertEquals(ReservationDetailActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(id, open.getStringExtra("notTipoId"));
        }
        // Started from the push, the detail has only the id and loads the reservation from the
        // server, so the name is polled until that load finishes.
        ReservationDetailActivity d = Robolectric.buildActivity(ReservationDetailActivity.class, push("RA", id)).setup().get();
        await(() -> text(d, R.id.reservationDetailName).equals("Cancha de tenis"));
        assertEquals("Pendiente", text(d, R.id.reservationDetailState));
        assertEquals("Partido de dobles", text(d, R.id.reservationDetailObservation));
        assertEquals(d.getColor(R.color.colorStatePendi),
                ((ColorDrawable) d.findViewById(R.id.linearLayoutContentState).getBackground()).getColor());
        awaitInstallationImage(d.findViewById(R.id.imagenInstallation), "2");
    }

    @Test
    public void deleteFromDetailReturnsToTheListWithoutIt() {
        ReservationActivity a = openList(2);
        ReservationDetailActivity d = openDetailFromList(a, 0);
        // Deleting from the detail finishes it with RESULT_OK; the list is then given that result
        // through receiveResult and is expected to reload as a new instance.
        d.findViewById(R.id.deleteButtonDetailRecer).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(d::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertTrue(ShadowToast.showedToast("Reserva eliminada"));

        shadowOf(a).receiveResult(opened, Activity.RESULT_OK, null);
        // The wait needs both a new instance and a single row, because the old instance still
        // shows two.
        await(() -> list.get() != a && items(list.get()) == 1);
        assertEquals("Salón de usos múltiples", text(row(list.get(), 0), R.id.reservationType));
    }

    @Test
    public void newReservationFromInstallationListRefusesOverlapThenShowsInList() {
        ReservationActivity a = openList(2);
        a.findViewById(R.id.fab).performClick();
        // The floating button starts the installation list for result with request code 12; each
        // result is passed back by hand with receiveResult, since separately built activities get
        // no results from each other.
        ShadowActivity.IntentForResult toInstall = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(12, toInstall.requestCode);
        InstallActivity inst = Robolectric.buildActivity(InstallActivity.class, toInstall.intent).setup().get();
        await(() -> items(inst) == 2);
        View tennis = row(inst, 1);
        assertEquals("Cancha de tenis", text(tennis, R.id.installationType));
        assertEquals("Cancha de polvo de ladrillo con iluminación", text(tennis, R.id.installationDescrip));
        assertEquals("0", text(tennis, R.id.installationCosto));
        // The row's image comes from the download cache for installation 2, as in the detail
        // tests.
        awaitInstallationImage(tennis.findViewById(R.id.imageTypeInstallation), "2");

        tennis.performClick();
        ShadowActivity.IntentForResult toCreate = shadowOf(inst).getNextStartedActivityForResult();
        assertEquals(14, toCreate.requestCode);
        CreateReservationActivity c = Robolectric.buildActivity(CreateReservationActivity.class, toCreate.intent).setup().get();
        assertEquals("Cancha de tenis", text(c, R.id.textViewInstallation));
        assertEquals("0", text(c, R.id.textViewCosto));
        assertTrue(((ImageView) c.findViewById(R.id.imagenViewCreateReservation)).getDrawable() instanceof BitmapDrawable);

        c.findViewById(R.id.create_reservation_button).performClick();
        // Submitting with no date, hour or duration only shows the mandatory-fields toast and
        // sends nothing.
        assertEquals(c.getString(R.string.fill_all_mandatory_fields), ShadowToast.getTextOfLatestToast());

        LocalDate day = TODAY.plusDays(2);
        c.findViewById(R.id.date).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence getMonthValue() - 1; a March day is passed
        // as month 2.
        dp.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 10:30 for 2 hours runs to 12:30 and overlaps the pending tennis booking at 10:00 for 1
        // hour on the same day, so the server refuses it and the screen stays open.
        setHour(c, 10, 30);
        assertEquals(DMY.format(day), text(c, R.id.date));
        ((TextView) c.findViewById(R.id.editextDuration)).setText("2");
        ((TextView) c.findViewById(R.id.reservationOnservation)).setText("Torneo");
        c.findViewById(R.id.create_reservation_button).performClick();
        awaitToast("La instalación no está disponible en ese horario");
        assertFalse(c.isFinishing());

        // 14:00 to 16:00 clears that booking, so the same form now creates the reservation.
        setHour(c, 14, 0);
        assertEquals("14:00", text(c, R.id.hour));
        c.findViewById(R.id.create_reservation_button).performClick();
        await(c::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // Results are chained back by hand: creation to the installation list, which finishes with
        // RESULT_OK itself, then that list to the reservation list, which reloads.
        shadowOf(inst).receiveResult(toCreate.intent, Activity.RESULT_OK, null);
        assertTrue(inst.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(inst).getResultCode());

        shadowOf(a).receiveResult(toInstall.intent, Activity.RESULT_OK, null);
        await(() -> list.get() != a && items(list.get()) == 3);
        // The new day-2 14:00 booking lands at row 1, between the day-2 10:00 tennis booking and
        // the day-7 hall booking, matching date and time order.
        View added = row(list.get(), 1);
        assertEquals("Cancha de tenis", text(added, R.id.reservationType));
        assertEquals("Fecha: " + DMY.format(day) + " 14:00", text(added, R.id.reservationDate));
        assertEquals("Tiempo reservado: 2 hs", text(added, R.id.reservationDuration));
        assertEquals("Estado: Pendiente", text(added, R.id.reservationState));
    }

    @Test
    public void appFailureRetryHidesItsPanelAndReloads() {
        StubServer.expireTokens();
        // With tokens expired and a wrong stored password, renewal fails and the app-failure panel
        // shows; the right password is restored before the retry so renewal then succeeds.
        Data.savePassword("otra");
        ReservationActivity a = Robolectric.buildActivity(ReservationActivity.class).setup().get();
        await(() -> a.findViewById(R.id.contentFailApp).getVisibility() == View.VISIBLE);

        Data.savePassword("clave123");
        a.findViewById(R.id.btnFailApp).performClick();
        // The panel is hidden as soon as the button is pressed, before the reload finishes.
        assertEquals(View.GONE, a.findViewById(R.id.contentFailApp).getVisibility());
        await(() -> items(a) == 2);
    }

    @Test
    public void expiredTokenWhileLoadingByIdReloadsItAndDeletesNothing() {
        String id = idOfRow(openList(2), 0);
        // Expired before the by-id load, which must renew and retry; openList(2) afterwards checks
        // that both reservations still exist.
        StubServer.expireTokens();
        ReservationDetailActivity d = Robolectric.buildActivity(ReservationDetailActivity.class, push("RA", id)).setup().get();
        await(() -> text(d, R.id.reservationDetailName).equals("Cancha de tenis"));
        openList(2);
    }

    @Test
    public void unknownIdFromPushGoesHomeWithNotTipoIdAsText() {
        // The stub has no reservation 999, so the detail goes home passing the id on and shows a
        // toast naming it.
        ReservationDetailActivity d = Robolectric.buildActivity(ReservationDetailActivity.class, push("RR", "999")).setup().get();
        Intent home = awaitStartedOf(d, HomeActivity.class);
        assertEquals("999", home.getStringExtra("notTipoId"));
        assertTrue(ShadowToast.showedToast("No se encontro ninguna reserva con el número: 999"));
    }

    @Test
    public void expiredTokenOnInstallationListIsRenewedAndReloaded() {
        // The stored password is still right here, so the installation list renews its session
        // alone and reloads.
        StubServer.expireTokens();
        InstallActivity inst = Robolectric.buildActivity(InstallActivity.class).setup().get();
        await(() -> items(inst) == 2);
        assertEquals("Salón de usos múltiples", text(row(inst, 0), R.id.installationType));
    }

    @Test
    public void refusedTokenRenewalShowsTheFailureViewAndItsRetryGoesOn() {
        StubServer.expireTokens();
        Data.savePassword("otra");
        InstallActivity inst = Robolectric.buildActivity(InstallActivity.class).setup().get();
        await(() -> inst.findViewById(R.id.contentFailApp).getVisibility() == View.VISIBLE);
        Data.savePassword("clave123");
        inst.findViewById(R.id.btnFailApp).performClick();
        await(() -> items(inst) == 2);

        row(inst, 1).performClick();
        // The create screen is built from getNextStartedActivity, which ignores the request code.
        CreateReservationActivity c = Robolectric.buildActivity(CreateReservationActivity.class, shadowOf(inst).getNextStartedActivity()).setup().get();
        ((TextView) c.findViewById(R.id.date)).setText(DMY.format(TODAY.plusDays(3)));
        ((TextView) c.findViewById(R.id.hour)).setText("09:00");
        ((TextView) c.findViewById(R.id.editextDuration)).setText("1");
        // Expiring again with a wrong password makes the create request fail into the failure
        // panel; its retry submits the same filled form once the password is restored.
        StubServer.expireTokens();
        Data.savePassword("otra");
        c.findViewById(R.id.create_reservation_button).performClick();
        await(() -> c.findViewById(R.id.contentFailApp).getVisibility() == View.VISIBLE);
        Data.savePassword("clave123");
        c.findViewById(R.id.btnFailApp).performClick();
        await(c::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
    }

    @Test
    public void deleteRefusedByTheServerHidesProgressAndSaysWhy() {
        ReservationActivity stale = openList(2);
        // Both lists load the same two reservations; deleting through the second leaves the first
        // showing a row the server no longer has.
        ReservationActivity a = openList(2);
        row(a, 0).findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("Reserva eliminada");

        row(stale, 0).findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the stale row is refused by the server; its reason is shown, the progress view
        // hidden and both rows kept.
        awaitToast("No se encontro ninguna reserva");
        assertEquals(View.GONE, stale.findViewById(R.id.progress).getVisibility());
        assertEquals(2, items(stale));
    }

    @Test
    public void loadByIdIsRepeatedFromEitherFailureView() {
        String id = idOfRow(openList(2), 0);
        // A 500 answer leads to the app-failure panel; below, status 0 with no active network
        // leads to the connection panel, and each panel's button repeats the same load.
        StubServer.answering("reservasid", 500, null);
        ReservationDetailActivity d = Robolectric.buildActivity(ReservationDetailActivity.class, push("RA", id)).setup().get();
        await(() -> d.findViewById(R.id.contentFailApp).getVisibility() == View.VISIBLE);

        StubServer.answering("reservasid", 0, null);
        // With a null active network the device looks offline to the app's connectivity check.
        shadowOf((ConnectivityManager) d.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        d.findViewById(R.id.btnFailApp).performClick();
        await(() -> d.findViewById(R.id.contentInternet).getVisibility() == View.VISIBLE);

        StubServer.answering("reservasid", 200, null);
        d.findViewById(R.id.btnFailInternet).performClick();
        await(() -> text(d, R.id.reservationDetailName).equals("Cancha de tenis"));
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the list as the home menu does and waits for the given number of rows (0: the empty label). */
    private ReservationActivity openList(int rows) {
        // Replacing list on every call keeps list.get() pointed at the newest list even while an
        // older one is alive.
        list = Robolectric.buildActivity(ReservationActivity.class).setup();
        ReservationActivity a = list.get();
        // Zero rows waits on the empty label instead of a count, since a list still loading also
        // has zero items.
        if (rows == 0) await(() -> a.findViewById(R.id.tv_empty_Recervation_list).getVisibility() == View.VISIBLE);
        else await(() -> items(a) == rows);
        return a;
    }

    private ReservationDetailActivity openDetailFromList(ReservationActivity a, int position) {
        row(a, position).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(12, started.requestCode);
        // The list hands the detail exactly 9 extras; a change in that count fails here.
        assertEquals(9, started.intent.getExtras().size());
        opened = started.intent;
        return Robolectric.buildActivity(ReservationDetailActivity.class, started.intent).setup().get();
    }

    private String idOfRow(ReservationActivity a, int position) {
        row(a, position).performClick();
        return shadowOf(a).getNextStartedActivity().getStringExtra("id_reservation");
    }

    /** Delivers a push as FCM does and returns the intent its notification opens. */
    private static Intent push(String tipo, String id) {
        // Notification id, title and text stay fixed; only tipo and the reservation id vary.
        return push(41, tipo, id, "Reserva", "Novedades de su reserva");
    }

    private static void setHour(CreateReservationActivity c, int hour, int minute) {
        c.findViewById(R.id.hour).performClick();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour picker must use 24-hour mode; the expected text is %02d:%02d, so 9:05 reads
        // "09:05".
        assertTrue(shadowOf(tp).getIs24HourView());
        tp.updateTime(hour, minute);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(c, R.id.hour).equals(String.format("%02d:%02d", hour, minute)));
    }

    /** The image comes from GetImagen.aspx and is cached as <ext>/AppResidentes/instalaciones/1_<id>.png. */
    private static void awaitInstallationImage(ImageView image, String installation) {
        // Cache path under external storage; installation "2" is cached as
        // AppResidentes/instalaciones/1_2.png.
        File cached = new File(Environment.getExternalStorageDirectory(), "AppResidentes/instalaciones/1_" + installation + ".png");
        await(() -> image.getDrawable() instanceof BitmapDrawable && cached.exists());
        // Checking the width as well as the file ties the shown bitmap to the downloaded image,
        // not just to any bitmap.
        assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
