/*
 * Shows one communiqué fetched from the server. onCreate takes an id from the launching intent,
 * preferring "notTipoId" over "id_communique", and getContent posts it with the stored account and
 * token. The response fills communiques and filesList: the first communiqué's HTML is loaded into
 * the WebView, and the menu is prepared again so the download action appears only when files came
 * back. Choosing that action passes the file list to FilesCommuniqueActivity. If a call fails
 * while offline, a retry button starts a timed wait, and onPostTimeFailInternet reloads by the
 * same id.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.ResultadoCommunique;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.model.Communique;
import com.lorranex.android.olymposoft.model.files;
import com.lorranex.android.olymposoft.service.CommuniqueService;

import java.io.Serializable;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommuniqueDetailActivity extends OlympoSoftActivity implements View.OnClickListener, interfaceProgressTime {

    private WebView webView;
    /**
     * Replaced by each response's data list; only its first element is ever displayed.
     */
    private List<Communique> communiques;
    private TextView btnFailInternet;
    private String idCommunique;
    private String idNotTipo;
    /**
     * Set each time the menu is prepared, so it refers to the latest prepared menu.
     */
    private Menu menu;
    private List<files> filesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communique_detail);

        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);

        idNotTipo = getIntent().getStringExtra("notTipoId");
        idCommunique = getIntent().getStringExtra("id_communique");

        // When both extras are present the type id wins; when both are absent, null is passed on
        // as the id.
        if (idNotTipo != null) {
            getContent(idNotTipo);
        } else {
            getContent(idCommunique);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, Home is opened in a fresh task when this was the task's
        // only activity, so back does not leave the app empty.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void getContent(String communiqueId) {
        showProgress();

        // getRequest yields null if building the JSON fails, and that null is handed to the
        // service as it is.
        RequestBody request = getRequest(communiqueId);
        CommuniqueService.actionCommunique(request, new Callback<ResultadoCommunique<Communique>>() {
            @Override
            public void onResponse(Call<ResultadoCommunique<Communique>> call, Response<ResultadoCommunique<Communique>> response) {
                hideProgress();
                // An HTTP error has no body; it ends as a failed call.
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }
                communiques = response.body().data;
                filesList = response.body().files;
                // The menu may not be prepared yet; preparing it again shows the download action
                // when files are listed.
                invalidateOptionsMenu();
                // With an empty data list the WebView is neither looked up nor loaded, so the
                // screen stays blank.
                if (!(response.body().data.size() == 0)) {
                    webView = findViewById(R.id.webview);
                    webView.loadData(communiques.get(0).getContCommu().toString(), "text/html; charset=utf-8", "UTF-8");
                }
            }

            @Override
            public void onFailure(Call<ResultadoCommunique<Communique>> call, Throwable t) {
                hideProgress();
                // The retry button is offered only when the network check reports no connection;
                // other failures just hide the progress.
                if (!isNetDisponible()) showInternet();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu holding the download action for the attached files
        getMenuInflater().inflate(R.menu.menu_download_file_communique, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        // The download item stays hidden until a response has listed files.
        this.menu.findItem(R.id.action_download).setVisible(filesList != null && filesList.size() != 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_download) {
            Intent intent = new Intent(this, FilesCommuniqueActivity.class);
            Bundle args = new Bundle();
            // The cast needs the runtime list to be Serializable, otherwise it throws
            // ClassCastException.
            args.putSerializable("Listfile", (Serializable) filesList);
            intent.putExtra("BUNDLE", args);
            startActivity(intent);
        }
        // Super is still called for every item, so the base class handles items other than
        // download.
        return super.onOptionsItemSelected(item);
    }

    public RequestBody getRequest(String communiqueId) {
        // Body is {"cuenta": account, "token": token, "id": communiqueId}, sent as
        // application/json.
        JSONObject json = new JSONObject();
        try {
            json.put("cuenta", Data.getAccount());
            json.put("token", Data.getToken());
            json.put("id", communiqueId);

        } catch (JSONException e) {
            return null;
        }
        return RequestBody.create(MediaType.parse("application/json"), json.toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFailInternet:
                hideInternet();
                // The retry button is hidden before the wait starts; the wait's end calls
                // onPostTimeFailInternet.
                executeProgressTimeFailInternet(this);
                break;
        }
    }

    @Override
    public void onPostTimeFailInternet() {
        // The retry after the offline wait reloads by the same key as the first load.
        getContent(idNotTipo != null ? idNotTipo : idCommunique);
    }

    @Override
    public void onPostTimeFailApp() {

    }
}
