/*
 * Tests the barrier PIN dialog opened from the profile list. Entering a PIN twice and confirming
 * must send it to the server and show the server's answer in an alert dialog. The stub's
 * quick-access check is then queried directly through PinResindenteService, to prove what the
 * server stored. Token renewal, input validation, cancelling and a server refusal are each covered
 * by one test.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lorranex.android.olymposoft.activity.ProfileActivity;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.fragment.FragmentPinResidente;
import com.lorranex.android.olymposoft.service.PinResindenteService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** J61 barrier PIN, set from the profile's "PIN acceso barreras" item. */
public class PinTest extends AppTestBase {

    /**
     * The tap only schedules the fragment transaction, so the main looper is idled before the
     * fragment list is read. The dialog must not be cancelable, so only its own buttons close it.
     */
    private static FragmentPinResidente openPinDialog(ProfileActivity profile) {
        tap(profile.findViewById(R.id.list), "PIN acceso barreras");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        FragmentPinResidente dialog = (FragmentPinResidente) profile.getSupportFragmentManager().getFragments().get(0);
        assertTrue(!dialog.isCancelable());
        return dialog;
    }

    /**
     * Fills the PIN and confirmation fields and presses save; validation errors or the
     * confirmation dialog follow synchronously.
     */
    private static void enter(FragmentPinResidente dialog, String pin, String confirm) {
        ((EditText) dialog.requireView().findViewById(R.id.editTextPin)).setText(pin);
        ((EditText) dialog.requireView().findViewById(R.id.editTextConfirmarPin)).setText(confirm);
        dialog.requireView().findViewById(R.id.btnGrabar).performClick();
    }

    /** Sets the PIN and answers "SI"; returns the dialog the profile then shows. */
    private static AlertDialog confirmPin(ProfileActivity profile, String pin) {
        FragmentPinResidente dialog = openPinDialog(profile);
        enter(dialog, pin, pin);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Desea confirmar PIN?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After "SI", the confirmation dialog is still the latest until the server answers.
        // Polling for a different latest dialog therefore yields the answer dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** What the quick-access QR's PIN check (GET PinResidente) answers for that PIN. */
    private static String quickAccessCheck(String pin) {
        AtomicReference<String> answer = new AtomicReference<>();
        // Calls the validation service outside any screen. The callback stores the reply's
        // retorno, or "failure" if the call failed, and the test polls until one of them is set.
        PinResindenteService.validarPinResidente(pin, new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                answer.set(response.body().retorno);
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                answer.set("failure");
            }
        });
        await(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void confirmedPinIsGeneratedAndQuickAccessAcceptsIt() {
        ProfileActivity profile = openProfile();

        AlertDialog answer = confirmPin(profile, "4321");

        assertEquals("PIN generado correctamente", shadowOf(answer).getTitle().toString());
        assertEquals("ok", quickAccessCheck("4321"));
        // A different PIN must be refused, which shows the server compares the stored value rather
        // than accepting any PIN.
        assertEquals("PIN incorrecto", quickAccessCheck("1234"));
    }

    @Test
    public void shortOrDifferentPinsAreRefusedAndCancelCloses() {
        ProfileActivity profile = openProfile();
        FragmentPinResidente dialog = openPinDialog(profile);

        // Both fields are too short, and each gets the same error. The next entry has four digits
        // in both fields but they differ, so only a toast is shown and no confirmation dialog
        // appears.
        enter(dialog, "12", "123");
        assertEquals("El PIN tiene que tener 4 dígitos", ((EditText) dialog.requireView().findViewById(R.id.editTextPin)).getError());
        assertEquals("El PIN tiene que tener 4 dígitos", ((EditText) dialog.requireView().findViewById(R.id.editTextConfirmarPin)).getError());
        enter(dialog, "1234", "1235");
        assertEquals("Los PIN no coinciden ", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        dialog.requireView().findViewById(R.id.btnCancel).performClick();
        // Cancelling removes the fragment only after the looper runs. The server must then report
        // that no PIN exists, so nothing was sent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(profile.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals("No tiene PIN generado", quickAccessCheck("1234"));
    }

    @Test
    public void expiredTokenIsRenewedAndThePinSentAgain() {
        ProfileActivity profile = openProfile();
        // Tokens expire after the profile has loaded, so only the PIN request meets the expired
        // token and must renew it and send the PIN again.
        stubserver.StubServer.expireTokens();

        AlertDialog answer = confirmPin(profile, "4321");

        assertEquals("PIN generado correctamente", shadowOf(answer).getTitle().toString());
        assertEquals("ok", quickAccessCheck("4321"));
    }

    @Test
    public void serverRefusalIsShownWithItsLog() {
        ProfileActivity profile = openProfile();
        // The stored password no longer matches the server's, so the request fails. The answer
        // dialog must use the error title and show the server's log as its message.
        Data.savePassword("vieja000");

        AlertDialog answer = confirmPin(profile, "4321");

        assertEquals("Error al generar PIN de acceso.", shadowOf(answer).getTitle().toString());
        assertEquals("Contraseña incorrecta", shadowOf(answer).getMessage().toString());
    }
}
