/*
 * Robolectric tests drive the communiqué screens against the stub server: the list, the detail
 * that renders the body in a WebView and shows a download menu item only when the communiqué has
 * files, and the file list that hands downloads to DownloadManager. Every test starts with a
 * session from the @Before method. Most tests reach the detail through openList and tapRow, so the
 * detail receives the intent a real tap builds rather than one made by hand. download stands in
 * for the system DownloadManager: it fetches the requested URL itself, writes the file, sends the
 * completion broadcast, and returns the notification the app posts. Permission grants, toasts,
 * menus and started activities are all read back through Robolectric shadows.
 */
package com.lorranex.android.olymposoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.activity.CommuniqueActivity;
import com.lorranex.android.olymposoft.activity.CommuniqueDetailActivity;
import com.lorranex.android.olymposoft.activity.FilesCommuniqueActivity;
import com.lorranex.android.olymposoft.activity.HomeActivity;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.model.files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

public class CommuniqueTest extends AppTestBase {

    /**
     * The exact HTML body of the second communiqué. Two tests compare the WebView's last loaded
     * data with it, so the detail must load the body unchanged.
     */
    private static final String WATER = "<p>El jueves se corta el agua de 9 a 13 hs por obras en la red.</p>";

    /**
     * Runs before every test, so each screen opens with a session for account 1.
     * StubServer.clearCommuniques(1) in the first test empties the list for that same account.
     */
    @Before
    public void signInJuan() {
        signIn(1, "30111222", "clave123", "A-12");
    }

    @Test
    public void listShowsCommuniquesWithAttachmentCountOrEmptyLabel() {
        CommuniqueActivity a = openList();
        // The stub serves two communiqués for this account. Row 0 has one attachment and row 1 has
        // none, and every assertion below relies on that order.
        assertEquals(2, a.<RecyclerView>findViewById(R.id.list).getAdapter().getItemCount());
        View rules = row(a, 0), water = row(a, 1);
        // Yesterday is computed at the fixed UTC-3 offset and formatted dd/MM/yyyy, so the
        // expected label does not depend on the machine's time zone. Near midnight, a local-zone
        // date could be a day off.
        String yesterday = LocalDate.now(ZoneOffset.ofHours(-3)).minusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals("Nuevo reglamento interno", text(rules, R.id.descrCommunique));
        assertEquals(yesterday + " - 18:00", text(rules, R.id.dateCommunique));
        assertEquals("1", text(rules, R.id.cantFileCommunique));
        assertEquals(View.VISIBLE, rules.findViewById(R.id.cantFileCommunique).getVisibility());
        assertEquals("Corte de agua programado", text(water, R.id.descrCommunique));
        // With no files, both the count and the attachment icon are hidden rather than showing
        // "0".
        assertEquals(View.GONE, water.findViewById(R.id.cantFileCommunique).getVisibility());
        assertEquals(View.GONE, water.findViewById(R.id.imageIconos).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty_communique_list).getVisibility());

        // After the stub's list is emptied, a new activity is built because the first one has
        // already loaded. The wait is needed because the list arrives asynchronously.
        StubServer.clearCommuniques(1);
        CommuniqueActivity empty = Robolectric.buildActivity(CommuniqueActivity.class).setup().get();
        await(() -> empty.findViewById(R.id.tv_empty_communique_list).getVisibility() == View.VISIBLE);
    }

    @Test
    public void readOneShowsHtmlAndDownloadOnlyWithFiles() {
        CommuniqueDetailActivity water = openDetail(1);
        // The shadow WebView records the arguments of the last loadData call, so comparing the
        // string shows exactly what was rendered.
        assertEquals(WATER, shadowOf(water.<WebView>findViewById(R.id.webview)).getLastLoadData().data);
        assertFalse(downloadItemVisible(water));

        // Row 0 has one file, so the download item must show here, while row 1 above has none and
        // hides it.
        CommuniqueDetailActivity rules = openDetail(0);
        assertTrue(shadowOf(rules.<WebView>findViewById(R.id.webview)).getLastLoadData().data.startsWith("<h3>Reglamento</h3>"));
        assertTrue(downloadItemVisible(rules));
    }

    @Test
    public void pushOfTypeCoOpensTheCommuniqueById() {
        // The id is taken from the intent the list builds for row 1. The push therefore targets
        // the same communiqué without hard-coding a server id.
        String id = tapRow(openList(), 1).getStringExtra("id_communique");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), CommuniqueDetailActivity.class);
        // A push carries the id under "notTipoId" instead of "id_communique", and the detail must
        // be able to load from that key alone.
        push.putExtra("notTipoId", id);
        CommuniqueDetailActivity d = Robolectric.buildActivity(CommuniqueDetailActivity.class, push).setup().get();
        await(() -> shadowOf(d.<WebView>findViewById(R.id.webview)).getLastLoadData() != null);
        assertEquals(WATER, shadowOf(d.<WebView>findViewById(R.id.webview)).getLastLoadData().data);

        // When the detail is opened from a push, back must start HomeActivity, which
        // getNextStartedActivity shows.
        d.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadAFileNotifiesWhenTheHostCompletesIt() throws Exception {
        CommuniqueDetailActivity rules = openDetail(0);
        // The download item opens FilesCommuniqueActivity with this communiqué's files. download
        // then taps the first of them.
        shadowOf(rules).clickMenuItem(R.id.action_download);
        Intent filesIntent = shadowOf(rules).getNextStartedActivity();
        assertEquals(FilesCommuniqueActivity.class.getName(), filesIntent.getComponent().getClassName());

        Notification n = download(filesIntent, "Reglamento.pdf");
        // download has already checked the notification's title and its tap action, so only the
        // text is left to check here.
        assertEquals("Descarga completa", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aFileNameWithSpacesIsSavedAndFoundUnderItsPlainName() throws Exception {
        // The list is built by hand in the layout FilesCommuniqueActivity reads: "BUNDLE" holding
        // "Listfile". It reuses key 501, which download asserts as the Id query parameter.
        files f = new files();
        f.setDoc_clave("501");
        f.setDoc_nombre("Reglamento interno 2021.pdf");
        List<files> list = new ArrayList<>();
        list.add(f);
        Bundle args = new Bundle();
        args.putSerializable("Listfile", (java.io.Serializable) list);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesCommuniqueActivity.class).putExtra("BUNDLE", args);
        // The name must come back unchanged. The row label, the saved file and the chooser's file
        // URI must all use the plain name with its spaces.
        download(intent, "Reglamento interno 2021.pdf");
    }

    @Test
    public void aMarkedFileScrolledOffLeavesTheRowItsViewShowsNextUnmarked() {
        List<files> list = new ArrayList<>();
        // Sixty rows are far more than fit on screen, so the RecyclerView must recycle row 0's
        // view for a later position.
        for (int i = 0; i < 60; i++) {
            files f = new files();
            f.setDoc_clave(String.valueOf(600 + i));
            f.setDoc_nombre("Anexo " + i + ".pdf");
            list.add(f);
        }
        Bundle args = new Bundle();
        args.putSerializable("Listfile", (java.io.Serializable) list);
        // Granting storage first makes a click download straight away instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FilesCommuniqueActivity a = Robolectric.buildActivity(FilesCommuniqueActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FilesCommuniqueActivity.class).putExtra("BUNDLE", args)).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclearViewFileCommunique);
        // first holds the view object, not the position. After scrolling, that same view is
        // rebound to another file.
        View first = row(rv, 0);
        first.performClick();
        assertTrue(ShadowToast.showedToast("Descargando archivo Anexo 0.pdf"));

        // The loop scrolls 40 px at a time, at most 100 steps (4000 px). getChildAdapterPosition
        // returns -1 while the view is detached and 0 while it still shows file 0, so the loop
        // continues in both cases.
        for (int i = 0; i < 100 && rv.getChildAdapterPosition(first) <= 0; i++) rv.scrollBy(0, 40); // until its view shows another file
        assertTrue(rv.getChildAdapterPosition(first) > 0);
        String name = text(first, R.id.row_list_checkedtextview);
        // The checked mark belonged to file 0. A rebound view must not carry it over, and a click
        // must download the file the view now shows.
        assertFalse(first.<android.widget.CheckedTextView>findViewById(R.id.row_list_checkedtextview).isChecked());
        first.performClick();
        assertTrue(ShadowToast.showedToast("Descargando archivo " + name));
    }

    @Test
    public void anHttpErrorOnTheDetailEndsTheProgress() {
        Intent intent = tapRow(openList(), 1);
        // The 500 is set only after the list has loaded, so only the detail's request for the
        // communiqué fails.
        StubServer.answering("comunicados", 500, null);
        CommuniqueDetailActivity d = Robolectric.buildActivity(CommuniqueDetailActivity.class, intent).setup().get();
        await(() -> d.findViewById(R.id.progress).getVisibility() == View.GONE);
        // An HTTP error must hide the progress but leave the screen open.
        assertFalse(d.isFinishing());
    }

    @Test
    public void withoutStoragePermissionItIsAskedAndARefusalIsToldAndNothingDownloads() {
        CommuniqueDetailActivity rules = openDetail(0);
        shadowOf(rules).clickMenuItem(R.id.action_download);
        FilesCommuniqueActivity a = Robolectric.buildActivity(FilesCommuniqueActivity.class, shadowOf(rules).getNextStartedActivity()).setup().get();
        // No storage permission is granted in this test, so tapping the first file must request it
        // instead of downloading.
        laidOut(a.findViewById(R.id.recyclearViewFileCommunique)).getChildAt(0).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Request code 1 is the value the result calls below pass back.
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // The denial is delivered directly, as the system would deliver it after the dialog.
        a.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast("Se necesita permisos de almacenamiento"));
        // The shadow counts enqueued requests; zero shows that a refusal starts no download.
        assertEquals(0, shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void aPermissionGrantedAfterARotationDownloadsTheTappedFile() {
        CommuniqueDetailActivity rules = openDetail(0);
        shadowOf(rules).clickMenuItem(R.id.action_download);
        // The controller is kept so the activity can be recreated while the permission request is
        // pending, as happens on rotation.
        ActivityController<FilesCommuniqueActivity> c = Robolectric.buildActivity(FilesCommuniqueActivity.class, shadowOf(rules).getNextStartedActivity()).setup();
        laidOut(c.get().findViewById(R.id.recyclearViewFileCommunique)).getChildAt(0).performClick();
        String[] asked = shadowOf(c.get()).getLastRequestedPermission().requestedPermissions;

        // The new instance never saw the tap, so it must recover the tapped file from saved state
        // to download Reglamento.pdf.
        FilesCommuniqueActivity a = c.recreate().get();
        // The grant is also made in the shadow, so any permission check the activity makes itself
        // also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.showedToast("Descargando archivo Reglamento.pdf"));
        assertEquals(1, shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void retryAfterAnAppFailureReloadsTheList() {
        // The configured base URL is kept so it can be restored before the retry.
        String url = Data.getUrlVersion();
        // Pointing the base URL at another host makes the list load fail, which shows the failure
        // panel.
        Data.saveUrlVersion("http://www.server.example:8089");
        CommuniqueActivity a = Robolectric.buildActivity(CommuniqueActivity.class).setup().get();
        await(() -> a.findViewById(R.id.contentFailApp).getVisibility() == View.VISIBLE);

        // The URL is restored before the retry, so the reload reaches the stub and gets its two
        // communiqués.
        Data.saveUrlVersion(url);
        a.findViewById(R.id.btnFailApp).performClick();
        await(() -> items(a) == 2);
        assertEquals(View.GONE, a.findViewById(R.id.contentFailApp).getVisibility());
    }

    /** Taps the first file, plays DownloadManager (fetches the URL into the destination, sends the broadcast). */
    private static Notification download(Intent filesIntent, String name) throws Exception {
        // Both storage permissions are granted so the tap downloads without a request being asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FilesCommuniqueActivity a = Robolectric.buildActivity(FilesCommuniqueActivity.class, filesIntent).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclearViewFileCommunique);
        View row = row(rv, 0);
        // Row 0 must show the expected name, which ties the caller's intent to the file being
        // downloaded.
        assertEquals(name, text(row, R.id.row_list_checkedtextview));
        row.findViewById(R.id.row_relative_layout_FileCommunique).performClick();
        assertTrue(ShadowToast.showedToast("Descargando archivo " + name));

        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        // One tap must enqueue exactly one request.
        assertEquals(1, sdm.getRequestCount());
        DownloadManager.Request request = sdm.getRequest(0); // the first id the host gives
        Uri uri = shadowOf(request).getUri();
        // The download URL carries the session token and the file key as query parameters. Key 501
        // is used by both the fixture file and the hand-built one.
        assertEquals("/Portalweb/Archivos/DescargarDocumentoToken", uri.getPath());
        assertEquals(Data.getToken(), uri.getQueryParameter("Token"));
        assertEquals("501", uri.getQueryParameter("Id"));
        // Opening a real connection shows the URL the app built is answered by the stub with 200.
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        assertEquals(200, c.getResponseCode());
        // Saved as a device's DownloadManager does: <external storage>/Download/<sub path>, the path read
        // decoded (the sub path is taken as encoded, so "%20" lands as a space). Robolectric keeps its
        // public directories apart from the storage root, so the root is taken from there.
        File saved = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS),
                shadowOf(request).getDestination().getLastPathSegment());
        // The directories are created in case Download does not exist yet under the shadow storage
        // root.
        saved.getParentFile().mkdirs();
        try (InputStream in = c.getInputStream()) {
            Files.write(saved.toPath(), in.readAllBytes());
        }
        // The broadcast carries the id of the shadow request. The app must map that id back to
        // this file to show the toast and post the notification.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        awaitToast(name + " se guardo en Descargas");

        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the download id cast to int, the id it must be posted
        // under.
        Notification n = shadowOf(nm).getNotification((int) shadowOf(request).getId());
        assertEquals(name, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification must open a chooser whose inner intent points at the file
        // written above.
        Intent chooser = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.fromFile(saved), chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
        return n;
    }

    private static CommuniqueActivity openList() {
        // setup runs create, start and resume. The list loads asynchronously, so the helper waits
        // for at least one item.
        CommuniqueActivity a = Robolectric.buildActivity(CommuniqueActivity.class).setup().get();
        await(() -> items(a) > 0);
        return a;
    }

    private static Intent tapRow(CommuniqueActivity a, int i) {
        // Clicking the row builds the detail intent the way the app does, and the caller reuses
        // that intent.
        row(a, i).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CommuniqueDetailActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static CommuniqueDetailActivity openDetail(int row) {
        Intent intent = tapRow(openList(), row);
        CommuniqueDetailActivity d = Robolectric.buildActivity(CommuniqueDetailActivity.class, intent).setup().get();
        // Waiting for the WebView's first load means callers can read its data, and the menu
        // state, at once.
        await(() -> shadowOf(d.<WebView>findViewById(R.id.webview)).getLastLoadData() != null);
        return d;
    }

    private static boolean downloadItemVisible(Activity a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the menu is prepared on the next frame
        // The item is read from the Toolbar's menu, the menu the detail populates.
        return a.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.action_download).isVisible();
    }
}
