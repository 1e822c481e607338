/*
 * Drives the new-neighbourhood request screen reached from login. A click on the login link starts
 * the screen from the captured intent. An empty submit must set an error on each of the four
 * fields and send nothing. A filled submit must store one lead on the stub server and show a
 * thank-you dialog, and the dialog's positive button must finish the screen.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorranex.android.olymposoft.activity.LoginActivity;
import com.lorranex.android.olymposoft.activity.NeighborhoodNew;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.StubServer;

/** Request for a new neighbourhood from Login (J11). */
public class NeighborhoodNewTest extends AppTestBase {

    /**
     * Writes value into the TextView with that id when value is non-null, then returns the view's
     * error text, or null when none is set; passing null only reads the error.
     */
    private static String text(NeighborhoodNew screen, int id, String value) {
        TextView field = screen.findViewById(id);
        if (value != null) field.setText(value);
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void emptyFieldsAreMarkedAndASentRequestIsThanked() {
        LoginActivity login = openLogin(new Intent());
        login.findViewById(R.id.nuevoBarrio).performClick();
        // Robolectric only records the intent the click started, so the screen is built from that
        // intent to receive the same extras.
        Intent started = shadowOf(login).getNextStartedActivity();
        NeighborhoodNew screen = Robolectric.buildActivity(NeighborhoodNew.class, started).setup().get();

        screen.findViewById(R.id.btnAcepted).performClick();
        assertEquals("Ingrese el nombre del barrio", text(screen, R.id.nameNeighborhoodAutoComplete, null));
        assertEquals("Ingrese su nombre", text(screen, R.id.nameUserAutoComplete, null));
        assertEquals("Ingrese código de área", text(screen, R.id.textArea, null));
        assertEquals("Ingrese su teléfono", text(screen, R.id.telUserAutoComplete, null));
        // No lead may reach the server while any field is empty.
        assertTrue(StubServer.leads().isEmpty());

        text(screen, R.id.nameNeighborhoodAutoComplete, "Barrio Las Acacias");
        text(screen, R.id.nameUserAutoComplete, "Ana López");
        text(screen, R.id.textArea, "351");
        text(screen, R.id.telUserAutoComplete, "4567890");
        screen.findViewById(R.id.btnAcepted).performClick();

        // Sending is asynchronous, so the test polls for the dialog before reading it.
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Solicitud enviada", ((TextView) thanks.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Ana López gracias por confiar en nosotros, nos comunicaremos a la brevedad.", message(thanks));
        Map<String, String> lead = StubServer.leads().get(0);
        assertEquals("Barrio Las Acacias", lead.get("barrio"));
        // The stored phone joins area code and number: "351" followed by "4567890" gives
        // "3514567890".
        assertEquals("3514567890", lead.get("telefono"));

        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog must end the screen; this is polled rather than asserted at once.
        await(screen::isFinishing);
    }
}
