/*
 * Shows one claim and lets the resident delete it after a confirm dialog. The claim fields come
 * from intent extras, or, when a "notTipoId" extra is present, from a fetch by that id through
 * ClaimsService. The stored idClaim decides what each retry path runs again: once it is set, token
 * renewal and both retry panels repeat the delete, and while it is null they repeat the fetch.
 * Server log texts are matched exactly to choose between renewing the token with this activity as
 * callback, sending the user to LoginActivity, or showing a toast or an error panel.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.model.Claim;
import com.lorranex.android.olymposoft.service.ClaimsService;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own token callback and its own interfaceProgressTime listener, so token renewals and
 * retry timers all come back to methods of this class.
 */
public class ClaimsDetailActivity extends OlympoSoftActivity implements View.OnClickListener, Callback<TokenResult>, interfaceProgressTime {

    private TextView claimDetailName, claimDetailArea, claimDetailDate, claimDetailObser, btnFailInternet,
            btnFailApp;
    private ImageButton deleteButtonDetailClaim;
    /**
     * Null until it is set from the "id_claim" extra or from a fetched claim; while it is null,
     * retries fetch the claim instead of deleting it.
     */
    private String idClaim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claims_detail);
        initializateIU();

        // A "notTipoId" extra means the fields are loaded from the server by that id; without it
        // they are read from the other extras.
        String notTipID = getIntent().getStringExtra("notTipoId");
        if (notTipID != null) {
            getClaimById(notTipID);
        } else {
            getStringIntent();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When this is the task root, back replaces the task with HomeActivity.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }


    private void getClaimById(String notTipID) {
        ClaimsService.requestGetIdReclaim(notTipID, new Callback<TablasResult<Claim>>() {
            @Override
            public void onResponse(Call<TablasResult<Claim>> call, final Response<TablasResult<Claim>> response) {
                try {
                    // A null body throws inside the try and is shown as a toast with the exception
                    // message.
                    if (response.body().resultado.estado.equals("ok")) {
                        List<Claim> list = response.body().data;
                        // A null list leaves the fields empty and idClaim unset.
                        if (list == null) {
                            return;
                        }

                        // Only the first element is used, and an empty list throws
                        // IndexOutOfBoundsException, which the catch below shows as a toast. The
                        // "" + prefix turns a null value into the text "null" instead of failing.
                        claimDetailName.setText("" + list.get(0).getClaimDescri());
                        claimDetailArea.setText("" + list.get(0).getAreaDescri());
                        claimDetailDate.setText("" + list.get(0).tranformUnixDate());
                        claimDetailObser.setText("" + list.get(0).getObs());
                        // Storing the id here switches later retries from fetching to deleting.
                        setIdClaim(list.get(0).getId() + "");

                    } else {
                        String error = response.body().resultado.log;
                        switch (error) {
                            // The token callback fetches the claim again once the new token is
                            // saved, as no id is known yet.
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                requestToken(ClaimsDetailActivity.this);
                                break;
                            default:
                                Toast.makeText(ClaimsDetailActivity.this, "" + error, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(ClaimsDetailActivity.this, "" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<TablasResult<Claim>> call, Throwable t) {
                // Unlike the delete, a failed fetch only shows a toast and opens no retry panel.
                Toast.makeText(ClaimsDetailActivity.this, "error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initializateIU() {
        claimDetailName = findViewById(R.id.claimDetailName);
        claimDetailArea = findViewById(R.id.claimDetailArea);
        claimDetailDate = findViewById(R.id.claimDetailDate);
        claimDetailObser = findViewById(R.id.claimDetailObser);
        deleteButtonDetailClaim = findViewById(R.id.deleteButtonDetailClaim);
        // All three buttons share this activity's onClick, which dispatches on the view id.
        deleteButtonDetailClaim.setOnClickListener(this);

        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);
        btnFailApp = findViewById(R.id.btnFailApp);
        btnFailApp.setOnClickListener(this);
    }

    private void getStringIntent() {
        claimDetailName.setText(getIntent().getStringExtra("name_claim"));
        claimDetailArea.setText(getIntent().getStringExtra("area_claim"));
        claimDetailDate.setText(getIntent().getStringExtra("date_claim"));
        claimDetailObser.setText(getIntent().getStringExtra("obser_claim"));
        // If "id_claim" is absent, idClaim stays null.
        setIdClaim(getIntent().getStringExtra("id_claim"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deleteButtonDetailClaim:
                deleteClaim();
                break;

            case R.id.btnFailInternet:
                // Hides the panel, then starts the timed progress with this activity as the
                // interfaceProgressTime listener; its onPostTimeFailInternet runs the retry.
                hideInternet();
                executeProgressTimeFailInternet(this);
                break;

            case R.id.btnFailApp:
                hideFailApp();
                executeProgressTimeFailApp(this);
                break;
        }
    }

    /**
     * Only asks for confirmation. The overload deleteClaim(String) sends the request when the
     * positive button is pressed, and cancel just closes the dialog.
     */
    private void deleteClaim() {
        new AlertDialog.Builder(this).setMessage(R.string.confirm_delete_claim)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is read when the button is pressed, not when the dialog is built.
                        deleteClaim(getIdClaim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }


    /**
     * Shows progress, posts the delete body for the id and routes the reply: ok finishes with
     * RESULT_OK, token errors renew the token, account errors go to login, and any other log text
     * is shown as a toast.
     */
    private void deleteClaim(String id) {

        showProgress();
        RequestBody rBody = getRequest(id);
        ClaimsService.actionClaim(rBody, new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, final Response<Resultado> response) {
                try {
                    if (response.body().estado.equals("ok")) {
                        hideProgress();
                        // setResult comes before finish() so that the caller receives RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        String error = response.body().log;
                        // Stays -1 for any log text not listed below, and -1 falls to the default
                        // toast in the second switch.
                        int indexLogError = -1;
                        switch (error) {

                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                indexLogError = 0;
                                break;

                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                indexLogError = 1;
                                break;

                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                indexLogError = 2;
                                break;


                            case "Residente no habilitado para usar app":
                                indexLogError = 3;
                                break;

                        }



                        switch (indexLogError) {
                            // Both token errors renew the token without hiding progress.
                            // onResponse(TokenResult) then calls deleteClaim again, which shows
                            // progress anew.
                            case 0:
                                requestToken(ClaimsDetailActivity.this);
                                break;

                            case 1:
                                requestToken(ClaimsDetailActivity.this);
                                break;

                            case 2:
                                // An invalid resident clears the saved token and the logged-in
                                // flag, then restarts the task at LoginActivity so back cannot
                                // return here.
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);

                                Intent intent = new Intent(ClaimsDetailActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();

                                break;


                            case 3:
                                // A resident who is not enabled for the app keeps the token but
                                // loses the logged-in flag, and the reason is passed to
                                // LoginActivity in the "NoHabiitado" extra.
                                hideProgress();
                                Data.saveLogedIn(false);

                                Intent intentNoHabilitado = new Intent(ClaimsDetailActivity.this, LoginActivity.class);
                                intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentNoHabilitado);
                                finish();
                                break;


                            default:
                                hideProgress();
                                Toast.makeText(ClaimsDetailActivity.this, "" + response.body().log, Toast.LENGTH_SHORT).show();
                                break;

                        }
                    }
                } catch (Exception ex) {
                    // Any exception while reading the reply, such as a null body, shows the
                    // fail-app panel.
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                hideProgress();
                // isNetDisponible separates a server-side failure from a lost connection, so the
                // matching retry panel is shown.
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });

    }


    /**
     * Builds the delete body. For example, id "15" gives
     * {"modo":"B","cuenta":<account>,"token":<token>,"oReclamo":{"ID":"15"}}. The token is read at
     * call time, so a retry after renewal carries the new one. Returns null if a JSONException
     * occurs.
     */
    public RequestBody getRequest(String id) {

        JSONObject jReclamo = new JSONObject();
        JSONObject jRequest = new JSONObject();
        try {
            jRequest.put("modo", "B");
            jRequest.put("cuenta", Data.getAccount());
            jRequest.put("token", Data.getToken());

            jReclamo.put("ID", id);

            jRequest.put("oReclamo", jReclamo);

        } catch (JSONException e) {
            return null;
        }

        return RequestBody.create(MediaType.parse("application/json"), jRequest.toString());
    }

    public String getIdClaim() {
        return idClaim;
    }

    public void setIdClaim(String idClaim) {
        this.idClaim = idClaim;
    }

    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try {
            if (response.body().getResultado().estado.equals("ok")) {
                Data.saveToken(response.body().getToken());

                // The delete is retried when an id is known; otherwise the claim is fetched by id.
                if (getIdClaim() != null) {
                    deleteClaim(getIdClaim());
                } else if (getIntent().getStringExtra("notTipoId") != null) {
                    getClaimById(getIntent().getStringExtra("notTipoId"));
                }

            } else {

                String error = response.body().getResultado().log;
                int indexLogError;
                switch (error) {
                    // Only the not-enabled message has its own branch; any other failure shows the
                    // fail-app panel.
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
        // Renewal failures choose the panel by connectivity, the same way the delete does.
        if (this.isNetDisponible()) {
            showFailApp();
        } else {
            showInternet();
        }
    }

    @Override
    public void onPostTimeFailInternet() {
        // Both retry panels re-run the delete, or the fetch by id while no id is stored.
        if (getIdClaim() != null) {
            deleteClaim(getIdClaim());
        } else if (getIntent().getStringExtra("notTipoId") != null) {
            getClaimById(getIntent().getStringExtra("notTipoId"));
        }
    }

    @Override
    public void onPostTimeFailApp() {
        if (getIdClaim() != null) {
            deleteClaim(getIdClaim());
        } else if (getIntent().getStringExtra("notTipoId") != null) {
            getClaimById(getIntent().getStringExtra("notTipoId"));
        }
    }

}
