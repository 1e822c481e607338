/*
 * Robolectric tests of the resident's cases screens, run against StubServer after signing in
 * through AppTestBase. They cover the case list, its filter dialog and toolbar search, the tabbed
 * detail with its comment thread, and the create screen with attachments. The static helpers lay
 * out a RecyclerView before reading it, so row views exist, and they drive the filter
 * DialogFragment and date pickers step by step. Each test waits with await on conditions the
 * asynchronous server calls bring about. Where one screen hands an Intent to the next, the test
 * builds that next activity from the captured Intent.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.lorranex.android.olymposoft.activity.CasesActivity;
import com.lorranex.android.olymposoft.activity.CasesDetailActivityTabbed;
import com.lorranex.android.olymposoft.activity.CreateCasesActivity;
import com.lorranex.android.olymposoft.model.Cases;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import stubserver.StubServer;

public class CasesTest extends AppTestBase {

    /**
     * Computed at a fixed offset of minus three hours, so the expected day strings do not depend
     * on the time zone of the machine running the tests.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneOffset.ofHours(-3));

    /** Starts the list as Home's entry does: a plain Intent. */
    private static ActivityController<CasesActivity> openCases() {
        return Robolectric.buildActivity(CasesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CasesActivity.class)).setup();
    }

    /**
     * Under Robolectric a RecyclerView gets no real layout pass, and
     * findViewHolderForAdapterPosition returns null until one happens. An exact 1080 by 4000
     * measure and layout makes the adapter bind its rows. The 4000 height is enough for every row
     * these tests show at once.
     */
    private static RecyclerView list(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    private static int rows(Activity a, int id) {
        RecyclerView rv = list(a, id);
        // Gives -1 while no adapter is attached, so a wait for 0 rows cannot pass before the list
        // has loaded. openFirstCase waits for a value of at least 0 only to know an adapter is
        // set.
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    private static View row(Activity a, int id, int i) {
        // Throws NullPointerException if position i has not been bound, so callers first wait on
        // rows for the count they expect.
        return list(a, id).findViewHolderForAdapterPosition(i).itemView;
    }

    private static void pickDate(TextView field, LocalDate d) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence getMonthValue() - 1. For example, a LocalDate in
        // March passes month 2.
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the date-set listener write the field before the caller
        // reads it or presses accept.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Menu "Filtrar": the state at that spinner position and, if given, the "to" date. */
    private static void filter(CasesActivity cases, int state, LocalDate until) {
        shadowOf(cases).clickMenuItem(R.id.action_filter);
        // The dialog is shown as a fragment tagged "tag" after a transaction, so its view is
        // looked up only once the fragment is found.
        await(() -> cases.getSupportFragmentManager().findFragmentByTag("tag") != null);
        View dialog = ((DialogFragment) cases.getSupportFragmentManager().findFragmentByTag("tag")).getView();
        ((Spinner) dialog.findViewById(R.id.spinerState)).setSelection(state);
        // The idle lets the spinner's selection listener run before the accept click reads the
        // chosen state.
        shadowOf(Looper.getMainLooper()).idle();
        if (until != null) pickDate(dialog.findViewById(R.id.fechaHasta), until);
        dialog.findViewById(R.id.aceptFilterCase).performClick();
    }

    @Test
    public void listsLastMonthActiveCasesOrSaysThereAreNone() {
        signIn(1, "30111222", "clave123", "A-12");
        CasesActivity cases = openCases().get();
        await(() -> rows(cases, R.id.listCases) == 1);
        View r = row(cases, R.id.listCases, 0);
        assertEquals("Pérdida de agua en vereda", text(r, R.id.affairCase));
        assertEquals("Activo", text(r, R.id.stateCase));
        // The single active case is seeded five days back. Its row shows the date as dd-MM-yyyy
        // followed by an hour and minute, matched here by regex because the time is not fixed.
        assertTrue(text(r, R.id.dateTimeCase).matches(
                TODAY.minusDays(5).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + " \\d\\d:\\d\\d"));
        assertFalse(text(r, R.id.numCase).isEmpty());
        assertTrue(((ImageView) r.findViewById(R.id.image)).getDrawable() instanceof TextDrawable);
        assertEquals(View.GONE, cases.findViewById(R.id.messengerNullCases).getVisibility());

        // A second resident with no cases opens a fresh list, which must show the empty-list
        // message instead of rows.
        signIn(1, "28999777", "maria456", "C-07");
        CasesActivity none = openCases().get();
        await(() -> none.findViewById(R.id.messengerNullCases).getVisibility() == View.VISIBLE);
    }

    @Test
    public void expiredTokenIsRenewedAndTheListLoads() {
        signIn(1, "30111222", "clave123", "A-12");
        // With tokens expired, the list can only reach one row if the token is renewed and the
        // call repeated.
        StubServer.expireTokens();
        CasesActivity cases = openCases().get();
        await(() -> rows(cases, R.id.listCases) == 1);
    }

    @Test
    public void filterByStateAndDateReloadsTheList() {
        signIn(1, "30111222", "clave123", "A-12");
        CasesActivity cases = openCases().get();
        await(() -> rows(cases, R.id.listCases) == 1);

        // With the date limit seven days back, the active case from five days ago falls outside
        // it. Only the older closed case is left.
        filter(cases, 2, TODAY.minusDays(7)); // "Todos" up to a week ago: only the older, closed case
        await(() -> rows(cases, R.id.listCases) == 1
                && text(row(cases, R.id.listCases, 0), R.id.affairCase).equals("Portón trabado"));
        assertEquals("Terminados", text(row(cases, R.id.listCases, 0), R.id.stateCase));

        filter(cases, 1, TODAY.minusDays(30)); // "Terminados" with nothing in range
        // A state filter with nothing in range empties the adapter to 0 rows rather than leaving
        // it unset, and the empty-list message is shown.
        await(() -> rows(cases, R.id.listCases) == 0);
        assertEquals(View.VISIBLE, cases.findViewById(R.id.messengerNullCases).getVisibility());
    }

    @Test
    public void searchFiltersBySubjectNumberStateOrDate() {
        signIn(1, "30111222", "clave123", "A-12");
        CasesActivity cases = openCases().get();
        await(() -> rows(cases, R.id.listCases) == 1);
        // Position 2 with no date lifts the default filter, so both cases load, with the closed
        // one at index 1.
        filter(cases, 2, null);
        await(() -> rows(cases, R.id.listCases) == 2);
        View closed = row(cases, R.id.listCases, 1);
        String number = text(closed, R.id.numCase), date = text(closed, R.id.dateTimeCase);

        Toolbar toolbar = cases.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Each query matches on a different column of the closed row only: subject, number, state
        // text, then the date-time text copied from the row itself.
        for (String q : new String[]{"Portón", number, "Terminados", date}) {
            search.setQuery(q, false);
            // No wait is needed, because setQuery runs the query listener synchronously and the
            // adapter is filtered at once.
            assertEquals(q, 1, rows(cases, R.id.listCases));
            assertEquals(q, "Portón trabado", text(row(cases, R.id.listCases, 0), R.id.affairCase));
        }
        search.setQuery("pérdida", false); // case-sensitive
        assertEquals(0, rows(cases, R.id.listCases));
        search.setQuery("Pérdida", true); // submit clears the search
        assertEquals("", search.getQuery().toString());
        assertEquals(2, rows(cases, R.id.listCases));
    }

    @Test
    public void filterDialogStillClosesAfterARotation() {
        signIn(1, "30111222", "clave123", "A-12");
        ActivityController<CasesActivity> controller = openCases();
        // Runs the same scenario for cancel and accept. In each pass the dialog is open when the
        // activity is recreated, and the button is clicked on the restored fragment in the new
        // instance. The loop passes only if the dialog goes away.
        for (int button : new int[]{R.id.cancelFilterCase, R.id.aceptFilterCase}) {
            await(() -> rows(controller.get(), R.id.listCases) == 1);
            shadowOf(controller.get()).clickMenuItem(R.id.action_filter);
            await(() -> controller.get().getSupportFragmentManager().findFragmentByTag("tag") != null);
            controller.recreate();
            CasesActivity cases = controller.get();
            // Recreation reloads the list, so the test waits for it before touching the restored
            // dialog.
            await(() -> rows(cases, R.id.listCases) == 1);
            ((DialogFragment) cases.getSupportFragmentManager().findFragmentByTag("tag")).getView().findViewById(button).performClick();
            await(() -> cases.getSupportFragmentManager().findFragmentByTag("tag") == null);
        }
    }

    @Test
    public void filterRefusedByTheServerKeepsTheListAndSaysWhy() {
        signIn(1, "30111222", "clave123", "A-12");
        CasesActivity cases = openCases().get();
        await(() -> rows(cases, R.id.listCases) == 1);
        // Expiring the tokens after the list has loaded makes the filter request fail. The error
        // toast carries the server's reason, while the row already shown and the hidden empty
        // message stay as they were.
        StubServer.expireTokens();
        filter(cases, 2, null);
        awaitToast("Error al obtener entorno de trabajo. Error:Token vencido");
        assertEquals(1, rows(cases, R.id.listCases));
        assertEquals(View.GONE, cases.findViewById(R.id.messengerNullCases).getVisibility());
    }

    /**
     * Opens the single active case from the list and checks the hand-off. The Intent carries a
     * "BUNDLE" extra whose serializable "CaseSelect" is that case. The detail activity is then
     * built from the same Intent.
     */
    private CasesDetailActivityTabbed openFirstCase() {
        signIn(1, "30111222", "clave123", "A-12");
        CasesActivity cases = openCases().get();
        await(() -> rows(cases, R.id.listCases) == 1);
        row(cases, R.id.listCases, 0).performClick();
        Intent next = awaitStarted(cases);
        assertEquals(CasesDetailActivityTabbed.class.getName(), next.getComponent().getClassName());
        assertEquals("Pérdida de agua en vereda",
                ((Cases) next.getBundleExtra("BUNDLE").getSerializable("CaseSelect")).getCAS_ASUNTO());
        CasesDetailActivityTabbed detail = Robolectric.buildActivity(CasesDetailActivityTabbed.class, next).setup().get();
        // Waits only until the comment list has an adapter (rows no longer -1). Callers wait for
        // their own count.
        await(() -> rows(detail, R.id.recyclerViewChat) >= 0);
        return detail;
    }

    @Test
    public void openCaseShowsDetailAndCommentTabs() {
        CasesDetailActivityTabbed detail = openFirstCase();
        View page = detail.findViewById(R.id.containerViewPager);
        assertEquals("Pérdida de agua en vereda", text(page, R.id.affairDetailCase));
        assertEquals("Activo", text(page, R.id.stateDetailCase));
        assertEquals("Consulta", text(page, R.id.typeDetailCase));
        assertEquals("Juan Pérez", text(page, R.id.userDetailCase));
        assertEquals("Hay una pérdida de agua frente al lote.", text(page, R.id.descripDetailCase));

        await(() -> rows(detail, R.id.recyclerViewChat) == 2);
        View admin = row(detail, R.id.recyclerViewChat, 0), own = row(detail, R.id.recyclerViewChat, 1);
        assertEquals("Administración", text(admin, R.id.personChatEmisor));
        assertEquals("Recibimos su consulta, mañana pasa el plomero.", text(admin, R.id.descritionChatEmisor));
        assertEquals("Gracias, quedo atento.", text(own, R.id.descritionChatEmisor));
        // The resident's own comment is padded on the left and the administration's on the right,
        // which puts them on opposite sides of the thread.
        assertEquals(80, own.getPaddingLeft()); // the resident's own comments ("9999") stand on the right
        assertEquals(80, admin.getPaddingRight());
    }

    @Test
    public void commentIsRequiredThenSentAndListed() {
        CasesDetailActivityTabbed detail = openFirstCase();
        await(() -> rows(detail, R.id.recyclerViewChat) == 2);
        EditText field = detail.findViewById(R.id.editTextsubmitComent);
        detail.findViewById(R.id.submitComent).performClick();
        // An empty field is refused locally with a toast, and the thread keeps its two rows.
        awaitToast("Ingrese un comentario.");

        field.setText("Sigue perdiendo agua.");
        detail.findViewById(R.id.submitComent).performClick();
        // A successful send appends a third row, labelled with the signed-in resident's name, and
        // clears the input field.
        await(() -> rows(detail, R.id.recyclerViewChat) == 3);
        assertEquals("Sigue perdiendo agua.", text(row(detail, R.id.recyclerViewChat, 2), R.id.descritionChatEmisor));
        assertEquals("Juan Pérez", text(row(detail, R.id.recyclerViewChat, 2), R.id.personChatEmisor));
        assertEquals("", field.getText().toString());
    }

    @Test
    public void createButtonSendsTheCaseAndTheListShowsIt() {
        signIn(1, "30111222", "clave123", "A-12");
        ActivityController<CasesActivity> controller = openCases();
        CasesActivity cases = controller.get();
        await(() -> rows(cases, R.id.listCases) == 1);
        cases.findViewById(R.id.fabCases).performClick();
        ShadowActivity.IntentForResult started = shadowOf(cases).getNextStartedActivityForResult();
        // The floating button starts the create screen for a result with request code 16. That
        // same Intent is later passed to receiveResult.
        assertEquals(16, started.requestCode);
        CreateCasesActivity create = Robolectric.buildActivity(CreateCasesActivity.class, started.intent).setup().get();

        // Nothing is filled in. The refusal must leave the create screen open with its content
        // visible, so the resident can correct it.
        create.findViewById(R.id.btnCreateCase).performClick(); // no subject: the server refuses it
        awaitToast("Error al agregar el caso. Intente nuevamente.");
        assertFalse(create.isFinishing());
        assertEquals(View.VISIBLE, create.findViewById(R.id.content).getVisibility());

        ((EditText) create.findViewById(R.id.asuntoCreateCase)).setText("Luminaria apagada");
        ((EditText) create.findViewById(R.id.descripctionCreateCase)).setText("La luz de la calle no enciende.");
        create.findViewById(R.id.btnCreateCase).performClick();
        await(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        shadowOf(cases).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        // After the result, the controller holds a different list instance than before, meaning
        // the list screen was rebuilt. The new case is expected first, at row 0.
        await(() -> controller.get() != cases && rows(controller.get(), R.id.listCases) == 2);
        View r = row(controller.get(), R.id.listCases, 0);
        assertEquals("Luminaria apagada", text(r, R.id.affairCase));
        assertEquals("Activo", text(r, R.id.stateCase));
    }

    @Test
    public void commentHttpErrorsAreToldAndFreeTheScreen() {
        CasesDetailActivityTabbed detail = openFirstCase();
        await(() -> rows(detail, R.id.recyclerViewChat) == 2);
        // From here on the stub answers the comments path with HTTP 500, for both sending and
        // loading.
        StubServer.answering("casoscomentarios", 500, null);
        ((EditText) detail.findViewById(R.id.editTextsubmitComent)).setText("Sigue perdiendo agua.");
        detail.findViewById(R.id.submitComent).performClick();
        awaitToast("Error al agregar el comentarios.");
        assertEquals(View.GONE, detail.findViewById(R.id.progress_view_case).getVisibility());

        // A second detail built from the same Intent loads comments from the failing path. It must
        // also toast and hide the progress view rather than keep the screen blocked.
        CasesDetailActivityTabbed again = Robolectric.buildActivity(CasesDetailActivityTabbed.class, detail.getIntent()).setup().get();
        awaitToast("No es posible obtener los comentarios.");
        assertEquals(View.GONE, again.findViewById(R.id.progress_view_case).getVisibility());
    }

    @Test
    public void commentsFailingAfterTheCaseWasLeftAreLetGo() {
        Intent open = openFirstCase().getIntent();
        // The stub is told to answer the comments path with status 0.
        StubServer.answering("casoscomentarios", 0, null);
        synchronized (StubServer.class) { // the server answers nothing until the case is left
            Robolectric.buildActivity(CasesDetailActivityTabbed.class, open).setup().pause().stop().destroy();
        }
        // Waits one second of wall-clock time, so any late callback for the destroyed activity
        // runs on the main looper. The test passes if that callback throws nothing.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void createAnsweredWithAnHttpErrorSaysSoAndStays() {
        signIn(1, "30111222", "clave123", "A-12");
        CreateCasesActivity create = Robolectric.buildActivity(CreateCasesActivity.class).setup().get();
        // The stub answers the cases path with HTTP 500, so even a create with a subject filled in
        // fails.
        StubServer.answering("casos", 500, null);
        ((EditText) create.findViewById(R.id.asuntoCreateCase)).setText("Luminaria apagada");
        create.findViewById(R.id.btnCreateCase).performClick();
        awaitToast("Error al agregar el caso. Intente nuevamente.");
        assertFalse(create.isFinishing());
        assertEquals(View.VISIBLE, create.findViewById(R.id.content).getVisibility());
    }

    /** A file the picker hands back as a content:// Uri of the app's own FileProvider. */
    private static Uri picked(Activity a, String name, String content) throws Exception {
        // Writes the content into the app's external Pictures directory.
        // FileProvider.getUriForFile throws IllegalArgumentException unless the file lies under a
        // path the provider is configured to share and the authority matches the registered one.
        File file = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return FileProvider.getUriForFile(a, "com.lorranex.android.olymposoft.fileprovider", file);
    }

    private static ShadowActivity.IntentForResult choose(CreateCasesActivity create, int button) {
        shadowOf(create).clickMenuItem(R.id.adjuntFileCase);
        // The chooser is a plain Dialog opened by the attach menu item. The test waits until it is
        // showing before clicking one of its buttons.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(button).performClick();
        await(() -> !chooser.isShowing());
        // Returns the pick request the button started, so the caller can answer it with
        // receiveResult.
        return shadowOf(create).getNextStartedActivityForResult();
    }

    @Test
    public void attachmentChooserShowsAndPickedFilesAreUploadedListedAndRemoved() throws Exception {
        // Registers the FileProvider in Robolectric, so the content Uri handed back by the picked
        // helper can be resolved when the screen reads it.
        Robolectric.buildContentProvider(FileProvider.class).create();
        signIn(1, "30111222", "clave123", "A-12");
        CreateCasesActivity create = Robolectric.buildActivity(CreateCasesActivity.class).setup().get();
        // Uploads end up as files in this directory under the temp dir, so the test checks the
        // upload by reading those files.
        File bucket = new File(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"), "your-project-id.appspot.com");

        ShadowActivity.IntentForResult gallery = choose(create, R.id.btngaleria);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Deleting a leftover copy first ensures the byte comparison below proves a fresh upload.
        new File(bucket, "caso_foto.jpg").delete();
        shadowOf(create).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(picked(create, "caso_foto.jpg", "foto")));
        awaitToast("exito");
        assertArrayEquals("foto".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(bucket, "caso_foto.jpg").toPath()));

        ShadowActivity.IntentForResult documents = choose(create, R.id.document);
        assertEquals(Intent.ACTION_CHOOSER, documents.intent.getAction());
        // The document button wraps an ACTION_OPEN_DOCUMENT Intent in a chooser, so the inner
        // Intent is read from EXTRA_INTENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) documents.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(create).receiveResult(documents.intent, Activity.RESULT_OK,
                new Intent().setData(picked(create, "caso_nota.txt", "nota")));
        // Both picked files are listed in pick order, and the second upload has reached the bucket
        // directory.
        await(() -> rows(create, R.id.listFileSelect) == 2 && new File(bucket, "caso_nota.txt").exists());
        assertEquals("caso_foto.jpg", text(row(create, R.id.listFileSelect, 0), R.id.textViewFileSelectCase));

        // Removing a row takes effect at once, with no server round trip awaited, and leaves the
        // second file as the only row.
        row(create, R.id.listFileSelect, 0).findViewById(R.id.deleteFileSelectCase).performClick();
        assertEquals(1, rows(create, R.id.listFileSelect));
        assertEquals("caso_nota.txt", text(row(create, R.id.listFileSelect, 0), R.id.textViewFileSelectCase));
        // Both uploads are deleted so later runs start from an empty bucket directory.
        new File(bucket, "caso_foto.jpg").delete();
        new File(bucket, "caso_nota.txt").delete();
    }
}
