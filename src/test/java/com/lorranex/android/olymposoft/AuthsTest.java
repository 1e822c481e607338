/*
 * Robolectric tests that drive the authorisation screens against StubServer: the list with its
 * delete and share actions, the two-step event flow, the person search screen, the single
 * authorisation form and the 24/7 access launcher. Every test starts signed in through the @Before
 * method, builds each activity with Robolectric, clicks its views and then waits with the
 * AppTestBase helpers (await, awaitToast, awaitStarted) for work done off the main thread. Screens
 * are chained by hand. The intent from getNextStartedActivity builds the next activity, and
 * receiveResult passes its answer back to the one that started it. GuestsProbe and PhoneContacts
 * replace a retry callback and the phone's contacts for the tests that need them.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.lorranex.android.olymposoft.activity.Access247Activity;
import com.lorranex.android.olymposoft.activity.AuthsActivity;
import com.lorranex.android.olymposoft.activity.CreateAuthActivity;
import com.lorranex.android.olymposoft.activity.CreateEventActivity;
import com.lorranex.android.olymposoft.activity.SearchPersonActivity;
import com.lorranex.android.olymposoft.activity.SelectGuestsActivity;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.model.Person;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer;

/**
 * signIn, await, awaitToast, awaitStarted, row and text come from AppTestBase; they are not
 * defined in this class.
 */
public class AuthsTest extends AppTestBase {

    /**
     * Runs before each test. The saved neighborhood name later shows up in the shared invitation
     * text, so tests that change the property or the URL do so after this has run.
     */
    @Before
    public void session() {
        signIn(1, "30111222", "clave123", "A-12");
        Data.saveNeighborhoodName("Barrio Los Robles");
    }

    /**
     * setup() takes the activity through create, start and resume. Loading then ends in one of two
     * ways, with an adapter set on the list or with the empty label shown, so the wait accepts
     * either. Callers must not assume the adapter exists when the empty label is visible.
     */
    private static AuthsActivity openAuths() {
        AuthsActivity a = Robolectric.buildActivity(AuthsActivity.class).setup().get();
        await(() -> list(a).getAdapter() != null || shown(a, R.id.tv_empty_auths_list));
        return a;
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.list);
    }

    /**
     * Only VISIBLE counts as shown; both INVISIBLE and GONE return false. An id missing from the
     * layout makes findViewById return null, and the call then throws a NullPointerException.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A touch ending on the right-hand search icon of the field. */
    private static void tapSearchIcon(EditText field) {
        // An x of 100000 lies past the right edge of any real field, so the touch lands in the
        // trailing icon area. Only an ACTION_UP event is sent, with no matching down event, and
        // the event is never recycled.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100000f, 1f, 0));
    }

    @Test
    public void listShowsTicketsWithRoundInitialsOrTheEmptyLabel() {
        AuthsActivity auths = openAuths();
        assertEquals(1, list(auths).getAdapter().getItemCount());
        View row = row(auths, 0);
        // The expected date is tomorrow at a fixed offset of -3 hours in dd/MM/yyyy format. The
        // assertion therefore depends on that clock and not on the device's time zone.
        String tomorrow = LocalDate.now(ZoneOffset.ofHours(-3)).plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals("ANA LOPEZ", text(row, R.id.name));
        assertEquals(tomorrow + " - 18:00 HS", text(row, R.id.date));
        assertEquals("Visita familiar", text(row, R.id.reason));
        assertEquals("482913", text(row, R.id.ticket));
        // The avatar must be a TextDrawable, meaning drawn initials rather than a loaded picture.
        assertTrue(((ImageView) row.findViewById(R.id.image)).getDrawable() instanceof TextDrawable);
        assertFalse(shown(auths, R.id.tv_empty_auths_list));

        // The list is loaded for the saved property. With B-03 saved, a newly opened screen finds
        // nothing and shows the empty label.
        Data.saveProperty("B-03");
        assertTrue(shown(openAuths(), R.id.tv_empty_auths_list));
    }

    @Test
    public void deleteAfterConfirmRemovesTheTicketHereAndOnTheServer() {
        AuthsActivity auths = openAuths();
        row(auths, 0).findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete button only opens a confirmation; nothing is removed until the positive
        // button is clicked.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        awaitToast("Autorización eliminada");
        assertEquals(0, list(auths).getAdapter().getItemCount());
        assertTrue(shown(auths, R.id.tv_empty_auths_list));
        // A new activity shows the empty label too, so the delete reached the server and did not
        // just shrink the adapter.
        assertTrue(shown(openAuths(), R.id.tv_empty_auths_list));
    }

    @Test
    public void anExpiredTokenIsRenewedForTheListAndTheDeleteWithoutTheFailureView() {
        // The token is expired before the list is opened, so the very first request has to renew
        // it.
        StubServer.expireTokens();
        AuthsActivity auths = openAuths();
        assertEquals(1, list(auths).getAdapter().getItemCount());
        assertFalse(shown(auths, R.id.contentFailApp));

        // The token is expired again so that the delete request also goes through the renewal
        // path, not only the list request.
        StubServer.expireTokens();
        row(auths, 0).findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("Autorización eliminada");
        assertFalse(shown(auths, R.id.contentFailApp));
        // This checks that the token-failure toast never appeared at any point, not just that the
        // view is hidden now.
        assertFalse(ShadowToast.showedToast("Error al obtener entorno de trabajo. Error:Token vencido"));
    }

    @Test
    public void shareOpensTheChooserWithTheInvitationOrSaysNoAppCanShare() {
        AuthsActivity auths = openAuths();
        View share = row(auths, 0).findViewById(R.id.share_button);
        // No activity handles ACTION_SEND yet, so the first click can only show the no-app toast.
        share.performClick();
        awaitToast("No se encontró ninguna aplicación para compartir");

        ComponentName messenger = new ComponentName("org.example.chat", "org.example.chat.Send");
        // The fake activity and its filter (SEND, DEFAULT, text/plain) let the package manager
        // resolve the share intent. addDataType throws a checked exception, which is rethrown as
        // an AssertionError.
        shadowOf(auths.getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(auths.getPackageManager()).addIntentFilterForActivity(messenger, filter);
        share.performClick();

        // The chooser carries the real send intent in EXTRA_INTENT, and the invitation text is
        // read from there.
        Intent chooser = shadowOf(auths).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Enviar autorización de ingreso", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        String tomorrow = LocalDate.now(ZoneOffset.ofHours(-3)).plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // Unlike the list row, the date here has no " HS" suffix, and the access code is followed
        // by "*". The property and neighborhood come from the @Before setup.
        assertEquals("Esta es una invitación para: ANA LOPEZ\nPara ingresar a la propiedad de: A-12\nEn: Barrio Los Robles\n"
                        + "Con motivo de: Visita familiar\nCon fecha: " + tomorrow + " - 18:00\nCódigo de acceso: 482913*",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void newEventWithSearchedPersonAndContactCreatesATicketPerGuest() {
        // Registers PhoneContacts under the contacts authority so the picked contact URI can be
        // resolved.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // The controller is kept because AuthsActivity is recreated near the end of the test.
        // get() then returns the new instance.
        ActivityController<AuthsActivity> authsController = Robolectric.buildActivity(AuthsActivity.class).setup();
        AuthsActivity auths = authsController.get();
        await(() -> list(auths).getAdapter() != null);
        auths.findViewById(R.id.fab).performClick();
        // The fab starts CreateEventActivity. This request intent is reused to build that screen
        // and later to hand back its result.
        Intent toEvent = shadowOf(auths).getNextStartedActivity();

        // Step 1: date, 24-hour time, reason, notify box
        CreateEventActivity event = Robolectric.buildActivity(CreateEventActivity.class, toEvent).setup().get();
        // With the fields still empty, next only shows a toast and starts nothing.
        event.findViewById(R.id.next_step_event_button).performClick();
        awaitToast("Complete todos los campos");
        event.findViewById(R.id.date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // This date uses the device clock, unlike the fixed -3 hour offset in the list tests.
        LocalDate day = LocalDate.now().plusDays(3);
        // DatePickerDialog months start at zero, so a month value of 4 is passed as 3.
        datePicker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Waiting until the dialog closes makes sure the chosen date has been written into the
        // field before the hour is picked.
        await(() -> !datePicker.isShowing());
        event.findViewById(R.id.hour).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(timePicker).getIs24HourView());
        // 21 with 5 minutes must reach the next screen as "21:05", with the minute zero-padded to
        // two digits.
        timePicker.updateTime(21, 5);
        timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        await(() -> !timePicker.isShowing());
        ((EditText) event.findViewById(R.id.reason)).setText("Cumpleaños");
        ((CheckBox) event.findViewById(R.id.send_notification_checkbox)).setChecked(true);
        event.findViewById(R.id.next_step_event_button).performClick();
        Intent toGuests = shadowOf(event).getNextStartedActivity();
        // These intent extras are the contract between the two steps: "date", "time", "event" and
        // "send_notif".
        assertEquals(day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), toGuests.getStringExtra("date"));
        assertEquals("21:05", toGuests.getStringExtra("time"));
        assertEquals("Cumpleaños", toGuests.getStringExtra("event"));
        assertTrue(toGuests.getBooleanExtra("send_notif", false));

        // Step 2: frequent people, search on the title bar
        SelectGuestsActivity guests = Robolectric.buildActivity(SelectGuestsActivity.class, toGuests).setup().get();
        ListView people = guests.findViewById(R.id.listview);
        await(() -> people.getAdapter() != null);
        // The title view is looked up from the window's decor view rather than from the activity's
        // content root.
        assertEquals("Seleccionar invitados", text(guests.getWindow().getDecorView(), R.id.textViewTitle));
        // At first only the one frequent person from the server is listed.
        assertEquals(1, people.getAdapter().getCount());
        assertEquals("ANA LOPEZ", ((Person) people.getAdapter().getItem(0)).getName());

        guests.findViewById(R.id.btnCreateEvent).performClick();
        // This confirmation is a platform AlertDialog found through ShadowAlertDialog, unlike the
        // appcompat dialogs used elsewhere.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("Debe seleccionar al menos una persona");

        // A person found by the search screen
        guests.findViewById(R.id.btnSearchPerson).performClick();
        // The search screen is built from the intent the guests screen started, so the same intent
        // can later be matched by receiveResult.
        Intent toSearch = shadowOf(guests).getNextStartedActivity();
        SearchPersonActivity search = Robolectric.buildActivity(SearchPersonActivity.class, toSearch).setup().get();
        EditText name = search.findViewById(R.id.name);
        name.setText("carlos");
        tapSearchIcon(name);
        // Waits until the latest dialog is a showing AlertDialog, which is the list of results.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the first result fills the document field with that person's document number.
        pick.getListView().performItemClick(null, 0, 0);
        assertEquals("23555666", ((EditText) search.findViewById(R.id.document)).getText().toString());
        search.findViewById(R.id.btnAddPerson).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The search screen's result is delivered by hand, because separately built activities do
        // not pass results to each other.
        shadowOf(guests).receiveResult(toSearch, Activity.RESULT_OK, shadowOf(search).getResultIntent());

        // A phone contact
        guests.findViewById(R.id.btnSearchContact).performClick();
        Intent toContacts = shadowOf(guests).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, toContacts.getAction());
        // A data URI ending in 7 matches the single contact PhoneContacts knows about.
        shadowOf(guests).receiveResult(toContacts, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // 3 people: 1 frequent person, 1 from the search and 1 from the contacts.
        assertEquals(3, people.getAdapter().getCount());

        // The search on the title bar hides the title, filters by name and keeps the selected ones
        SearchView searchView = guests.findViewById(R.id.searchView);
        // Expanding the search view hides the title layout.
        searchView.setIconified(false);
        assertEquals(View.GONE, guests.findViewById(R.id.linearLayoutTitle).getVisibility());
        // Filtering by "car" leaves 2 rows, with the searched person first.
        searchView.setQuery("car", false);
        assertEquals(2, people.getAdapter().getCount());
        assertEquals("CARLOS DIAZ", ((Person) people.getAdapter().getItem(0)).getName());
        searchView.setQuery("ana", false);
        // getView with a null convertView builds a new row bound to the filtered first item.
        // Clicking that row's layout toggles its own check box.
        View anaRow = people.getAdapter().getView(0, null, people);
        assertEquals("ANA LOPEZ", ((CheckedTextView) anaRow.findViewById(R.id.row_list_checkedtextview)).getText().toString());
        anaRow.findViewById(R.id.row_relative_layout).performClick();
        assertTrue(((CheckedTextView) anaRow.findViewById(R.id.row_list_checkedtextview)).isChecked());
        // Clearing the query and collapsing the view restores the title and the full list. The
        // check made while filtered must survive this, which the final count of 3 confirms.
        searchView.setQuery("", false);
        searchView.setIconified(true);
        assertEquals(View.VISIBLE, guests.findViewById(R.id.linearLayoutTitle).getVisibility());

        guests.findViewById(R.id.btnCreateEvent).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // 1 ticket per checked guest: 3.
        awaitToast("Se generaron 3 tickets de acceso");
        assertTrue(guests.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guests).getResultCode());
        boolean mailed = false;
        // Because the notify box was checked, one outgoing message must be addressed to the
        // contact's e-mail read from PhoneContacts.
        for (Map<String, String> m : StubServer.outbox()) mailed |= "laura@example.com".equals(m.get("to"));
        assertTrue(mailed);

        // Back through the first step to the list, which now holds a ticket per guest
        shadowOf(event).receiveResult(toGuests, Activity.RESULT_OK, null);
        assertTrue(event.isFinishing());
        // The first step's result code is forwarded to the list screen. The list screen is then
        // recreated, so the test waits for the controller to hold a new instance.
        shadowOf(auths).receiveResult(toEvent, shadowOf(event).getResultCode(), null);
        await(() -> authsController.get() != auths);
        AuthsActivity again = authsController.get();
        // 1 original row plus 3 new ones makes 4. Only 3 distinct names appear because a guest
        // shares a name with the original row.
        await(() -> list(again).getAdapter() != null && list(again).getAdapter().getItemCount() == 4);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 4; i++) names.add(text(row(again, i), R.id.name));
        assertEquals(new HashSet<>(Arrays.asList("ANA LOPEZ", "CARLOS DIAZ", "Laura Sanz")), names);
    }

    @Test
    public void searchPersonSaysWhenTheFieldIsEmptyOrNobodyIsFound() {
        // Built without an intent, because searching does not need one.
        SearchPersonActivity search = Robolectric.buildActivity(SearchPersonActivity.class).setup().get();
        // An empty field shows a toast instead of querying.
        tapSearchIcon(search.findViewById(R.id.document));
        awaitToast("El campo no puede estar vacío para buscar");
        EditText document = search.findViewById(R.id.document);
        // A document number that matches nobody gives the "no persons found" toast.
        document.setText("99999999");
        tapSearchIcon(document);
        awaitToast("No se encontraron personas");
        // Adding is refused unless a person was picked from the results and left unedited.
        search.findViewById(R.id.btnAddPerson).performClick();
        awaitToast("Debe seleccionar una persona sin modificar sus datos para continuar");
    }

    @Test
    public void searchPersonSurvivesAnHttpErrorOnEitherField() {
        // The persons table answers with 500 for both fields. Each loop waits until the progress
        // indicator hides, and at the end no results dialog must exist.
        StubServer.answering("tablas?tabla=personas", 500, null);
        SearchPersonActivity search = Robolectric.buildActivity(SearchPersonActivity.class).setup().get();
        for (int id : new int[]{R.id.document, R.id.name}) {
            EditText field = search.findViewById(id);
            field.setText("carlos");
            tapSearchIcon(field);
            await(() -> !shown(search, R.id.progress));
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void onlyATapOnTheSearchIconSearchesWhereverTheFieldSits() {
        SearchPersonActivity search = Robolectric.buildActivity(SearchPersonActivity.class).setup().get();
        EditText document = search.findViewById(R.id.document);
        // The field 500 px wide, its parent 300 px from the screen's left edge (as in a dialog)
        document.layout(0, 0, 500, 100);
        // 500 - 300 gives a local x of 200, which is on the text, so no search is expected.
        MotionEvent onText = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500f, 1f, 0);
        onText.offsetLocation(-300f, 0f);
        document.dispatchTouchEvent(onText);
        // An always-true wait lets queued work run once before checking that the toast did not
        // appear.
        await(() -> true);
        assertFalse(ShadowToast.showedToast("El campo no puede estar vacío para buscar"));
        document.layout(0, 0, 500, 100);
        // 795 - 300 gives a local x of 495, just inside the 500 px right edge, which is the icon.
        // The empty field then shows the toast.
        MotionEvent onIcon = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 795f, 1f, 0);
        onIcon.offsetLocation(-300f, 0f);
        document.dispatchTouchEvent(onIcon);
        awaitToast("El campo no puede estar vacío para buscar");
    }

    @Test
    public void guestsWithoutFrequentPeopleCanBeAddedAlsoWhileTheSearchFilters() {
        // The frequent-people request answers with an error state and empty data. The screen must
        // show its toast and still hide the progress indicator.
        StubServer.answering("residentes/getpersonasfrecuentespropiedad", 200,
                "{\"resultado\":{\"estado\":\"error\",\"log\":\"Sin personas frecuentes\",\"retorno\":\"\"},\"data\":[]}");
        Intent toGuests = new Intent(RuntimeEnvironment.getApplication(), SelectGuestsActivity.class)
                .putExtra("date", LocalDate.now().plusDays(3).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                .putExtra("time", "21:05").putExtra("event", "Cumpleaños");
        SelectGuestsActivity guests = Robolectric.buildActivity(SelectGuestsActivity.class, toGuests).setup().get();
        awaitToast("No se encontraron personas frecuentes para el residente");
        assertFalse(shown(guests, R.id.progress));
        ListView people = guests.findViewById(R.id.listview);
        addSearched(guests, "23555666", "CARLOS DIAZ");
        assertEquals(1, people.getAdapter().getCount());

        // Added while the search shows only the matches: it is shown and sent too
        SearchView searchView = guests.findViewById(R.id.searchView);
        searchView.setIconified(false);
        searchView.setQuery("carlos", false);
        // A person added while the list is filtered by "carlos" still appears in the adapter,
        // giving 2 rows, and is sent, producing 2 tickets.
        addSearched(guests, "20333444", "ANA LOPEZ");
        assertEquals(2, people.getAdapter().getCount());
        guests.findViewById(R.id.btnCreateEvent).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("Se generaron 2 tickets de acceso");
    }

    /** The search screen's answer: that person, picked. */
    private static void addSearched(SelectGuestsActivity guests, String dni, String name) {
        guests.findViewById(R.id.btnSearchPerson).performClick();
        Person person = new Person();
        person.setDni(dni);
        person.setName(name);
        person.setEmail("");
        person.setSelected(true);
        shadowOf(guests).receiveResult(shadowOf(guests).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("person", person));
    }

    @Test
    public void selectGuestsAppFailureRetryReloadsThePeople() {
        // The saved base URL is pointed where loading fails so the app-failure view appears. The
        // working URL is restored before retry so the reload can succeed.
        Data.saveUrlVersion("http://127.0.0.1:8099");
        SelectGuestsActivity guests = Robolectric.buildActivity(SelectGuestsActivity.class).setup().get();
        await(() -> shown(guests, R.id.contentFailApp));
        Data.saveUrlVersion("http://www.server.example:8082");
        guests.findViewById(R.id.btnFailApp).performClick();
        ListView people = guests.findViewById(R.id.listview);
        await(() -> people.getAdapter() != null && people.getAdapter().getCount() == 1);
        assertFalse(shown(guests, R.id.contentFailApp));
    }

    @Test
    public void selectGuestsInternetRetryRunsTheInternetWait() {
        // With no active network the screen shows the internet view instead of the app-failure
        // view, and its retry has to run the internet wait.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Data.saveUrlVersion("http://127.0.0.1:8099");
        GuestsProbe guests = Robolectric.buildActivity(GuestsProbe.class).setup().get();
        await(() -> shown(guests, R.id.contentInternet));
        Data.saveUrlVersion("http://www.server.example:8082");
        guests.findViewById(R.id.btnFailInternet).performClick();
        ListView people = guests.findViewById(R.id.listview);
        await(() -> people.getAdapter() != null && people.getAdapter().getCount() == 1);
        // Proves the retry went through onPostTimeFailInternet and not some other reload path.
        assertTrue(guests.internetWait);
        assertFalse(shown(guests, R.id.contentInternet));
    }

    @Test
    public void singleAuthorisationScreenOpensWithItsDatePicker() {
        // Built with no intent; each field only has to open its picker.
        CreateAuthActivity create = Robolectric.buildActivity(CreateAuthActivity.class).setup().get();
        create.findViewById(R.id.date).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        create.findViewById(R.id.hour).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
    }

    @Test
    public void singleAuthorisationSendsThePickedPersonAndSurvivesHttpErrors() {
        CreateAuthActivity create = Robolectric.buildActivity(CreateAuthActivity.class).setup().get();
        EditText document = create.findViewById(R.id.document);
        document.setText("carlos");
        StubServer.answering("tablas?tabla=personas", 500, null);
        tapSearchIcon(document);
        // Waits a fixed second of wall-clock time so the failed search can settle before the
        // answer is switched back to 200.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
        StubServer.answering("tablas?tabla=personas", 200, null);
        pickFirst(create);
        assertEquals("CARLOS DIAZ", text(create, R.id.name));
        ((EditText) create.findViewById(R.id.email)).setText("carlos@example.com");
        ((CheckBox) create.findViewById(R.id.send_notification_checkbox)).setChecked(true);
        ((EditText) create.findViewById(R.id.reason)).setText("Entrega");
        LocalDate day = LocalDate.now().plusDays(3);
        // The callbacks are called directly with a null picker, and the month again starts at
        // zero.
        create.onDateSet(null, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        create.onTimeSet(null, 10, 30);

        // A 500 on create shows the connection toast and leaves the screen open. After switching
        // to 200, the same button finishes it with RESULT_OK.
        StubServer.answering("autorizaciones", 500, null);
        create.findViewById(R.id.create_auth_button).performClick();
        awaitToast("Verifique su conexión.");
        StubServer.answering("autorizaciones", 200, null);
        create.findViewById(R.id.create_auth_button).performClick();
        await(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        // The server filed the e-mail under the picked person's document
        CreateAuthActivity again = Robolectric.buildActivity(CreateAuthActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.document)).setText("23555666");
        pickFirst(again);
        assertEquals("carlos@example.com", text(again, R.id.email));
    }

    /** Searches by the document field's text and picks the first person found. */
    private static void pickFirst(CreateAuthActivity create) {
        tapSearchIcon(create.findViewById(R.id.document));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    }

    @Test
    public void access247OpensThePortalOrStaysOnAnHttpError() {
        // When the token request fails, the progress indicator hides and no activity is started.
        StubServer.answering("tokenpc", 500, null);
        Access247Activity failed = Robolectric.buildActivity(Access247Activity.class).setup().get();
        await(() -> !shown(failed, R.id.progress));
        assertNull(shadowOf(failed).getNextStartedActivity());

        StubServer.answering("tokenpc", 200, null);
        // After a successful token request, a VIEW intent is opened whose data holds the portal
        // path and its t query parameter.
        Intent portal = awaitStarted(Robolectric.buildActivity(Access247Activity.class).setup().get());
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertTrue(portal.getDataString().contains("/portal247?t="));
    }

    /** Records which wait the retry ran; everything else is the screen's own. */
    public static class GuestsProbe extends SelectGuestsActivity {
        /**
         * Set by the retry and read by the test after the reload has finished.
         */
        boolean internetWait;

        @Override
        public void onPostTimeFailInternet() {
            internetWait = true;
            // Calls super so the real wait and reload still happen after the flag is recorded.
            super.onPostTimeFailInternet();
        }
    }

    /** Phone contacts: one person (id 7) with one e-mail. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // E-mail lookups are recognised by URI prefix. The contact id is expected inline at
            // the end of the selection ("= 7"), not in the args. Any other id gets an empty cursor
            // with the same column.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
                if (selection.endsWith("= 7")) c.addRow(new Object[]{"laura@example.com"});
                return c;
            }
            // Any other URI is treated as a contact lookup. It returns the id and display name
            // only when the last path segment is "7", and otherwise an empty cursor.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            if (uri.getLastPathSegment().equals("7")) c.addRow(new Object[]{7, "Laura Sanz"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is offered; the tests only query this provider.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts are not supported and return no URI.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report 0 rows.
            return 0;
        }
    }
}
