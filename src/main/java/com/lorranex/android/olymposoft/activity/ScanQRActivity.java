/*
 * Runs a camera scanner that turns a login QR code into a session. Each decoded text goes to one
 * callback, which drops repeats, checks for the three expected markers, stores document, password
 * and account through Data and asks TokenService for a token. The token response either stores the
 * session details and returns RESULT_OK to the caller, sends the user back to LoginActivity as a
 * fresh task, or shows an error toast. The shared lastText field links the scan and request steps:
 * a failed request clears it so the same code can be read again.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.consts.OlympoSoftConst;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.service.TokenService;
import com.lorranex.android.olymposoft.util.OlympoSoftUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class ScanQRActivity extends OlympoSoftActivity {
    private static final String TAG = ScanQRActivity.class.getSimpleName();

    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    private String lastText;

    /**
     * Receives every decode, both from the continuous scanning started in onCreate and from the
     * single decode started by triggerScan.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Continuous decoding reports the same code on every frame it sees, so a read equal to
            // the previous text is dropped. The same QR only counts again after a different code
            // has been read in between, or after its token request failed. Reads with null text
            // are ignored.
            if(result.getText() == null || result.getText().equals(lastText)) {
                // Prevent duplicate scans
                return;
            }

            lastText = result.getText();
            beepManager.playBeepSoundAndVibrate();

            // A read must hold all three markers, in any order, to count as a login code. Any
            // other code only shows the invalid_qr toast, and because lastText still keeps it,
            // holding that code in view does not repeat the toast.
            if(lastText.contains("residente:") &&
                    lastText.contains(";clave:") &&
                    lastText.contains(";cuenta:")) {
                // Values at positions 0, 1 and 2 are stored as document, password and account
                // before the request starts, since getTokenQR is given only the callback. The
                // account value must parse as an int.
                Data.saveDocument(OlympoSoftUtil.valueAtIndex(lastText, 0));
                Data.saveAccount(Integer.parseInt(OlympoSoftUtil.valueAtIndex(lastText, 2)));
                Data.savePassword(OlympoSoftUtil.valueAtIndex(lastText, 1));
                Data.saveLoginMode(OlympoSoftConst.QR_LOGGED);

                TokenService.TokenQRService.getTokenQR(new Callback<TokenResult>() {
                    @Override
                    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
                        // An answer without a body (an HTTP error) fails as a lost connection does.
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        // A body whose estado is error is split by its log text, and only the
                        // not-enabled message leaves this screen. Any other error shows qr_error
                        // but leaves lastText set, so the same code is ignored until a different
                        // one is read.
                        if(response.body().getResultado().estado.equals("error")){
                            switch (response.body().getResultado().log) {
                                case "Residente no habilitado para usar app": {
                                    hideProgress();
                                    Data.saveLogedIn(false);
                                    Intent intent = new Intent(ScanQRActivity.this, LoginActivity.class);
                                    intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                    // The flags clear the existing task so LoginActivity starts as
                                    // the only screen, with the message in the NoHabiitado extra.
                                    // The logged-in flag has already been saved as false.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                    break;
                                }
                                default:
                                    Toast.makeText(ScanQRActivity.this, R.string.qr_error, Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                        else {
                            TokenResult body = response.body();
                            Data.saveUrlVersion(body.getUrlVersion());
                            Data.saveToken(body.getToken());
                            Data.saveNeighborhoodName(body.getNighborhoodName());
                            Data.saveResident(OlympoSoftUtil.getCliente(body.getResultado().retorno));
                            Data.saveResidentName(OlympoSoftUtil.getResidente(body.getResultado().retorno));
                            // Document and password are replaced by positions 2 and 3 of retorno,
                            // with manual login mode. If reading them throws, the values from the
                            // scanned text and QR login mode are stored again instead.
                            try {
                                Data.saveDocument(OlympoSoftUtil.valueAtIndex(body.getResultado().retorno, 2));
                                Data.savePassword(OlympoSoftUtil.valueAtIndex(body.getResultado().retorno, 3));
                                Data.saveLoginMode(OlympoSoftConst.MANUAL_LOGGED);
                            }catch (Exception e){
                                Data.saveDocument(OlympoSoftUtil.valueAtIndex(lastText, 0));
                                Data.savePassword(OlympoSoftUtil.valueAtIndex(lastText, 1));
                                Data.saveLoginMode(OlympoSoftConst.QR_LOGGED);
                            }
                            // The caller sees the qrLogon extra set to true along with RESULT_OK.
                            Intent i = new Intent();
                            i.putExtra("qrLogon", true);
                            setResult(RESULT_OK, i);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<TokenResult> call, Throwable t) {
                        // Clearing lastText lets the same code be accepted on its next read, so
                        // the user can retry without moving the camera away.
                        lastText = null;
                        Toast.makeText(ScanQRActivity.this, R.string.qr_error, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                Toast.makeText(ScanQRActivity.this, R.string.invalid_qr, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    public boolean enableToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_qr);

        barcodeView = findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText("Centra el QR obtenido en el portal web dentro del recuadro.");
        // Continuous decoding is set up here, while onResume and onPause resume and pause the
        // scanner with the activity's lifecycle.
        barcodeView.decodeContinuous(callback);

        beepManager = new BeepManager(this);

        hasPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();

        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        barcodeView.pause();
    }

    /**
     * pause, resume and triggerScan take a View so they can serve as click handlers; triggerScan
     * decodes one code and then stops.
     */
    public void pause(View view) {
        barcodeView.pause();
    }

    public void resume(View view) {
        barcodeView.resume();
    }

    public void triggerScan(View view) {
        barcodeView.decodeSingle(callback);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets each key first, and only keys it does not consume reach the
        // default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
