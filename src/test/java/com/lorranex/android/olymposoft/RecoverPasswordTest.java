/*
 * Robolectric tests of the forgot-password flow on the login screen: a document is typed, a
 * channel is chosen in a dialog, and the server's masked answer is shown in another dialog. For
 * the phone channel, an SMS broadcast then fills in the password and signs in. recover drives the
 * choice dialog and returns the dialog found by answer, which scans every shown dialog because
 * other dialogs can be showing at the same time. StubServer.outbox records what the stub sent, so
 * tests check the recipient and channel without a real mail or SMS service.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.lorranex.android.olymposoft.activity.LoginActivity;
import com.lorranex.android.olymposoft.activity.WelcomeActivity;
import com.lorranex.android.olymposoft.data.Data;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Forgot password: choice of channel, by e-mail, by phone with the SMS filled in (J08–J10). */
public class RecoverPasswordTest extends AppTestBase {

    /** Asks for the password with the document typed and the channel ticked; returns the answer dialog. */
    private static Dialog recover(LoginActivity login, String document, int channel) {
        // Only the document matters for recovery; the password argument is left empty.
        fill(login, 1, document, "");
        login.findViewById(R.id.forgot_pass).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        ((RadioButton) choice.findViewById(channel)).setChecked(true);
        choice.findViewById(R.id.btnSi).performClick();
        // The choice dialog must close on "Si" before the answer to the request appears.
        assertTrue(!choice.isShowing());
        // the answer is the app's own dialog with a message (on this host, with no Play services,
        // starting the SMS retriever also shows Google's notice)
        await(() -> answer() != null);
        return answer();
    }

    /**
     * Returns null until a matching dialog is showing, which is what the await in recover polls
     * for; dismissed dialogs are skipped, so an earlier closed answer never matches.
     */
    private static Dialog answer() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.findViewById(android.R.id.message) != null && d.isShowing()) return d;
        return null;
    }

    private static String title(Dialog dialog) {
        // Looks the title up by the AppCompat id, so this works only for androidx AlertDialog
        // instances.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void byEmailShowsTheMaskedAddress() {
        LoginActivity login = openLogin(new Intent());
        // The dialog shows the address masked, while the outbox confirms the full address was the
        // recipient.
        Dialog answer = recover(login, "30111222", R.id.rbEmail);
        assertEquals("Solicitud de recuperación correcta.", title(answer));
        assertEquals("La contraseña se envió a ju********@example.com", message(answer));
        List<Map<String, String>> sent = StubServer.outbox();
        assertEquals("juan.perez@example.com", sent.get(0).get("to"));
    }

    @Test
    public void byPhoneShowsTheMaskedNumberAndTheSmsLogsIn() {
        LoginActivity login = openLogin(new Intent());
        Dialog answer = recover(login, "30111222", R.id.rbTelefon);
        assertEquals("Se envió la contraseña al número: ********7890", message(answer));
        // The outbox entry holds the SMS text; rebroadcasting it under SMS_RETRIEVED_ACTION is how
        // the test hands it to the app's receiver.
        Map<String, String> sms = StubServer.outbox().get(0);
        assertEquals("sms", sms.get("channel"));

        // Play services hands the retrieved SMS to the app as a broadcast
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms.get("text"));
        RuntimeEnvironment.getApplication().sendBroadcast(retrieved);
        // From that message the app puts the password into the field, stores it in Data and signs
        // in, which ends on the welcome screen.
        assertEquals(WelcomeActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertEquals("clave123", ((EditText) login.findViewById(R.id.password)).getText().toString());
        assertEquals("clave123", Data.getPassword());
    }

    @Test
    public void recoveryMistakes() {
        LoginActivity login = openLogin(new Intent());
        login.findViewById(R.id.forgot_pass).performClick();
        // With no document typed, the link only shows a toast and opens no choice dialog.
        assertEquals(login.getString(R.string.fill_all_fields_forgotpass), ShadowToast.getTextOfLatestToast());

        // a resident the server has no e-mail for gets the server's reason
        Dialog answer = recover(login, "28999777", R.id.rbEmail);
        // When the server refuses, its reason becomes both the title and the message of the answer
        // dialog.
        assertEquals("Sin correo registrado", title(answer));
        assertEquals("El residente no tiene un correo cargado", message(answer));

        // "NO" closes the choice and sends nothing
        login.findViewById(R.id.forgot_pass).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        // assertNotSame ensures the latest dialog is a new choice dialog and not the answer left
        // from the previous step.
        assertNotSame(answer, choice);
        choice.findViewById(R.id.btnNO).performClick();
        assertTrue(!choice.isShowing());
        // The outbox is still empty after both the refused e-mail request and "NO", so neither one
        // sent anything.
        assertTrue(StubServer.outbox().isEmpty());
    }
}
