/*
 * Robolectric tests for the home screen's QR quick access. A tap shows a toast when the
 * neighborhood has it off, opens the QR screen directly when no PIN is needed, or shows a PIN
 * dialog whose entry the server checks before CodeQRActivity starts with the PIN. The PIN is
 * stored beforehand through PinResindenteService, the same service the app uses. awaitPinDialog
 * finds the dialog once its view exists, and shownQr decodes the rendered bitmap with ZXing to
 * check what the QR holds. Expired sessions and rotation while the dialog is open are covered as
 * well.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorranex.android.olymposoft.activity.CodeQRActivity;
import com.lorranex.android.olymposoft.activity.HomeActivity;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.fragment.FragmentValidarPinQR;
import com.lorranex.android.olymposoft.service.PinResindenteService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import stubserver.StubServer;

public class HomeQuickAccessTest extends AppTestBase {

    /** Juan's PIN, stored as the profile's PIN screen stores it. */
    private static void juanWithPin(String pin) throws Exception {
        juan();
        JSONObject body = new JSONObject().put("cuenta", Data.getAccount()).put("token", Data.getToken()).put("pin", pin)
                .put("residente", Data.getDocument()).put("contraseña", Data.getPassword());
        // The flag is set on success and on failure alike, so the wait always ends. A failed store
        // shows up later as the PIN being rejected.
        AtomicBoolean done = new AtomicBoolean();
        PinResindenteService.addPinResidente(RequestBody.create(MediaType.parse("application/json"), body.toString()),
                new Callback<Resultado>() {
                    public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                        done.set(true);
                    }

                    public void onFailure(Call<Resultado> call, Throwable t) {
                        done.set(true);
                    }
                });
        await(done::get);
    }

    private static FragmentValidarPinQR awaitPinDialog(HomeActivity home) {
        // A one-element array lets the lambda hand the found dialog back out.
        FragmentValidarPinQR[] found = new FragmentValidarPinQR[1];
        // A fragment is only taken once its view exists, because enterPin reads the fields of that
        // view.
        await(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments())
                if (f instanceof FragmentValidarPinQR && f.getView() != null) found[0] = (FragmentValidarPinQR) f;
            return found[0] != null;
        });
        return found[0];
    }

    private static void enterPin(FragmentValidarPinQR dialog, String pin) {
        ((TextView) dialog.getView().findViewById(R.id.editTextPin)).setText(pin);
        dialog.getView().findViewById(R.id.btnEnviarPin).performClick();
    }

    /** The text of the QR shown by the screen, read back with a QR reader. */
    private static String shownQr(CodeQRActivity screen) throws Exception {
        ImageView codeQR = screen.findViewById(R.id.codeQR);
        await(() -> codeQR.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) codeQR.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The pixels are the ARGB ints getPixels returns. PURE_BARCODE tells ZXing the image holds
        // only the unrotated code, so it reads the rendered bitmap directly.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void pinIsAskedCheckedAndQrShown() throws Exception {
        juanWithPin("4321");
        HomeActivity home = openHome();
        home.findViewById(R.id.btnImagenCodeQR).performClick();

        FragmentValidarPinQR dialog = awaitPinDialog(home);
        // A three-digit PIN is refused locally with an immediate toast. A wrong four-digit PIN is
        // refused only after the server answers, hence awaitToast.
        enterPin(dialog, "432");
        assertEquals("El PIN tiene que tener 4 dígitos", ShadowToast.getTextOfLatestToast());
        enterPin(dialog, "1111");
        awaitToast("El PIN ingresado no es válido");

        // A new tap brings the dialog back so the right PIN can be entered.
        home.findViewById(R.id.btnImagenCodeQR).performClick();
        enterPin(awaitPinDialog(home), "4321");
        Intent next = awaitStarted(home);
        assertEquals(CodeQRActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4321", next.getStringExtra("pin"));

        String qr = shownQr(Robolectric.buildActivity(CodeQRActivity.class, next).setup().get());
        // The QR text must be "##-" followed by at least 40 URL-safe characters. The message
        // argument prints the actual text on failure.
        assertTrue(qr, qr.matches("##-[A-Za-z0-9_-]{40,}"));
    }

    @Test
    public void quickAccessOffShowsToast() {
        // Account 2 has quick access off, so the tap only shows a toast.
        signIn(2, "33444555", "lago123", "L-01");
        HomeActivity home = openHome();
        home.findViewById(R.id.btnImagenCodeQR).performClick();
        assertEquals("Su barrio no tiene habilitado la generacion de codigo QR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPinPostsOpenQrWithoutPin() throws Exception {
        signIn(2, "33444555", "lago123", "L-01");
        HomeActivity home = openHome();
        // Barrio El Lago has no gate post needing a PIN; its quick access is turned on here
        Data.setAccesoRapido("S");
        home.findViewById(R.id.btnImagenCodeQR).performClick();

        Intent next = awaitStarted(home);
        assertEquals(CodeQRActivity.class.getName(), next.getComponent().getClassName());
        // With no PIN needed, the QR screen starts without the "pin" extra.
        assertNull(next.getStringExtra("pin"));
        assertTrue(shownQr(Robolectric.buildActivity(CodeQRActivity.class, next).setup().get()).startsWith("##-"));
    }

    @Test
    public void expiredTokenDuringQrRequestsIsRefreshedAndResumed() throws Exception {
        juanWithPin("4321");
        HomeActivity home = openHome();

        // The token is expired before the tap, so the requests leading to the dialog must refresh
        // it. The splash must end up hidden afterwards.
        StubServer.expireTokens();
        home.findViewById(R.id.btnImagenCodeQR).performClick();
        FragmentValidarPinQR dialog = awaitPinDialog(home);
        assertEquals(View.GONE, home.findViewById(R.id.splash).getVisibility());

        // The token is expired again, so the PIN check itself meets an expired token and must
        // resume after a refresh.
        StubServer.expireTokens();
        enterPin(dialog, "4321");
        Intent next = awaitStarted(home);
        assertEquals(CodeQRActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4321", next.getStringExtra("pin"));
        assertEquals(View.GONE, home.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void pinDialogKeptThroughRotationStillOpensTheQr() throws Exception {
        juanWithPin("4321");
        // The activity is built through a controller so it can be recreated while the dialog is
        // showing.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        await(() -> items(controller.get()) > 0);
        controller.get().findViewById(R.id.btnImagenCodeQR).performClick();
        awaitPinDialog(controller.get());

        // After recreation, the dialog is looked up again in the new activity's fragment manager.
        HomeActivity home = controller.recreate().get();
        enterPin(awaitPinDialog(home), "4321");
        // This waits specifically for a start of CodeQRActivity.
        Intent next = awaitStartedOf(home, CodeQRActivity.class);
        assertEquals("4321", next.getStringExtra("pin"));
        // No fragment may remain after the QR screen starts, so the restored dialog must be
        // dismissed.
        assertTrue(home.getSupportFragmentManager().getFragments().isEmpty());
    }
}
