/*
 * Lists the resident's communiques and opens one in CommuniqueDetailActivity when it is tapped or
 * when a "notTipoId" extra names it. Loading goes through actionCommuniqueService, which each
 * retry path calls again: token renewal in this activity's onResponse(TokenResult), and both timed
 * retry panels. Server log texts are matched exactly to renew the token, send the user to
 * LoginActivity, or show an error panel. A RESULT_OK from the detail screen recreates the
 * activity, which starts over from onCreate.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.adapter.CommuniqueAdapter;
import com.lorranex.android.olymposoft.consts.RequestConst;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.Communique;
import com.lorranex.android.olymposoft.service.CommuniqueService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the list listener for the adapter, the click listener for both retry buttons, the
 * interfaceProgressTime listener for the retry timers and the callback for token renewal.
 */
public class CommuniqueActivity
        extends OlympoSoftActivity
        implements OnListInteractionListener, View.OnClickListener,
interfaceProgressTime, Callback<TokenResult> {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * The last list received from the server, handed to a new CommuniqueAdapter on each load.
     */
    private List<Communique> communiques;
    private TextView btnFailInternet;

@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communique);

    Toolbar toolbar = findViewById(R.id.toolbar);

    setSupportActionBar(toolbar);

    recyclerView = findViewById(R.id.list);
    // Item changes do not change the RecyclerView's own size, so it can skip re-measuring itself.
    recyclerView.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    btnFailInternet = findViewById(R.id.btnFailInternet);
    btnFailInternet.setOnClickListener(this);
    // The fail-app button needs no field; its clicks reach onClick by id like the others.
    findViewById(R.id.btnFailApp).setOnClickListener(this);

    String notTipID = getIntent().getStringExtra("notTipoId");
    // With "notTipoId" the detail opens at once and the list is not loaded. The request code is
    // checked in onActivityResult.
    if (notTipID != null) {
        Intent intent = new Intent(this, CommuniqueDetailActivity.class);
        intent.putExtra("id_communique", notTipID);
        startActivityForResult(intent, RequestConst.CREATE_COMMUNIQUE);
    } else {
        actionCommuniqueService();
    }

}

    private void actionCommuniqueService() {
        // On token errors progress stays visible until the renewal completes and this method runs
        // again.
        showProgress();
        CommuniqueService.request(new Callback<TablasResult<Communique>>() {
            @Override
            public void onResponse(Call<TablasResult<Communique>> call, final Response<TablasResult<Communique>> response) {
                try {
                    if (response.body().resultado.estado.equals("ok")) {
                        hideProgress();
                        communiques = response.body().data;
                        // A fresh adapter replaces any earlier one, and this activity receives the
                        // item taps.
                        recyclerView.setAdapter(new CommuniqueAdapter(communiques, CommuniqueActivity.this));
                        // The adapter is set even for an empty list. The empty label is only made
                        // visible here and is never hidden in this class.
                        if (response.body().data.size() == 0) {
                            findViewById(R.id.tv_empty_communique_list).setVisibility(View.VISIBLE);
                        }
                    } else {

                        String error = response.body().resultado.log;
                        int indexLogError;
                        switch (error) {

                            // Invalid and expired tokens get different indices but the same
                            // handling below: the token is renewed with this activity as callback.
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                indexLogError = 1;
                                break;

                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                indexLogError = 0;
                                break;

                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                indexLogError = 2;
                                break;


                            case "Residente no habilitado para usar app":
                                indexLogError = 3;
                                break;

                            default:
                                indexLogError = -1;
                                break;
                        }

                        switch (indexLogError) {
                            case 0:
                                requestToken(CommuniqueActivity.this);
                                break;

                            case 1:
                                requestToken(CommuniqueActivity.this);
                                break;

                            case 2:
                                // For an invalid resident, the token and the logged-in flag are
                                // cleared and the task restarts at LoginActivity.
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);

                                Intent intent = new Intent(CommuniqueActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();

                                break;


                            case 3:
                                // For a resident who is not enabled, only the logged-in flag is
                                // cleared, and the reason goes to LoginActivity in the
                                // "NoHabiitado" extra.
                                hideProgress();
                                Data.saveLogedIn(false);

                                Intent intentNoHabilitado = new Intent(CommuniqueActivity.this, LoginActivity.class);
                                intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentNoHabilitado);
                                finish();
                                break;


                            default:
                                // Unmatched server errors show the fail-app panel; its button
                                // reloads the list.
                                showFailApp();
                                break;
                        }



                    }
                } catch (Exception ex) {
                    // Any exception while reading the reply, such as a null body, shows the
                    // no-internet panel, whose button also reloads the list.
                    showInternet();
                }
            }

            @Override
            public void onFailure(Call<TablasResult<Communique>> call, Throwable t) {
                // isNetDisponible chooses between the fail-app and no-internet panels; both retry
                // through actionCommuniqueService.
                hideProgress();
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When this screen was the task root, HomeActivity is started in a fresh task so that back
        // does not leave the app.
        super.onBackPressed();
        if (isTaskRoot()) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onListInteraction(Object item, int position) {
        // Items are cast to Communique, and only the id is passed to the detail screen.
        Communique c = (Communique) item;
        Intent intent = new Intent(this, CommuniqueDetailActivity.class);
        intent.putExtra("id_communique", c.getIdCommu());
        // Uses the same request code as the notTipoId path, so onActivityResult handles both
        // alike.
        startActivityForResult(intent, RequestConst.CREATE_COMMUNIQUE);
    }

    @Override
    public void onListInteractionDelete(Object item, int position) {

    }

    @Override
    public void onClick(View v) {
        // Each retry button hides its panel and starts the timed progress with this activity as
        // listener; the matching onPostTime method then reloads the list.
        switch (v.getId()) {
            case R.id.btnFailInternet:
                hideInternet();
                executeProgressTimeFailInternet(this);
                break;
            case R.id.btnFailApp:
                hideFailApp();
                executeProgressTimeFailApp(this);
                break;
        }
    }

    @Override
    public void onPostTimeFailInternet() {
        actionCommuniqueService();
    }

    @Override
    public void onPostTimeFailApp() {
        actionCommuniqueService();
    }

    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try {
            if (response.body().getResultado().estado.equals("ok")) {

                // The new token is saved before actionCommuniqueService runs again.
                Data.saveToken(response.body().getToken());

                actionCommuniqueService();

            } else {

                String error = response.body().getResultado().log;
                int indexLogError;
                switch (error) {
                    // Only the not-enabled message sends the user to login; any other failure
                    // shows the fail-app panel.
                    case "Residente no habilitado para usar app":

                        indexLogError = 0;
                        break;

                    default:

                        indexLogError = -1;
                        break;
                }

                switch (indexLogError) {
                    case 0:
                        hideProgress();
                        Data.saveLogedIn(false);

                        Intent intent = new Intent(this, LoginActivity.class);
                        intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();

                        break;

                    default:
                        showFailApp();
                        break;
                }

            }
        } catch (Exception ex) {
            showFailApp();
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        // Renewal failures choose the panel by connectivity, as the list load does.
        if (this.isNetDisponible()) {
            showFailApp();
        } else {
            showInternet();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the detail screen triggers recreate(). recreate() keeps the same
        // intent, so a screen started with "notTipoId" opens the detail again instead of loading
        // the list.
        if (requestCode == RequestConst.CREATE_COMMUNIQUE && resultCode == RESULT_OK) {
            recreate();
        }
    }

}
