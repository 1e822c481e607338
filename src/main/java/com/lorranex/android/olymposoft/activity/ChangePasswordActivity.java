/*
 * Validates three password fields, sends the change through ChangePasswordService, and saves the
 * new password locally once the server answers "ok". After that it asks for a token before the
 * screen closes. The stored field strings and the changed flag are shared by three callers: the
 * service callback, the token callback and the two retry panels. Together they decide whether a
 * later step resends the change or only asks for the token again. A server reply that rejects the
 * account clears the login state and restarts at LoginActivity with the task cleared.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.consts.OlympoSoftConst;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.service.ChangePasswordService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen that sends a password change. It also receives the token callback: requestToken(this)
 * delivers its result to onResponse(TokenResult) below; an "ok" result there ends the screen once
 * the change was made, or sends the change again after a token error.
 */
public class ChangePasswordActivity extends OlympoSoftActivity implements Callback<TokenResult>, View.OnClickListener, interfaceProgressTime {

    /**
     * Retry buttons on the no-internet and app-failure panels; both are handled by onClick below.
     */
    private TextView btnFailInternet, btnFailApp;
    private TextView currentPasswordTv, newPasswordTv, confirmNewPasswordTv;
    /**
     * Copies of the field text taken by changePassword; the token callback's resend and both
     * retries send these copies, so edits made after the first attempt are not sent.
     */
    private String currentPassword, newPassword, confirmNewPassword;
    private String actionPostProgress = "";
    /**
     * Set only after the server accepts the change and never cleared, so every later token result
     * or retry on this screen finishes rather than resends.
     */
    private boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailApp = findViewById(R.id.btnFailApp);
        btnFailApp.setOnClickListener(this);
        btnFailInternet.setOnClickListener(this);

        currentPasswordTv = findViewById(R.id.tv_current_password);
        newPasswordTv = findViewById(R.id.tv_new_password);
        confirmNewPasswordTv = findViewById(R.id.tv_confirm_new_password);
        findViewById(R.id.bt_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    /**
     * Reads all three fields first, then validates, and only calls the service when every check
     * passes.
     */
    private void changePassword() {
        currentPassword = currentPasswordTv.getText().toString();
        newPassword = newPasswordTv.getText().toString();
        confirmNewPassword = confirmNewPasswordTv.getText().toString();

        // Any empty field gives the fill-all-fields toast; the match test runs only when all three
        // are filled, so "a", "b", "c" gives the mismatch toast and sends nothing.
        if (currentPassword.length() != 0 && newPassword.length() != 0 && confirmNewPassword.length() != 0) {
            if(!confirmNewPassword.equals(newPassword)) {
                Toast.makeText(this, R.string.password_are_different, Toast.LENGTH_SHORT).show();
            }else {
                actionChangePasswordService();
            }
        } else {
            Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
        }
    }

    private void actionChangePasswordService() {
        // The progress shown here is hidden by the error branches or left up while the token
        // request runs.
        showProgress();
        ChangePasswordService.changePassword(currentPassword, newPassword, confirmNewPassword, new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                try {
                    // Retrofit gives a null body for an HTTP error status, and a null body or null
                    // estado throws here into the catch below.
                    if (response.body().estado.equals("ok")) {
                        // In QR login mode the saved password is the server's retorno value, not
                        // the typed new password.
                        if(Data.getLoginMode() == OlympoSoftConst.QR_LOGGED) {
                            Data.savePassword(response.body().retorno);
                        } else {
                            Data.savePassword(newPassword);
                        }
                        changed = true;
                        // changed is set before the token request, so the token callback takes the
                        // finish branch instead of resending.
                        requestToken(ChangePasswordActivity.this);
                    } else {
                        // A null log throws in this switch and is handled by the catch below.
                        switch (response.body().log) {
                            // Both token errors use the same token request as the success path;
                            // the token callback then sends the change again, as it was not made.
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                requestToken(ChangePasswordActivity.this);
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token no v\u00e1lido":
                                requestToken(ChangePasswordActivity.this);
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no v\u00e1lido":
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intentNoValido = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                                intentNoValido.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoValido);
                                finish();
                                break;
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                                intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                break;
                            default:
                                // The empty-string concatenation turns a null log into the text
                                // "null" instead of passing null to the toast.
                                Toast.makeText(ChangePasswordActivity.this, "" + response.body().log, Toast.LENGTH_SHORT).show();
                                hideProgress();
                        }
                    }
                } catch (Exception e) {
                    // Any exception in parsing the reply, such as a null body, ends in the
                    // app-failure panel.
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                hideProgress();
                // Network state picks the panel: with a connection the failure is treated as an
                // app error, without one the no-internet panel is shown.
                if (isNetDisponible()) {
                    showFailApp();
                } else {
                    showInternet();
                }
            }
        });
    }

    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try {
            if (response.body().getResultado().estado.equals("ok")) {
                // Not changed means the token was requested after a token error, so the change is
                // sent again with the stored values.
                if (!changed) {
                    actionChangePasswordService();
                    return;
                }
                Toast.makeText(this, R.string.password_was_changed, Toast.LENGTH_SHORT).show();
                finish();

            } else {

                switch (response.body().getResultado().log) {
                    case "Residente no habilitado para usar app":
                        hideProgress();
                        Data.saveLogedIn(false);
                        Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                        intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        break;
                    default:
                        // Any other token error shows the app-failure panel, whose retry checks
                        // changed again.
                        showFailApp();
                }
            }
        } catch (Exception e) {
            showFailApp();
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        // A failed token request with the network up shows the app-failure panel, whose retry
        // resends the whole change, or only asks for the token again once the change was made.
        if (isNetDisponible()) {
            showFailApp();
        } else {
            hideProgress();
            showInternet();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnFailInternet:
                hideInternet();
                // Passes this screen, as its interfaceProgressTime, to the inherited retry timer.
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
        // Retries reuse the stored field values rather than re-reading the text views. Once the
        // change was made, the old current password is no longer valid: only the token is asked.
        if (changed) {
            requestToken(this);
        } else {
            actionChangePasswordService();
        }
    }

    @Override
    public void onPostTimeFailApp() {
        // Same choice as the internet retry: token only after a success, otherwise the whole
        // change.
        if (changed) {
            requestToken(this);
        } else {
            actionChangePasswordService();
        }
    }
}
