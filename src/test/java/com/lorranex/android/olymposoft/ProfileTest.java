/*
 * Robolectric tests of the profile screen: it shows the signed-in resident's fields and a
 * four-item menu, opens password change, logs out through a confirmation dialog, and keeps the PIN
 * dialog across activity recreation. Each test starts from openProfile and drives the screen
 * through tap and itemNames on its RecyclerView. It then checks the started intents, the session
 * fields in Data and the push token StubServer stores for account 1 and this document. Logout
 * effects on the server happen off the main thread, so they are polled with await rather than
 * asserted at once.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.activity.ChangePasswordActivity;
import com.lorranex.android.olymposoft.activity.LoginActivity;
import com.lorranex.android.olymposoft.activity.ProfileActivity;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.fragment.FragmentPinResidente;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubserver.StubServer;

/** J57 open profile, J58 log out. */
public class ProfileTest extends AppTestBase {

    /**
     * The menu is compared as a whole ordered list, so adding, removing or reordering an item
     * fails here; the tap then checks that the password item is wired to ChangePasswordActivity
     * and not only labelled.
     */
    @Test
    public void profileShowsResidentAndItemsWithPin() {
        ProfileActivity profile = openProfile();

        assertEquals("Juan Pérez", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("Dni: 30111222", ((TextView) profile.findViewById(R.id.profile_dni)).getText().toString());
        assertEquals("Barrio Los Robles", ((TextView) profile.findViewById(R.id.profile_country)).getText().toString());
        assertEquals("A-12", ((TextView) profile.findViewById(R.id.profile_address)).getText().toString());
        RecyclerView list = profile.findViewById(R.id.list);
        assertEquals(Arrays.asList("Ajustes de notificaciones", "PIN acceso barreras", "Cambiar contraseña", "Cerrar Sesión"), itemNames(list));

        tap(list, "Cambiar contraseña");
        assertEquals(ChangePasswordActivity.class.getName(), awaitStarted(profile).getComponent().getClassName());
    }

    /**
     * ShadowDialog.getLatestDialog is read right after the tap, so the confirmation must be the
     * newest dialog; if another dialog appeared in between, the cast and the message check would
     * act on it instead.
     */
    private static void confirmLogout(ProfileActivity profile) {
        tap(profile.findViewById(R.id.list), "Cerrar Sesión");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Desea cerrar sesión?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Logout has to do both a local reset and a server call: the session fields are checked as
     * soon as the login intent is seen, while the token removal is polled because it finishes
     * later.
     */
    @Test
    public void logoutClearsPushTokenAndSessionAndOpensLoginInNewTask() {
        ProfileActivity profile = openProfile();
        // The precondition that a token is stored before logout ensures the null awaited at the
        // end comes from the logout itself.
        assertEquals("fcm-juan", StubServer.pushToken(1, "30111222"));

        confirmLogout(profile);

        Intent login = awaitStarted(profile);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Masking with both flags checks that they are set without forbidding other flags;
        // together they make login the only activity in a fresh task, so Back cannot return to the
        // profile.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, login.getFlags() & task);
        assertTrue(profile.isFinishing());
        assertFalse(Data.getLogedIn());
        assertEquals("", Data.getToken());
        assertEquals("", Data.getDocument());
        await(() -> StubServer.pushToken(1, "30111222") == null);
    }

    @Test
    public void logoutOfDisabledResidentOpensLoginWithNotice() {
        ProfileActivity profile = openProfile();
        // Disabling the resident on the stub before confirming makes logout lead to login with a
        // notice extra instead of a plain login.
        StubServer.setResidentEnabled(1, "30111222", false);

        confirmLogout(profile);

        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it; the extra is part of the condition, so the wait lasts until the intent that
        // carries the notice is next.
        await(() -> shadowOf(profile).peekNextStartedActivity() != null
                && shadowOf(profile).peekNextStartedActivity().hasExtra("NoHabiitado"));
        Intent notice = shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("Residente no habilitado para usar app", notice.getStringExtra("NoHabiitado"));
    }

    @Test
    public void logoutWhileOfflineClearsThePushTokenOnceBackOnline() {
        ProfileActivity profile = openProfile();
        // The stub answers the residentepush endpoint with status 0 until changed, so the token
        // removal that logout starts cannot succeed yet.
        StubServer.answering("residentepush", 0, null);

        confirmLogout(profile);
        // the first tries fail while offline
        long failed = System.currentTimeMillis() + 500;
        // Half a second of wall time lets several attempts run and fail; the token must still be
        // stored afterwards, showing nothing was cleared by a failed call.
        await(() -> System.currentTimeMillis() >= failed);
        assertEquals("fcm-juan", StubServer.pushToken(1, "30111222"));
        // Switching the endpoint to 200 lets a later attempt succeed; the final await passes only
        // if the app keeps retrying after the failures.
        StubServer.answering("residentepush", 200, null);

        await(() -> StubServer.pushToken(1, "30111222") == null);
    }

    /**
     * recreate() rebuilds the activity as a configuration change does; the fragment manager
     * restores the PIN dialog fragment, and its cancel button must still dismiss the restored
     * copy.
     */
    @Test
    public void pinDialogOpenWhileRotatedStillCloses() {
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class, openProfile().getIntent()).setup();
        tap(screen.get().findViewById(R.id.list), "PIN acceso barreras");
        // Idling the main looper commits the dialog fragment's transaction before recreation;
        // without it the new instance could restore no fragment.
        shadowOf(Looper.getMainLooper()).idle();

        ProfileActivity rotated = screen.recreate().get();
        // get(0) relies on the PIN dialog being the only fragment attached after recreation.
        FragmentPinResidente dialog = (FragmentPinResidente) rotated.getSupportFragmentManager().getFragments().get(0);
        dialog.requireView().findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty fragment list shows the restored dialog removed its fragment, not only hid its
        // view.
        assertTrue(rotated.getSupportFragmentManager().getFragments().isEmpty());
    }
}
