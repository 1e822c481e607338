/*
 * Checks the property-choice screen shown after login. One property must be saved and the screen
 * must go straight home. Two properties are listed as radio buttons, and the chosen one is saved
 * only once a button is checked. A resident disabled on the server is sent back to login. HTTP
 * errors and refusals leave the screen open with an error toast. Each test signs in with no
 * property, so the screen has to choose one itself.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorranex.android.olymposoft.activity.HomeActivity;
import com.lorranex.android.olymposoft.activity.LoginActivity;
import com.lorranex.android.olymposoft.activity.PickPropertyActivity;
import com.lorranex.android.olymposoft.data.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Pick the property after login (J13–J14). */
public class PickPropertyTest extends AppTestBase {

    /**
     * Uses an empty intent, so the screen runs with no extras.
     */
    private static PickPropertyActivity open() {
        return Robolectric.buildActivity(PickPropertyActivity.class, new Intent()).setup().get();
    }

    @Test
    public void aSinglePropertyGoesStraightHome() {
        signIn(1, "28999777", "maria456", null);
        PickPropertyActivity pick = open();
        assertEquals(HomeActivity.class.getName(), awaitStarted(pick).getComponent().getClassName());
        assertTrue(pick.isFinishing());
        // The only property is stored without any user action.
        assertEquals("C-07", Data.getProperty());
    }

    @Test
    public void twoPropertiesAreListedAndTheChosenOneIsSaved() {
        signIn(1, "30111222", "clave123", null);
        PickPropertyActivity pick = open();
        RadioGroup group = pick.findViewById(R.id.radio_group);
        await(() -> group.getChildCount() == 2);
        assertEquals("Manzana: A Lote: 12\nJuan Pérez", ((RadioButton) group.getChildAt(0)).getText().toString());
        assertEquals("Manzana: B Lote: 03\nJuan Pérez", ((RadioButton) group.getChildAt(1)).getText().toString());
        // The button is enabled before a choice is made, but clicking it with no radio checked
        // must leave the screen open.
        assertTrue(pick.findViewById(R.id.bt_pick_property).isEnabled());
        pick.findViewById(R.id.bt_pick_property).performClick(); // nothing chosen yet
        assertFalse(pick.isFinishing());

        ((RadioButton) group.getChildAt(1)).setChecked(true);
        pick.findViewById(R.id.bt_pick_property).performClick();
        assertEquals(HomeActivity.class.getName(), awaitStarted(pick).getComponent().getClassName());
        assertTrue(pick.isFinishing());
        // Checking the second entry ("Manzana: B Lote: 03") saves "B-03", the block letter and lot
        // number joined by a dash.
        assertEquals("B-03", Data.getProperty());
    }

    @Test
    public void aResidentDisabledMeanwhileIsSentBackToLogin() {
        signIn(1, "30111222", "clave123", null);
        // The resident is disabled on the stub only after sign-in, so the refusal arrives with the
        // property request itself.
        StubServer.setResidentEnabled(1, "30111222", false);
        PickPropertyActivity pick = open();
        Intent next = awaitStarted(pick);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The extra key "NoHabiitado" is matched exactly as the login screen reads it, and it
        // carries the server's reason.
        assertEquals("Residente no habilitado para usar app", next.getStringExtra("NoHabiitado"));
        assertTrue(ShadowToast.showedToast(pick.getString(R.string.error_get_property)));
    }

    @Test
    public void anHttpErrorHidesTheSplashAndSaysSo() {
        signIn(1, "30111222", "clave123", null);
        // A 500 on the property table must hide the splash, or the screen would stay covered.
        StubServer.answering("tablas?tabla=PROPIEDADESRESIDENTE", 500, null);
        PickPropertyActivity pick = open();
        awaitToast(pick.getString(R.string.error_get_property));
        assertEquals(View.GONE, pick.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void aRefusedResidentWhoseNewLoginGetsAnHttpErrorStays() {
        signIn(1, "30111222", "clave123", null);
        // The property table answers 200 but with an error state whose log reports an invalid
        // resident. The following login attempt then gets a 500 from the token call.
        StubServer.answering("tablas?tabla=PROPIEDADESRESIDENTE", 200,
                "{\"resultado\":{\"estado\":\"error\",\"log\":\"Error al obtener entorno de trabajo. Error:Residente no válido\"}}");
        StubServer.answering("token", 500, null);
        PickPropertyActivity pick = open();
        awaitToast(pick.getString(R.string.error_get_property));
        // the new login's answer arrives
        long answered = System.currentTimeMillis() + 1000;
        // Waits one second of wall time so the new login's failing answer can be handled before
        // the check that the screen did not finish.
        await(() -> System.currentTimeMillis() >= answered);
        assertFalse(pick.isFinishing());
    }
}
