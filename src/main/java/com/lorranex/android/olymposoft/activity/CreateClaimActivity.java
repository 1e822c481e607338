/*
 * Lets a resident file a claim. On start it loads areas and then claim types from the server, lets
 * the user pick each from a list dialog, and adds a date and a free-text note. It then posts the
 * claim and returns RESULT_OK to the caller once the server answers "ok". Every server call
 * handles errors the same way: the log text maps to a code, and an invalid or expired token
 * triggers requestToken with this activity as the callback. An invalid or disabled resident is
 * sent to LoginActivity, and other failures show a retry panel. actionPostProgress names the step
 * to rerun, so its strings must match across the handlers and the three dispatch switches.
 */
package com.lorranex.android.olymposoft.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.dialog.DayDialog;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.model.Area;
import com.lorranex.android.olymposoft.model.ClaimType;
import com.lorranex.android.olymposoft.service.AreaService;
import com.lorranex.android.olymposoft.service.ClaimTypeService;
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
 * Acts as its own listener for the date picker, the two retry buttons, the retry timer
 * (interfaceProgressTime) and the token refresh, so the TokenResult callbacks at the end belong to
 * requestToken and not to the claim, area or type services.
 */
public class CreateClaimActivity extends OlympoSoftActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener,
        interfaceProgressTime, Callback<TokenResult> {

    /**
     * Retry buttons on the no-internet and app-failure panels; both go through onClick below.
     */
    private TextView btnFailInternet, btnFailApp;
    private EditText claimType, date, area, observ;
    /**
     * Set only by the picker dialogs; getRequest sends their ids, not the text shown in the
     * fields.
     */
    private ClaimType selectedClaimType;
    private Area selectedArea;
    /**
     * Null until the server answers; the pickers test for null to tell the user the list is still
     * loading.
     */
    private List<ClaimType> claimTypes;
    private List<Area> areas;
    /**
     * Name of the server step to rerun after a token refresh or a retry: "requestAreas",
     * "requestClaimTypes" or "createClaim". Empty means nothing reruns. No success path resets it.
     */
    private String actionPostProgress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_claim);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        claimType = findViewById(R.id.claimType);
        date = findViewById(R.id.date);
        area = findViewById(R.id.area);
        observ = findViewById(R.id.observation);
        // The picked type and area are not kept when the screen is recreated, so neither is
        // their text.
        claimType.setSaveEnabled(false);
        area.setSaveEnabled(false);

        btnFailApp = findViewById(R.id.btnFailApp);
        btnFailApp.setOnClickListener(this);
        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);

        // Starts the load chain: areas first, then claim types from inside the areas success
        // handler. The progress shown by requestAreas stays up until claim types arrive.
        requestAreas();

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DayDialog.pickDate(CreateClaimActivity.this, CreateClaimActivity.this);
            }
        });
        findViewById(R.id.create_claim_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createClaim();
            }
        });

        claimType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickClaimType();
            }
        });
        area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickArea();
            }
        });
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The picker month is zero-based, so 1 is added. Day and month are not zero-padded, so day
        // 5 with month index 2 becomes "5/3/" followed by the year. getRequest sends this exact
        // text as FechaReclamo.
        date.setText(day + "/" + (month + 1) + "/" + year);
    }

    private void createClaim() {
        // Validation gates the request. Because the picker fields are filled only by the dialogs,
        // it also ensures both selections exist before getRequest reads their ids.
        if (!isValid()) {
            return;
        }
        showProgress();
        ClaimsService.actionClaim(getRequest(), new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                try{
                    // A missing body throws here and lands in the catch below, which treats it as
                    // an app failure.
                    if (response.body().estado.equals("ok")) {
                        hideProgress();
                        Intent intent = new Intent();
                        // Finishing with RESULT_OK tells the calling screen that a claim was
                        // created.
                        setResult(RESULT_OK, intent);
                        finish();
                    }else {
                        // The server's log text must match exactly. Any other text leaves code at
                        // -1, which falls through to the generic failure branch.
                        int code = -1;
                        switch (response.body().log) {
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                code = 0;
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                code = 1;
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                code = 2;
                                break;
                            case "Residente no habilitado para usar app":
                                code = 3;
                                break;
                            default:
                                break;
                        }
                        switch (code) {
                            case 0:
                            case 1:
                                // Invalid or expired token: store this step, then refresh. The
                                // token callback reruns createClaim with the new token, and
                                // progress stays visible across the refresh.
                                setActionPostProgress("createClaim");
                                requestToken(CreateClaimActivity.this);
                                break;
                            case 2:
                                hideProgress();
                                // Invalid resident: clear the token and the login flag, then
                                // restart at login in a fresh task so back cannot return to this
                                // screen.
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(CreateClaimActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                                break;
                            case 3:
                                hideProgress();
                                // Disabled resident: the token is kept and only the login flag is
                                // cleared. The login screen receives the reason in the NoHabiitado
                                // extra.
                                Data.saveLogedIn(false);
                                Intent intentLogin = new Intent(CreateClaimActivity.this, LoginActivity.class);
                                intentLogin.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentLogin);
                                finish();
                                break;
                            default:
                                setActionPostProgress("createClaim");
                                showFailApp();
                                break;
                        }
                    }
                }catch (Exception err){
                    setActionPostProgress("createClaim");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                hideProgress();
                setActionPostProgress("createClaim");
                // Network state chooses which retry panel appears; both rerun the stored step.
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    /**
     * Checks only that each field holds text. The type and area fields hold text only while
     * their picker selection stands.
     */
    public boolean isValid() {
        if (claimType.getText().length() == 0 || area.getText().length() == 0
                || observ.getText().length() == 0 || date.getText().length() == 0) {
            Toast.makeText(this, R.string.fill_all_mandatory_fields, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Builds the body with mode "A", the account and the token at top level, and the claim fields
     * nested under oReclamo. Returns null if a JSONException occurs.
     */
    public RequestBody getRequest() {
        JSONObject jsonObject = new JSONObject();
        JSONObject claimObject = new JSONObject();
        try {
            jsonObject.put("modo", "A");
            jsonObject.put("cuenta", Data.getAccount());
            jsonObject.put("token", Data.getToken());
            // Selections are not null-checked here; createClaim calls isValid first.
            claimObject.put("MotivoReclamoCodigo", selectedClaimType.getId());
            claimObject.put("FechaReclamo", date.getText());
            claimObject.put("AreaCodigo", selectedArea.getId());
            claimObject.put("Observacion", observ.getText());
            claimObject.put("ResidenteCodigo", Data.getDocument());
            claimObject.put("accion", Data.getProperty());
            jsonObject.put("oReclamo", claimObject);

        } catch (JSONException e) {
            return null;
        }
        // The whole object is sent as application/json text.
        return RequestBody.create(
                MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Second step of the load chain, started only from the areas success handler. Its success
     * branch is where the loading progress is hidden.
     */
    private void requestClaimTypes() {
        ClaimTypeService.request(new Callback<TablasResult<ClaimType>>() {
            @Override
            public void onResponse(Call<TablasResult<ClaimType>> call, Response<TablasResult<ClaimType>> response) {
                try{
                    if (response.body().resultado.estado.equals("ok")) {
                        hideProgress();
                        claimTypes = response.body().data;
                    }else {
                        int code = -1;
                        switch (response.body().resultado.log) {
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                code = 0;
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                code = 1;
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                code = 2;
                                break;
                            case "Residente no habilitado para usar app":
                                code = 3;
                                break;
                            default:
                                break;
                        }
                        switch (code) {
                            case 0:
                            case 1:
                                setActionPostProgress("requestClaimTypes");
                                requestToken(CreateClaimActivity.this);
                                break;
                            case 2:
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(CreateClaimActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                                break;
                            case 3:
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intentLogin = new Intent(CreateClaimActivity.this, LoginActivity.class);
                                intentLogin.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentLogin);
                                finish();
                                break;
                            default:
                                setActionPostProgress("requestClaimTypes");
                                showFailApp();
                                break;
                        }
                    }
                }catch (Exception err){
                    setActionPostProgress("requestClaimTypes");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<TablasResult<ClaimType>> call, Throwable t) {
                hideProgress();
                setActionPostProgress("requestClaimTypes");
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    private void requestAreas() {
        showProgress();
        AreaService.request(new Callback<TablasResult<Area>>() {
            @Override
            public void onResponse(Call<TablasResult<Area>> call, Response<TablasResult<Area>> response) {
                try{
                    if (response.body().resultado.estado.equals("ok")) {
                        // Areas are stored before the claim-type request starts, so the area
                        // picker already works while types are loading.
                        areas = response.body().data;
                        requestClaimTypes();
                    }else {
                        int code = -1;
                        switch (response.body().resultado.log) {

                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                code = 0;
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                code = 1;
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                code = 2;
                                break;
                            case "Residente no habilitado para usar app":
                                code = 3;
                                break;
                            default:
                                break;
                        }
                        switch (code) {
                            case 0:
                            case 1:
                                setActionPostProgress("requestAreas");
                                requestToken(CreateClaimActivity.this);
                                break;
                            case 2:
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(CreateClaimActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                                break;
                            case 3:
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intentLogin = new Intent(CreateClaimActivity.this, LoginActivity.class);
                                intentLogin.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentLogin);
                                finish();
                                break;
                            default:
                                setActionPostProgress("requestAreas");
                                showFailApp();
                                break;
                        }
                    }
                }catch (Exception err){
                    setActionPostProgress("requestAreas");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<TablasResult<Area>> call, Throwable t) {
                hideProgress();
                setActionPostProgress("requestAreas");
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    private void pickClaimType() {
        // Null means loading has not finished or has failed. An empty list still opens an empty
        // dialog.
        if (claimTypes == null) {
            Toast.makeText(this, R.string.waiting_for_claimType, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Seleccionar motivo de reclamo");
        int size = claimTypes.size();
        String[] opts = new String[size];
        // Options keep list order, so the clicked index maps straight back into claimTypes.
        for (int i = 0; i < size; i++) opts[i] = claimTypes.get(i).getDescri();
        builderSingle.setItems(opts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedClaimType = claimTypes.get(which);
                // The field text mirrors the selection; isValid relies on it being set only here.
                claimType.setText(selectedClaimType.getDescri());
            }
        });
        builderSingle.show();
    }

    private void pickArea() {
        // Same loading check as the claim-type picker, with its own message.
        if (areas == null) {
            Toast.makeText(this, R.string.waiting_for_area, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Seleccionar area");
        int size = areas.size();
        String[] opts = new String[size];
        for (int i = 0; i < size; i++) opts[i] = areas.get(i).getDescri();
        builderSingle.setItems(opts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedArea = areas.get(which);
                area.setText(selectedArea.getDescri());
            }
        });
        builderSingle.show();
    }

    @Override
    public void onClick(View view) {
        // Each retry button hides its panel and starts the base class's timed wait with this
        // activity as the listener. When the wait ends, onPostTimeFailInternet or
        // onPostTimeFailApp reruns the stored step.
        switch (view.getId()) {
            case R.id.btnFailInternet:
                hideInternet();
                executeProgressTimeFailInternet(this);
                break;
            case R.id.btnFailApp:
                hideFailApp();
                executeProgressTimeFailApp(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPostTimeFailInternet() {
        // Reruns the step named by actionPostProgress; an empty or unknown name does nothing.
        switch (getActionPostProgress()) {
            case "requestAreas":
                requestAreas();
                break;
            case "requestClaimTypes":
                requestClaimTypes();
                break;
            case "createClaim":
                createClaim();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPostTimeFailApp() {
        // Same dispatch as the internet case, so both panels retry the same step.
        switch (getActionPostProgress()) {
            case "requestAreas":
                requestAreas();
                break;
            case "requestClaimTypes":
                requestClaimTypes();
                break;
            case "createClaim":
                createClaim();
                break;
            default:
                break;
        }
    }

    public String getActionPostProgress() {
        return actionPostProgress;
    }

    public void setActionPostProgress(String actionPostProgress) {
        this.actionPostProgress = actionPostProgress;
    }

    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try{
            if (response.body().getResultado().estado.equals("ok")) {
                Data.saveToken(response.body().getToken());
                switch (getActionPostProgress()) {
                    case "requestAreas":
                        requestAreas();
                        break;
                    case "requestClaimTypes":
                        requestClaimTypes();
                        break;
                    case "createClaim":
                        createClaim();
                        break;
                    default:
                        break;
                }
            }else {
                // A disabled resident still goes to login. Any other refusal, or a missing body
                // caught below, shows the app-failure panel with the stored step unchanged, so a
                // retry repeats the original request.
                switch (response.body().getResultado().log) {
                    case "Residente no habilitado para usar app":
                        hideProgress();
                        Data.saveLogedIn(false);
                        Intent intentLogin = new Intent(CreateClaimActivity.this, LoginActivity.class);
                        intentLogin.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                        intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentLogin);
                        finish();
                        break;
                    default:
                        showFailApp();
                        break;
                }
            }
        }catch (Exception err){
            showFailApp();
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        // Only the panel choice happens here; actionPostProgress still names the step that needed
        // the refresh.
        if (isNetDisponible()) {
            showFailApp();
        } else {
            showInternet();
        }
    }
}
