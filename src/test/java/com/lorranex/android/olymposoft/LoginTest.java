/*
 * Robolectric tests of LoginActivity and ScanQRActivity against the stub server: the neighbourhood
 * list, manual login, input and server errors, the skip to Home for a stored session, QR login and
 * broadcast and SMS handling. Manual logins fill the form and click the sign-in button; QR logins
 * open the scanner from the login screen, feed it decoded text through scan, then hand the
 * scanner's result back to the login screen with receiveResult, as the platform would. After each
 * successful login the session fields stored in Data are checked.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.widget.EditText;
import android.widget.SpinnerAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lorranex.android.olymposoft.activity.HomeActivity;
import com.lorranex.android.olymposoft.activity.LoginActivity;
import com.lorranex.android.olymposoft.activity.NotificationActivity;
import com.lorranex.android.olymposoft.activity.ScanQRActivity;
import com.lorranex.android.olymposoft.activity.WelcomeActivity;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.dialog.DialogResNotHability;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubserver.StubServer;

/** Login (J02–J05) and QR login (J07). */
public class LoginTest extends AppTestBase {

    @Test
    public void neighbourhoodListLoadsAndTheChoiceIsUsedToLogIn() {
        LoginActivity login = openLogin(new Intent());
        SpinnerAdapter adapter = ((SearchableSpinner) login.findViewById(R.id.neighborhood)).getAdapter();
        // The first entry is a header, not a neighbourhood, so the two neighbourhoods sit at
        // positions 1 and 2.
        assertEquals(3, adapter.getCount());
        assertEquals("BARRIOS", adapter.getItem(0));
        assertEquals("Barrio Los Robles", adapter.getItem(1));
        assertEquals("Barrio El Lago", adapter.getItem(2));
        assertTrue(ShadowToast.showedToast(login.getString(R.string.neighborhood_info_downloaded)));

        // Position 2 is chosen, and the login then stores account 2 with that neighbourhood's
        // name.
        fill(login, 2, "33444555", "lago123");
        assertEquals("http://www.server.example:8082", Data.getUrlVersion());
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(WelcomeActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertEquals(2, Data.getAccount());
        assertEquals("Barrio El Lago", Data.getNeighborhoodName());
    }

    @Test
    public void manualLoginSavesTheSessionAndOpensWelcome() {
        LoginActivity login = openLogin(new Intent());
        fill(login, 1, "30111222", "clave123");
        login.findViewById(R.id.email_sign_in_button).performClick();

        Intent next = awaitStarted(login);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The login screen finishes once Welcome starts, and all the session fields are saved by
        // then.
        assertTrue(login.isFinishing());
        assertFalse(Data.getToken().isEmpty());
        assertEquals("Juan Pérez", Data.getResidentName());
        assertEquals("1001", Data.getResident());
        assertEquals("30111222", Data.getDocument());
        assertEquals("clave123", Data.getPassword());
        assertEquals(1, Data.getAccount());
        assertEquals("Barrio Los Robles", Data.getNeighborhoodName());
        // The manual path stores login mode 2, the same value the QR path stores below.
        assertEquals(2, Data.getLoginMode());
    }

    @Test
    public void loginMistakes() {
        LoginActivity login = openLogin(new Intent());
        fill(login, 1, "30111222", "");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // An empty password is rejected with a toast before any request is sent.
        assertEquals(login.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());

        // the keyboard's action on the password field logs in as the button does
        ((EditText) login.findViewById(R.id.password)).setText("otra");
        ((EditText) login.findViewById(R.id.password)).onEditorAction(R.id.login);
        // A wrong password gives the server's message as a toast, and the screen stays open.
        awaitToast("Documento o contraseña incorrectos");
        assertFalse(login.isFinishing());

        fill(login, 1, "27000111", "pedro789");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // A resident who is not enabled gets DialogResNotHability naming the document, and no
        // activity is started.
        await(() -> ShadowDialog.getLatestDialog() instanceof DialogResNotHability);
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("documento 27000111"));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void loggedInResidentGoesStraightHome() {
        // With a session already stored, the login screen does not wait for input.
        signIn(1, "30111222", "clave123", "A-12");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("notification", "7")).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The "notification" extra is forwarded to Home as "notificationId", and login finishes.
        assertEquals("7", next.getStringExtra("notificationId"));
        assertTrue(login.isFinishing());
    }

    /** Hands the decoded text to the scanner view as its decoder thread does with a camera frame. */
    static void scan(ScanQRActivity activity, String text) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner)).getBarcodeView();
        // resultHandler is a private field of BarcodeView, so it is read by reflection.
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        // Sending zxing_decode_succeeded with a BarcodeResult to that handler makes the view
        // report the text as if a camera frame had been decoded; the image fields are left null.
        Message.obtain((android.os.Handler) handler.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        await(() -> true);
    }

    static ScanQRActivity openScanner(LoginActivity login) {
        // the beep each read plays: a short sound for the media player
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        login.findViewById(R.id.imageQR).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
        // The scanner is started for a result with request code 1, and the same intent is also the
        // next started activity.
        assertEquals(1, forResult.requestCode);
        assertEquals(forResult.intent, shadowOf(login).getNextStartedActivity());
        // The scanner is built from the exact intent login started, so its result can be returned
        // to login.
        return Robolectric.buildActivity(ScanQRActivity.class, forResult.intent).setup().get();
    }

    @Test
    public void qrLoginReturnsToLoginWhichOpensWelcome() throws Exception {
        LoginActivity login = openLogin(new Intent());
        ScanQRActivity scanner = openScanner(login);
        String qr = StubServer.qrText(1, "30111222");
        scan(scanner, qr);

        await(scanner::isFinishing);
        // The scanner finishes with RESULT_OK and an intent marked "qrLogon", and the session is
        // already saved before login sees it.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertTrue(result.getBooleanExtra("qrLogon", false));
        assertEquals("Juan Pérez", Data.getResidentName());
        assertEquals("1001", Data.getResident());
        assertEquals("Barrio Los Robles", Data.getNeighborhoodName());
        assertEquals("30111222", Data.getDocument());
        // The stored password is the text between ";clave:" and ";cuenta:", and the 7 skips
        // ";clave:"; for "residente:X;clave:abc;cuenta:1" that is "abc".
        assertEquals(qr.substring(qr.indexOf(";clave:") + 7, qr.indexOf(";cuenta:")), Data.getPassword());
        assertEquals(2, Data.getLoginMode());

        // The scanner's result is handed to login as the platform would, and login then opens
        // Welcome and finishes.
        shadowOf(login).receiveResult(new Intent(login, ScanQRActivity.class), Activity.RESULT_OK, result);
        assertEquals(WelcomeActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void qrMistakes() throws Exception {
        LoginActivity login = openLogin(new Intent());
        ScanQRActivity scanner = openScanner(login);
        scan(scanner, "https://example.com/no-es-un-acceso");
        // Text that is not an access code is rejected with a toast at once, with no wait.
        assertEquals(scanner.getString(R.string.invalid_qr), ShadowToast.getTextOfLatestToast());

        // a QR printed before the password changed
        scan(scanner, "residente:30111222;clave:K0000000000000000;cuenta:1");
        awaitToast(scanner.getString(R.string.qr_error));
        // The scanner stays open after a refused login, so another code can be read.
        assertFalse(scanner.isFinishing());

        // a resident who is not enabled is sent back to a fresh Login, which tells them so
        scan(scanner, StubServer.qrText(1, "27000111"));
        // A resident who is not enabled makes the scanner start a fresh LoginActivity and finish;
        // opening that intent shows the not-enabled dialog naming the document.
        Intent next = awaitStarted(scanner);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(scanner.isFinishing());
        openLogin(next);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogResNotHability);
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("documento 27000111"));
    }

    @Test
    public void qrReadWhoseLoginFailsSaysSoAndCanBeReadAgain() throws Exception {
        LoginActivity login = openLogin(new Intent());
        ScanQRActivity scanner = openScanner(login);
        String qr = StubServer.qrText(1, "30111222");

        // a dropped connection, then an HTTP error: each read says so and the same QR may be read again
        for (int status : new int[]{0, 500}) {
            StubServer.answering("residenteacceso", status, null);
            // The toast count is taken before each read because the message matches the previous
            // read's, so only a rise in the count shows a new toast.
            int toasts = ShadowToast.shownToastCount();
            scan(scanner, qr);
            await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(scanner.getString(R.string.qr_error), ShadowToast.getTextOfLatestToast());
            assertFalse(scanner.isFinishing());
        }

        // With the normal answer restored, the same QR logs in and the scanner finishes with
        // RESULT_OK.
        StubServer.answering("residenteacceso", 200, null);
        scan(scanner, qr);
        await(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
    }

    @Test
    public void onlyTheLoginOnScreenOpensNotificationsAndTakesTheSms() {
        // Overlay drawing and the runtime permissions are granted up front.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        // back on screen a second time, one broadcast opens one notification screen
        LoginActivity login = screen.pause().resume().get();

        // sendBroadcastSync delivers at once; one broadcast must start exactly one
        // NotificationActivity, even after the pause and resume, and a second read finds nothing.
        LocalBroadcastManager.getInstance(login).sendBroadcastSync(new Intent("update-message"));
        assertEquals(NotificationActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(login).getNextStartedActivity());

        // once closed, an SMS no longer fills it in and logs in
        screen.pause().stop().destroy();
        // After destroy, the SMS pushed through ObservableObject must leave the password field
        // empty.
        LoginActivity.ObservableObject.getInstance().updateValue(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> clave123como contraseña para ingresar a Barrio Los Robles"));
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
    }
}
