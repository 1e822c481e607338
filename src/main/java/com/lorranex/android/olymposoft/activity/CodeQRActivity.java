/*
 * Shows a QR code for the logged-in resident. On create it joins, with hyphens, the stored
 * document, the resident name, the current time in "dd/MM/yyyy HH:mm" and, when given, the "pin"
 * extra. It sends that text with the account and token to EncriptarQRResidenteService, then draws
 * the returned value, prefixed with "##-", as a 600 by 600 QR image. Errors are only reported by
 * toast, with no retry and no token renewal.
 */
package com.lorranex.android.olymposoft.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.service.EncriptarQRResidenteService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CodeQRActivity extends AppCompatActivity {

    ImageView codeQR;
    private String pin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_code_qr);

        codeQR = findViewById(R.id.codeQR);
        // The pin is optional; without it the text has three hyphen-separated parts instead of
        // four.
        pin = getIntent().getStringExtra("pin");
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String strDate = simpleDateFormat.format(date);
        if (pin != null) {
            encriptarQRResidnete(Data.getDocument() + "-" + Data.getResidentName() + "-" + strDate + "-" + pin);
        } else {
            encriptarQRResidnete(Data.getDocument() + "-" + Data.getResidentName() + "-" + strDate);
        }

    }


    private void encriptarQRResidnete(String information) {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("cuenta", Data.getAccount());
            jsonObject.put("token", Data.getToken());
            jsonObject.put("informacion", information);

        } catch (JSONException e) {
            // If the JSON cannot be built, no request is sent and the image stays empty.
            return;
        }

        RequestBody rBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        EncriptarQRResidenteService.EncriptarQRResidente(rBody, new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                try {
                    if (response.body().getEstado().equals("ok")) {

                        // The "##-" prefix is added on the device, so the QR content is "##-"
                        // followed by the service's retorno value.
                        String qr = "##" + "-" + response.body().getRetorno();
                        getImagenQR(qr);
                    } else {
                        Toast.makeText(CodeQRActivity.this, "Imposible generar encriptacion QR: " + response.body().log, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(CodeQRActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                Toast.makeText(CodeQRActivity.this, "Imposible generar encriptacion QR: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }


    private void getImagenQR(String dataQR) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix bitmatrix = null;

        try {
            bitmatrix = multiFormatWriter.encode(dataQR, BarcodeFormat.QR_CODE, 600, 600);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = new BarcodeEncoder().createBitmap(bitmatrix);
        codeQR.setImageBitmap(bitmap);
    }

}
