/*
 * Two Robolectric tests of WelcomeActivity, each after signIn as account 1. The first stores a
 * neighbourhood name and checks that the title shows it, and that the logo view gets a controller
 * whose description holds the expected request fragment. It then checks that continue finishes the
 * screen and opens PickPropertyActivity. The second sets the stub server to answer the cuentalogo
 * call with status 500. It checks that the logo is left without a controller and that continue
 * still leads to PickPropertyActivity.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorranex.android.olymposoft.activity.PickPropertyActivity;
import com.lorranex.android.olymposoft.activity.WelcomeActivity;
import com.lorranex.android.olymposoft.data.Data;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/** Welcome between login and property (J12). */
public class WelcomeTest extends AppTestBase {

    @Test
    public void showsNeighbourhoodAndLogoThenContinuesToPickProperty() {
        signIn(1, "30111222", "clave123", null);
        Data.saveNeighborhoodName("Barrio Los Robles");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent()).setup().get();

        assertEquals("Barrio Los Robles", ((TextView) welcome.findViewById(R.id.tv_title_1)).getText().toString());
        SimpleDraweeView logo = welcome.findViewById(R.id.im_welcome);
        await(() -> logo.getController() != null);
        // The controller's own text is the failure message, so a mismatch shows what was actually
        // requested.
        assertTrue(logo.getController().toString(), logo.getController().toString().contains("ENTIDAD=CUENTA&CLAVE=1&"));

        welcome.findViewById(R.id.bt_continue).performClick();
        assertTrue(welcome.isFinishing());
        assertEquals(PickPropertyActivity.class.getName(), awaitStarted(welcome).getComponent().getClassName());
    }

    @Test
    public void logoAnsweredWithAnHttpErrorLeavesTheDefaultAndContinues() {
        signIn(1, "30111222", "clave123", null);
        StubServer.answering("cuentalogo", 500, null);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent()).setup().get();
        // the logo's answer arrives
        long answered = System.currentTimeMillis() + 1000;
        // The condition only turns true once a second has passed; this wait is time-based because
        // the check that follows is that nothing was set.
        await(() -> System.currentTimeMillis() >= answered);

        assertNull(((SimpleDraweeView) welcome.findViewById(R.id.im_welcome)).getController());
        welcome.findViewById(R.id.bt_continue).performClick();
        assertEquals(PickPropertyActivity.class.getName(), awaitStarted(welcome).getComponent().getClassName());
    }
}
