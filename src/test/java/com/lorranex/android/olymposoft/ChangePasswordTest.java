/*
 * Tests of the change-password screen against StubServer. Helpers fill the three fields and press
 * the button. Each outcome is checked through the toast, whether the screen finishes, and a real
 * token request made with a given password. That request shows which password the server accepts
 * afterwards. The login helper writes the login mode and password into Data, so it replaces
 * whatever the app had stored.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.lorranex.android.olymposoft.activity.ChangePasswordActivity;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.service.TokenService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import stubserver.StubServer;

/** J59 change password (started from Profile's item with a plain Intent). */
public class ChangePasswordTest extends AppTestBase {

    private static ChangePasswordActivity open() {
        signIn(1, "30111222", "clave123", "A-12");
        return Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)).setup().get();
    }

    /**
     * Sets the current, new and confirmation fields in that order, then presses the change button.
     */
    private static void submit(ChangePasswordActivity screen, String current, String fresh, String confirm) {
        ((TextView) screen.findViewById(R.id.tv_current_password)).setText(current);
        ((TextView) screen.findViewById(R.id.tv_new_password)).setText(fresh);
        ((TextView) screen.findViewById(R.id.tv_confirm_new_password)).setText(confirm);
        screen.findViewById(R.id.bt_change_password).performClick();
    }

    /** The server's answer to the app's own login (token request) with that password: "ok" or the error log. */
    private static String login(String password) {
        // Forces password login mode and stores the candidate password, which the token request
        // then sends.
        Data.saveLoginMode(0);
        Data.savePassword(password);
        AtomicReference<String> answer = new AtomicReference<>();
        TokenService.TokenRequestService.refreshToken(new Callback<TokenResult>() {
            @Override
            public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
                String estado = response.body().getResultado().estado;
                // Reduces the answer to "ok" on success, otherwise to the server's log text, so
                // tests compare one string. A transport failure gives "failure".
                answer.set(estado.equals("ok") ? estado : response.body().getResultado().log);
            }

            @Override
            public void onFailure(Call<TokenResult> call, Throwable t) {
                answer.set("failure");
            }
        });
        await(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void emptyFieldOrDifferentConfirmationIsRefusedAndNothingSent() {
        ChangePasswordActivity screen = open();

        // An empty new password and then a mismatched confirmation are refused with local toasts.
        // The final login with the old password proves no change reached the server.
        submit(screen, "clave123", "", "nueva999");
        assertEquals("Complete todos los campos", ShadowToast.getTextOfLatestToast());
        submit(screen, "clave123", "nueva999", "nueva998");
        assertEquals("Las contraseñas no coinciden", ShadowToast.getTextOfLatestToast());

        assertFalse(screen.isFinishing());
        assertEquals("ok", login("clave123"));
    }

    @Test
    public void changedPasswordIsTheOneTheNextLoginNeeds() {
        ChangePasswordActivity screen = open();

        submit(screen, "clave123", "nueva999", "nueva999");

        awaitToast("La contraseña se cambió correctamente");
        assertTrue(screen.isFinishing());
        // After a successful change, the server rejects the old password and accepts the new one.
        assertEquals("Documento o contraseña incorrectos", login("clave123"));
        assertEquals("ok", login("nueva999"));
    }

    @Test
    public void afterExpiredTokenTheChangeIsSentAgain() {
        ChangePasswordActivity screen = open();
        // Expiring the tokens before submitting means the change only succeeds if the app renews
        // the token and sends the request again.
        StubServer.expireTokens();

        submit(screen, "clave123", "nueva999", "nueva999");

        awaitToast("La contraseña se cambió correctamente");
        assertTrue(screen.isFinishing());
        assertEquals("ok", login("nueva999"));
    }

    @Test
    public void wrongCurrentPasswordShowsServerLogAndStays() {
        ChangePasswordActivity screen = open();

        submit(screen, "otra000", "nueva999", "nueva999");

        awaitToast("La contraseña actual es incorrecta");
        assertFalse(screen.isFinishing());
        assertEquals("ok", login("clave123"));
    }

    @Test
    public void qrLoginKeepsTheServersNewKey() {
        ChangePasswordActivity screen = open();
        Data.saveLoginMode(1);
        // Switches to QR login with the key taken from the QR text. For
        // "residente:30111222;clave:K;cuenta:1", split(";")[1] is "clave:K" and the substring
        // drops "clave:", leaving K.
        Data.savePassword(StubServer.qrText(1, "30111222").split(";")[1].substring("clave:".length()));

        submit(screen, "clave123", "nueva999", "nueva999");

        awaitToast("La contraseña se cambió correctamente");
        // After the change, the key the app stored must equal the one now in the server's QR text,
        // so the next QR login works.
        assertEquals("residente:30111222;clave:" + Data.getPassword() + ";cuenta:1", StubServer.qrText(1, "30111222"));
    }
}
