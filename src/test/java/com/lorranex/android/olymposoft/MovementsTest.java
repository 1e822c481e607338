/*
 * Robolectric tests of MovementsActivity and FilterAuthMovementActivity against the stub server,
 * with a session signed in for property "A-12" before each test; switching the stored property to
 * "B-03" gives empty results. open builds the screen and waits until its progress view is hidden,
 * and rows reads the list adapter's count, with -1 meaning no adapter yet. Date ranges are changed
 * through the real date picker dialogs via pickDate, and a filter round trip opens the filter from
 * the intent Movements started, then feeds the filter's result back to Movements with
 * receiveResult. Several tests turn on Robolectric's real spinner selection and call settle so
 * selections are reported after layout.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.lorranex.android.olymposoft.activity.FilterAuthMovementActivity;
import com.lorranex.android.olymposoft.activity.MovementsActivity;
import com.lorranex.android.olymposoft.data.Data;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import stubserver.StubServer;

public class MovementsTest extends AppTestBase {

    /**
     * Every expected date is taken at one fixed offset of UTC−3, not the machine's zone, so a run
     * near midnight does not move the test's idea of today.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneOffset.ofHours(-3));

    @Before
    public void session() throws Exception {
        signIn(1, "30111222", "clave123", "A-12");
        // Robolectric quits background loopers after each test, so Picasso's singleton (and its
        // dispatcher thread) is dropped for a fresh one built on this test's application.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Setting the static field to null makes the next Picasso use build a new singleton.
        singleton.set(null, null);
    }

    /** Lets pending layout passes run (spinner selections are reported from layout). */
    private static void settle() {
        // Advances the main looper clock by 100 ms and runs what falls due, which includes layout
        // passes and delayed messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The screen as Home opens it, once its three loads are in. */
    private static MovementsActivity open() {
        MovementsActivity m = Robolectric.buildActivity(MovementsActivity.class).setup().get();
        // The progress view hides only once the screen's loads are in, so the rows can be read
        // right away.
        await(() -> m.findViewById(R.id.progress).getVisibility() == View.GONE);
        return m;
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.listAutmMovemen);
    }

    private static int rows(Activity a) {
        RecyclerView.Adapter<?> adapter = list(a).getAdapter();
        // -1 means no adapter has been set yet, which no real count can equal.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    private static int iconOf(View row, int id) {
        // Returns the drawable resource the icon was created from, so an entry and an exit icon
        // can be told apart.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the date label and picks that day in the dialog it opens. */
    private static void pickDate(Activity a, int label, LocalDate day) {
        a.findViewById(label).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so the month is lowered by one: month 3 is passed as 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The wait ends when the dialog closes, after its positive button has delivered the date.
        await(() -> !picker.isShowing());
    }

    private static String dmy(LocalDate d) {
        // No zero padding: day 5 of month 3 gives "5/3/" and the year, while the screen's first
        // labels use "dd-MM-yyyy".
        return d.getDayOfMonth() + "/" + d.getMonthValue() + "/" + d.getYear();
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void todaysMovementsShowOneRowEachOrTheEmptyLabel() {
        MovementsActivity m = open();
        String today = TODAY.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        assertEquals(today, text(m.getWindow().getDecorView(), R.id.textDateDesde));
        assertEquals(today, text(m.getWindow().getDecorView(), R.id.textDateHasta));
        // Today's movements are two rows: the first with the exit icon, the second with the entry
        // icon.
        assertEquals(2, rows(m));
        View exit = row(list(m), 0);
        assertEquals("ANA LOPEZ", text(exit, R.id.textViewNamePersona));
        assertEquals(TODAY.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " 11:40", text(exit, R.id.textViewDateTime));
        assertEquals("Visita", text(exit, R.id.descTipoAut));
        assertEquals(R.drawable.ic_move_out, iconOf(exit, R.id.imagenViewTypeMov));
        assertEquals(R.drawable.ic_move_in, iconOf(row(list(m), 1), R.id.imagenViewTypeMov));
        ImageView photo = exit.findViewById(R.id.imagenViewPerIng);
        // Picasso batches its results on a delayed message: let the clock run
        await(() -> {
            settle();
            return photo.getDrawable() instanceof BitmapDrawable;
        });
        assertEquals(View.GONE, m.findViewById(R.id.textViewNotAutmMovement).getVisibility());

        // Property "B-03" has no movements, so a newly opened screen shows the empty label.
        Data.saveProperty("B-03");
        MovementsActivity none = open();
        assertEquals(View.VISIBLE, none.findViewById(R.id.textViewNotAutmMovement).getVisibility());
    }

    @Test
    public void anExpiredTokenAtStartLoadsAllThreeLists() {
        // Tokens are expired before the screen opens, so each of its three loads meets a rejected
        // token first.
        StubServer.expireTokens();
        MovementsActivity m = open();
        assertEquals(2, rows(m));
        Intent[] request = new Intent[1];
        // The filter intent carries the loaded type and resident lists, showing those two loads
        // also recovered.
        openFilter(m, request);
        assertEquals(Arrays.asList("Visita", "Proveedor", "Servicio doméstico"), request[0].getStringArrayListExtra("TipoAutorizados"));
        assertEquals(Arrays.asList("Juan Pérez", "Lucía Pérez"), request[0].getStringArrayListExtra("Residentes"));
    }

    @Test
    public void anOkReplyWithoutDataShowsTheEmptyLabel() {
        // An ok result whose data is null must count as no movements, not as an error.
        String noData = "{\"resultado\":{\"estado\":\"ok\",\"log\":\"\",\"retorno\":\"\"},\"data\":null}";
        StubServer.answering("autorizadosmovimientos", 200, noData);
        MovementsActivity m = open();
        assertEquals(View.VISIBLE, m.findViewById(R.id.textViewNotAutmMovement).getVisibility());

        StubServer.answering("autorizadosmovimientos", 200, null);
        pickDate(m, R.id.textDateDesde, TODAY.minusDays(1));
        // With the normal answer back, moving the start to yesterday gives three rows.
        await(() -> rows(m) == 3);
        StubServer.answering("autorizadosmovimientos", 200, noData);
        pickDate(m, R.id.textDateHasta, TODAY.minusDays(1));
        await(() -> m.findViewById(R.id.textViewNotAutmMovement).getVisibility() == View.VISIBLE);
        // The empty answer after a date change also hides the list, not just shows the label.
        assertEquals(View.GONE, list(m).getVisibility());
    }

    @Test
    public void datePickersReloadTheRangeOrRejectAnInvalidBound() {
        MovementsActivity m = open();
        pickDate(m, R.id.textDateDesde, TODAY.minusDays(1));
        await(() -> rows(m) == 3);
        assertEquals(dmy(TODAY.minusDays(1)), text(m.getWindow().getDecorView(), R.id.textDateDesde));

        pickDate(m, R.id.textDateDesde, TODAY.plusDays(1));
        // A start after today is refused with this title and the label keeps its previous value.
        assertEquals("Fechas no valida", dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(dmy(TODAY.minusDays(1)), text(m.getWindow().getDecorView(), R.id.textDateDesde));

        // A valid end after a rejected start: only yesterday's entry
        pickDate(m, R.id.textDateHasta, TODAY.minusDays(1));
        await(() -> rows(m) == 1);
        assertEquals("CARLOS DIAZ", text(row(list(m), 0), R.id.textViewNamePersona));

        // An end two days back, before the start, is refused too.
        pickDate(m, R.id.textDateHasta, TODAY.minusDays(2));
        assertEquals("Fechas no valida", dialogTitle());
    }

    @Test
    public void exportWritesTheSevenColumnTableIntoDownloads() throws Exception {
        MovementsActivity m = open();
        m.findViewById(R.id.btnexportPdf).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Se exportara el listado de movimientos en PDF", shadowOf(confirm).getMessage().toString());
        // The positive button confirms; the PDF is written and the success toast names the
        // Downloads folder.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("pdf creado correctamente, el archivo se guardo en la carpeta Descargas");

        File[] pdfs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.startsWith("Movimientos_") && name.endsWith(".pdf"));
        assertNotNull(pdfs);
        assertEquals(1, pdfs.length);
        PdfReader reader = new PdfReader(pdfs[0].getPath());
        String page = PdfTextExtractor.getTextFromPage(reader, 1);
        reader.close();
        // The first page must hold the column headers and the values of the first movement.
        for (String s : new String[]{"Tipo", "Nombre", "D.N.I", "Fecha", "Tipo autorizado", "Visita", "Puesto",
                "ANA LOPEZ", "20333444", "Juan Pérez", "Guardia principal"})
            assertTrue(s + " in " + page, page.contains(s));

        Data.saveProperty("B-03");
        MovementsActivity none = open();
        none.findViewById(R.id.btnexportPdf).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no rows, confirming the export only shows this toast.
        awaitToast("Ningun contenido para exportar");
    }

    /** Opens the filter as the movements screen does; waits for its spinners' first selection. */
    private static FilterAuthMovementActivity openFilter(MovementsActivity m, Intent[] request) {
        m.findViewById(R.id.imagenViewFilter).performClick();
        // The filter's intent is returned through the one-element array so the caller can reuse it
        // as the request when passing back the result.
        request[0] = shadowOf(m).getNextStartedActivity();
        FilterAuthMovementActivity f = Robolectric.buildActivity(FilterAuthMovementActivity.class, request[0]).setup().get();
        // settle lets the spinners report their first selection before the test changes anything.
        settle();
        return f;
    }

    private static void apply(MovementsActivity m, FilterAuthMovementActivity f, Intent request) {
        f.findViewById(R.id.btnAplicar).performClick();
        assertTrue(f.isFinishing());
        // The filter's result code and intent are delivered to Movements against the original
        // request, as the platform would.
        shadowOf(m).receiveResult(request, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
    }

    @Test
    public void filterReturnsItsChoicesAndTheListReloadsWithThem() {
        // Spinner selections reported from layout, as the platform does, not at once
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            filterRounds();
        } finally {
            // Cleared in finally so later tests get the default spinner behaviour even if this one
            // fails.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    private void filterRounds() {
        MovementsActivity m = open();
        Intent[] request = new Intent[1];

        // Dates, entries only and a name
        FilterAuthMovementActivity f = openFilter(m, request);
        assertEquals(Arrays.asList("Visita", "Proveedor", "Servicio doméstico"), request[0].getStringArrayListExtra("TipoAutorizados"));
        assertEquals(Arrays.asList("Juan Pérez", "Lucía Pérez"), request[0].getStringArrayListExtra("Residentes"));
        assertTrue(((RadioButton) f.findViewById(R.id.rbIngresoEgreso)).isChecked());
        pickDate(f, R.id.textViewFechaDesde, TODAY.minusDays(1));
        f.findViewById(R.id.rbIngreso).performClick();
        ((EditText) f.findViewById(R.id.editTextNombre)).setText("ana");
        apply(m, f, request[0]);
        // The start date goes back as "fechaDesde" in the unpadded day/month/year form.
        assertEquals(dmy(TODAY.minusDays(1)), shadowOf(f).getResultIntent().getStringExtra("fechaDesde"));
        // Yesterday onwards, entries only and the name "ana" leave a single entry row.
        await(() -> rows(m) == 1);
        assertEquals("ANA LOPEZ", text(row(list(m), 0), R.id.textViewNamePersona));
        assertEquals(R.drawable.ic_move_in, iconOf(row(list(m), 0), R.id.imagenViewTypeMov));
        assertEquals(dmy(TODAY.minusDays(1)), text(m.getWindow().getDecorView(), R.id.textDateDesde));

        // Reopened with the name; now a document and an authorised type, both directions
        f = openFilter(m, request);
        // The reopened filter keeps the name and the entries-only choice from the previous round.
        assertEquals("ana", ((EditText) f.findViewById(R.id.editTextNombre)).getText().toString());
        assertTrue(((RadioButton) f.findViewById(R.id.rbIngreso)).isChecked());
        ((EditText) f.findViewById(R.id.editTextNombre)).setText("");
        ((EditText) f.findViewById(R.id.editTextDocumento)).setText("23555666");
        f.findViewById(R.id.rbIngresoEgreso).performClick();
        Spinner types = f.findViewById(R.id.spinnerTipoAutorizados);
        // Position 1 of the types spinner is the second type in the list; settle makes the
        // selection take effect before apply.
        types.setSelection(1);
        settle();
        apply(m, f, request[0]);
        // The wait checks the name too, because the previous round also ended with one row.
        await(() -> rows(m) == 1 && "CARLOS DIAZ".equals(text(row(list(m), 0), R.id.textViewNamePersona)));
        assertEquals("Proveedor", text(row(list(m), 0), R.id.descTipoAut));

        // Reopened with the document; an inverted range is refused, then the filter is cleared
        f = openFilter(m, request);
        assertEquals("23555666", ((EditText) f.findViewById(R.id.editTextDocumento)).getText().toString());
        pickDate(f, R.id.textViewFechaHasta, TODAY.minusDays(2));
        f.findViewById(R.id.btnAplicar).performClick();
        // An end before the start is refused inside the filter with this title, so nothing is
        // applied.
        assertEquals("Rango de fecha incorrecto", dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Clearing resets the start date, empties the document and selects both directions;
        // applying then brings back today's two rows.
        f.findViewById(R.id.textViewLimpiarFiltro).performClick();
        settle();
        assertEquals(dmy(LocalDate.now()), text(f.getWindow().getDecorView(), R.id.textViewFechaDesde));
        assertEquals("", ((EditText) f.findViewById(R.id.editTextDocumento)).getText().toString());
        assertTrue(((RadioButton) f.findViewById(R.id.rbIngresoEgreso)).isChecked());
        apply(m, f, request[0]);
        await(() -> rows(m) == 2);

        // A resident with no visitors
        f = openFilter(m, request);
        Spinner residents = f.findViewById(R.id.spinnerResidentes);
        // Position 1 of the residents spinner is a resident with no visitors, so the empty label
        // appears.
        residents.setSelection(1);
        settle();
        apply(m, f, request[0]);
        await(() -> m.findViewById(R.id.textViewNotAutmMovement).getVisibility() == View.VISIBLE);
    }

    @Test
    public void clearingTheFilterWorksWhenTheResidentsDidNotLoad() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // Status 0 drops the residents request, so the filter opens without a residents list.
            StubServer.answering("residentespropiedad", 0, null);
            MovementsActivity m = open();
            Intent[] request = new Intent[1];
            FilterAuthMovementActivity f = openFilter(m, request);
            f.findViewById(R.id.textViewLimpiarFiltro).performClick();
            settle();
            apply(m, f, request[0]);
            // Clearing and applying still reload the list with today's two rows.
            await(() -> rows(m) == 2);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void tappingAMovementExpandsAndCollapsesItsDetail() {
        MovementsActivity m = open();
        View header = row(list(m), 0);
        // Tapping a movement inserts its detail as a new row just below it, giving three rows.
        header.performClick();
        await(() -> rows(m) == 3);
        // The expand arrow is given a rotation animation when the detail opens.
        assertTrue(header.findViewById(R.id.imagenViewExpand).getAnimation() instanceof RotateAnimation);
        View detail = row(list(m), 1);
        assertEquals("20333444", text(detail, R.id.textViewDni));
        assertEquals("Guardia principal ( 1 )", text(detail, R.id.textViewPuestoName));
        assertEquals("Juan Pérez", text(detail, R.id.textViewVisito));
        assertEquals("Juan Pérez", text(detail, R.id.textViewNameAutorizo));

        // Tapping the same header again removes the detail row.
        row(list(m), 0).performClick();
        await(() -> rows(m) == 2);
    }
}
