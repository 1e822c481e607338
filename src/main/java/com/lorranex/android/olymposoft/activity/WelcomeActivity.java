/*
 * Greets the user with the neighbourhood name and an image whose address the server returns. The
 * continue button replaces this screen with PickPropertyActivity. The image request runs
 * asynchronously while the screen is shown, so the text appears first and the picture only when
 * the response arrives.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.service.ImagesService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        findViewById(R.id.bt_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing first removes this screen from the back stack, so Back from
                // PickPropertyActivity does not come back here.
                finish();
                startActivity(new Intent(WelcomeActivity.this, PickPropertyActivity.class));
            }
        });

        TextView tv_title_1 = findViewById(R.id.tv_title_1);
        tv_title_1.setText(Data.getNeighborhoodName());

        ImagesService.request(new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                SimpleDraweeView im_welcome = findViewById(R.id.im_welcome);
                Resultado resultado = response.body();
                // The retorno text is used directly as the image URI. An answer without a body
                // (an HTTP error) keeps the layout default, as a failure does.
                if (resultado != null) im_welcome.setImageURI(resultado.retorno);
            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                // A failed request is only logged, and the image view keeps its layout default.
                Log.i("", "");
            }
        });
    }
}
