/*
 * Robolectric tests of the claims list, the claim detail and the create-claim form against
 * StubServer, each starting signed in as a seeded resident at property "A-12". Most tests open the
 * list with openList, which waits for a known row count and keeps the controller in the list
 * field. That field lets tests notice when a result rebuilds the list screen. Detail screens are
 * built from the Intent the list or a push produced. The create form's type and area dialogs are
 * answered through pick.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amulyakhare.textdrawable.TextDrawable;
import com.lorranex.android.olymposoft.activity.ClaimsActivity;
import com.lorranex.android.olymposoft.activity.ClaimsDetailActivity;
import com.lorranex.android.olymposoft.activity.CreateClaimActivity;
import com.lorranex.android.olymposoft.activity.LoginActivity;
import com.lorranex.android.olymposoft.data.Data;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import stubserver.StubServer;

public class ClaimsTest extends AppTestBase {

    /**
     * The seeded claim's date, three days before today at a fixed minus-three-hour offset.
     * Formatted expectations therefore do not depend on the machine's time zone.
     */
    private static final LocalDate SEEDED = LocalDate.now(ZoneOffset.ofHours(-3)).minusDays(3);
    /**
     * Latest list controller. Tests compare list.get() with an earlier instance to detect that the
     * list was rebuilt after an activity result.
     */
    private ActivityController<ClaimsActivity> list;

    @Before
    public void signInJuan() {
        signIn(1, "30111222", "clave123", "A-12");
    }

    @Test
    public void listShowsClaimRowsOrEmptyLabel() {
        ClaimsActivity a = openList(1);
        assertEquals("Luminaria rota", text(row(a, 0), R.id.claimType));
        assertEquals("Mantenimiento", text(row(a, 0), R.id.area));
        // The list shows dates as dd/MM/yyyy. Opening by id from a push shows them as dd-MM-yyyy.
        assertEquals(SEEDED.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(row(a, 0), R.id.date));
        assertTrue(((android.widget.ImageView) row(a, 0).findViewById(R.id.image)).getDrawable() instanceof TextDrawable);

        // Property "B-03" has no claims, so the fresh list shows the empty label.
        Data.saveProperty("B-03");
        openList(0);
    }

    @Test
    public void deleteFromListAfterConfirm() {
        ClaimsActivity a = openList(1);
        row(a, 0).findViewById(R.id.delete_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.confirm_delete_claim), text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deleted row disappears from the same instance. A fresh list afterwards confirms the
        // server no longer returns the claim.
        await(() -> items(a) == 0 && a.findViewById(R.id.tv_empty_claims_list).getVisibility() == View.VISIBLE);
        openList(0);
    }

    @Test
    public void openFromListShowsTheClaim() {
        ClaimsDetailActivity d = openDetailFromList(openList(1));
        assertEquals("Luminaria rota", text(d, R.id.claimDetailName));
        assertEquals("Mantenimiento", text(d, R.id.claimDetailArea));
        assertEquals(SEEDED.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(d, R.id.claimDetailDate));
        assertEquals("Luminaria apagada frente al lote", text(d, R.id.claimDetailObser));
    }

    @Test
    public void backAndUpLeaveADetailOpenedFromTheList() {
        ClaimsActivity a = openList(1);
        ClaimsDetailActivity back = openDetailFromList(a);
        // Marking the detail as not the task root makes back and up behave as for an activity with
        // another below it. On recent Android versions, back on a task root can move the task to
        // the back instead of finishing.
        shadowOf(back).setIsTaskRoot(false);
        back.onBackPressed();
        assertTrue(back.isFinishing());

        ClaimsDetailActivity up = openDetailFromList(a);
        shadowOf(up).setIsTaskRoot(false);
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
    }

    @Test
    public void pushOfTipoRcOpensTheClaimById() {
        ClaimsActivity a = openList(1);
        row(a, 0).performClick();
        // The id the list passes in "id_claim" is reused to build a push that targets the same
        // claim.
        String id = shadowOf(a).getNextStartedActivity().getStringExtra("id_claim");

        Intent push = push(31, "RC", id, "Reclamo", "Su reclamo fue actualizado");
        assertEquals(ClaimsDetailActivity.class.getName(), push.getComponent().getClassName());

        ClaimsDetailActivity d = Robolectric.buildActivity(ClaimsDetailActivity.class, push).setup().get();
        await(() -> text(d, R.id.claimDetailName).equals("Luminaria rota"));
        assertEquals("Mantenimiento", text(d, R.id.claimDetailArea));
        assertEquals(SEEDED.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), text(d, R.id.claimDetailDate));
        assertEquals("Luminaria apagada frente al lote", text(d, R.id.claimDetailObser));
    }

    @Test
    public void deleteFromDetailReturnsToTheListWithoutIt() {
        ClaimsActivity a = openList(1);
        row(a, 0).performClick();
        // Peeking leaves the started Intent in the queue, so openDetailFromList can still take it
        // with getNextStartedActivityForResult. The kept copy is later handed to receiveResult.
        Intent open = shadowOf(a).peekNextStartedActivity();
        ClaimsDetailActivity d = openDetailFromList(a);
        d.findViewById(R.id.deleteButtonDetailClaim).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(d::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());

        shadowOf(a).receiveResult(open, Activity.RESULT_OK, null);
        // The RESULT_OK from the detail makes the list rebuild as a new instance that reloads
        // without the deleted claim.
        await(() -> list.get() != a && items(list.get()) == 0
                && list.get().findViewById(R.id.tv_empty_claims_list).getVisibility() == View.VISIBLE);
    }

    @Test
    public void fileAClaimAndSeeItInTheList() {
        ClaimsActivity a = openList(1);
        a.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(11, started.requestCode);
        // Only create() is run, so clicking type and area before loading ends shows the waiting
        // toasts. The test then waits for the progress view to hide.
        CreateClaimActivity c = Robolectric.buildActivity(CreateClaimActivity.class, started.intent).create().get();
        c.findViewById(R.id.claimType).performClick();
        c.findViewById(R.id.area).performClick();
        assertTrue(ShadowToast.showedToast(c.getString(R.string.waiting_for_claimType)));
        assertTrue(ShadowToast.showedToast(c.getString(R.string.waiting_for_area)));
        await(() -> c.findViewById(R.id.progress).getVisibility() == View.GONE);

        c.findViewById(R.id.create_claim_button).performClick();
        assertEquals(c.getString(R.string.fill_all_mandatory_fields), ShadowToast.getTextOfLatestToast());

        c.findViewById(R.id.claimType).performClick();
        pick(1);
        c.findViewById(R.id.area).performClick();
        pick(0);
        c.findViewById(R.id.date).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 4 is zero-based May. The form shows it unpadded as 5/5/2025, while the list later
        // shows 05/05/2025.
        dp.updateDate(2025, 4, 5);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(c, R.id.date).length() > 0);
        assertEquals("Ruidos molestos", text(c, R.id.claimType));
        assertEquals("Seguridad", text(c, R.id.area));
        assertEquals("5/5/2025", text(c, R.id.date));
        ((TextView) c.findViewById(R.id.observation)).setText("Música alta de noche");
        c.findViewById(R.id.create_claim_button).performClick();
        await(c::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());

        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The new claim is appended after the seeded one, so it is read from row 1.
        await(() -> list.get() != a && items(list.get()) == 2);
        View added = row(list.get(), 1);
        assertEquals("Ruidos molestos", text(added, R.id.claimType));
        assertEquals("Seguridad", text(added, R.id.area));
        assertEquals("05/05/2025", text(added, R.id.date));
    }

    @Test
    public void expiredTokenIsRenewedAndTheListReloaded() {
        StubServer.expireTokens();
        openList(1);
    }

    @Test
    public void disabledResidentDeletingFromDetailIsSentToLogin() {
        ClaimsDetailActivity d = openDetailFromList(openList(1));
        StubServer.setResidentEnabled(1, "30111222", false);
        d.findViewById(R.id.deleteButtonDetailClaim).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the resident is disabled on the server, the delete ends by starting the login
        // screen with the server's message in "NoHabiitado" and clearing the logged-in flag.
        Intent login = awaitStartedOf(d, LoginActivity.class);
        assertEquals("Residente no habilitado para usar app", login.getStringExtra("NoHabiitado"));
        assertFalse(Data.getLogedIn());
    }

    @Test
    public void httpErrorOnTheListOrADeleteShowsTheFailPanelWhoseRetryRepeatsIt() {
        // An HTTP 500 on the claims table makes the list show its fail panel. The retry button
        // repeats the same load once the stub answers 200 again.
        StubServer.answering("tablas?tabla=ASOCIADOS_RECLAMOS", 500, null);
        list = Robolectric.buildActivity(ClaimsActivity.class).setup();
        ClaimsActivity a = list.get();
        await(() -> a.findViewById(R.id.contentFailApp).getVisibility() == View.VISIBLE);
        StubServer.answering("tablas?tabla=ASOCIADOS_RECLAMOS", 200, null);
        a.findViewById(R.id.btnFailApp).performClick();
        await(() -> items(a) == 1);

        // The same panel serves a failed delete. Its retry repeats the delete, not just the load,
        // so the list ends with 0 items.
        StubServer.answering("reclamos", 500, null);
        row(a, 0).findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> a.findViewById(R.id.contentFailApp).getVisibility() == View.VISIBLE);
        StubServer.answering("reclamos", 200, null);
        a.findViewById(R.id.btnFailApp).performClick();
        await(() -> items(a) == 0);
    }

    @Test
    public void refusedTokenRenewalWhileDeletingFromDetailShowsTheRetryPanel() {
        ClaimsDetailActivity d = openDetailFromList(openList(1));
        StubServer.expireTokens();
        // Tokens are expired and the stored password is wrong, so the renewal is refused. The
        // detail must show the retry panel with the progress view hidden.
        Data.savePassword("otra");
        d.findViewById(R.id.deleteButtonDetailClaim).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> d.findViewById(R.id.contentFailApp).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, d.findViewById(R.id.progress).getVisibility());

        Data.savePassword("clave123");
        d.findViewById(R.id.btnFailApp).performClick();
        // With the right password restored, retry completes the delete, and the detail finishes
        // with RESULT_OK.
        await(d::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
    }

    @Test
    public void claimByIdAfterAnExpiredTokenIsShownAndAnUnknownOneIsTold() {
        ClaimsActivity a = openList(1);
        row(a, 0).performClick();
        String id = shadowOf(a).getNextStartedActivity().getStringExtra("id_claim");
        StubServer.expireTokens();
        ClaimsDetailActivity d = Robolectric.buildActivity(ClaimsDetailActivity.class,
                push(31, "RC", id, "Reclamo", "Su reclamo fue actualizado")).setup().get();
        await(() -> text(d, R.id.claimDetailName).equals("Luminaria rota"));

        // An id the server does not know ends in a toast instead of a filled detail.
        Robolectric.buildActivity(ClaimsDetailActivity.class, push(32, "RC", "999", "Reclamo", "Su reclamo fue actualizado")).setup();
        awaitToast("No se encontró el reclamo");
    }

    @Test
    public void rotatingAfterPickingAsksForTheTypeAndAreaAgain() {
        ActivityController<CreateClaimActivity> create = Robolectric.buildActivity(CreateClaimActivity.class).setup();
        CreateClaimActivity c = create.get();
        await(() -> c.findViewById(R.id.progress).getVisibility() == View.GONE);
        c.findViewById(R.id.claimType).performClick();
        pick(1);
        c.findViewById(R.id.area).performClick();
        pick(0);
        ((TextView) c.findViewById(R.id.date)).setText("5/5/2025");
        ((TextView) c.findViewById(R.id.observation)).setText("Música alta de noche");

        // After recreation the type and area are blank and must be picked again, while the date
        // text survives.
        create.recreate();
        CreateClaimActivity r = create.get();
        await(() -> r.findViewById(R.id.progress).getVisibility() == View.GONE);
        r.findViewById(R.id.create_claim_button).performClick();
        assertEquals(r.getString(R.string.fill_all_mandatory_fields), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(r, R.id.claimType));
        assertEquals("5/5/2025", text(r, R.id.date));

        r.findViewById(R.id.claimType).performClick();
        pick(1);
        r.findViewById(R.id.area).performClick();
        pick(0);
        r.findViewById(R.id.create_claim_button).performClick();
        await(r::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the list as the home menu does and waits for the given number of rows (0: the empty label). */
    private ClaimsActivity openList(int rows) {
        list = Robolectric.buildActivity(ClaimsActivity.class).setup();
        ClaimsActivity a = list.get();
        if (rows == 0) await(() -> a.findViewById(R.id.tv_empty_claims_list).getVisibility() == View.VISIBLE);
        else await(() -> items(a) == rows);
        return a;
    }

    private ClaimsDetailActivity openDetailFromList(ClaimsActivity a) {
        row(a, 0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Rows start the detail for a result with request code 11, the same code the create button
        // uses.
        assertEquals(11, started.requestCode);
        return Robolectric.buildActivity(ClaimsDetailActivity.class, started.intent).setup().get();
    }

    private static void pick(int item) {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Builds the item's view from the dialog's own adapter, so the click reaches the list's
        // item listener with a real view for that position.
        lv.performItemClick(lv.getAdapter().getView(item, null, lv), item, item);
    }
}
