package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.activity.ChangePasswordActivity;
import com.lorranex.android.olymposoft.activity.HomeActivity;
import com.lorranex.android.olymposoft.activity.LoginActivity;
import com.lorranex.android.olymposoft.activity.ProfileActivity;
import com.lorranex.android.olymposoft.data.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** J57 open profile, J58 log out. */
public class ProfileTest extends AppTestBase {

    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) names.add(row(list, i).getText().toString());
        return names;
    }

    private static TextView row(RecyclerView list, int i) {
        list.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name);
    }

    static void tap(RecyclerView list, String name) {
        int i = rows(list).indexOf(name);
        ((View) row(list, i).getParent()).performClick();
    }

    /** Signs in as Juan Pérez (as Login leaves the session), opens Home and taps its "Perfil" item. */
    static ProfileActivity openProfile() {
        signIn(1, "30111222", "clave123", "A-12");
        Data.saveNeighborhoodName("Barrio Los Robles");
        Data.saveFCMToken("fcm-juan");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView menu = home.findViewById(R.id.list);
        await(() -> menu.getAdapter() != null && StubServer.pushToken(1, "30111222") != null);
        tap(menu, "Perfil");
        Intent intent = awaitStarted(home);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    @Test
    public void profileShowsResidentAndItemsWithPin() {
        ProfileActivity profile = openProfile();

        assertEquals("Juan Pérez", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("Dni: 30111222", ((TextView) profile.findViewById(R.id.profile_dni)).getText().toString());
        assertEquals("Barrio Los Robles", ((TextView) profile.findViewById(R.id.profile_country)).getText().toString());
        assertEquals("A-12", ((TextView) profile.findViewById(R.id.profile_address)).getText().toString());
        RecyclerView list = profile.findViewById(R.id.list);
        assertEquals(Arrays.asList("Ajustes de notificaciones", "PIN acceso barreras", "Cambiar contraseña", "Cerrar Sesión"), rows(list));

        tap(list, "Cambiar contraseña");
        assertEquals(ChangePasswordActivity.class.getName(), awaitStarted(profile).getComponent().getClassName());
    }

    private static void confirmLogout(ProfileActivity profile) {
        tap(profile.findViewById(R.id.list), "Cerrar Sesión");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Desea cerrar sesión?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logoutClearsPushTokenAndSessionAndOpensLoginInNewTask() {
        ProfileActivity profile = openProfile();
        assertEquals("fcm-juan", StubServer.pushToken(1, "30111222"));

        confirmLogout(profile);

        Intent login = awaitStarted(profile);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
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
        StubServer.setResidentEnabled(1, "30111222", false);

        confirmLogout(profile);

        await(() -> shadowOf(profile).peekNextStartedActivity() != null
                && shadowOf(profile).peekNextStartedActivity().hasExtra("NoHabiitado"));
        Intent notice = shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("Residente no habilitado para usar app", notice.getStringExtra("NoHabiitado"));
    }
}
