/*
 * Screen that loads the properties linked to the signed-in resident. During the request a splash
 * shows the stored resident and neighbourhood names, the app version and a logo file. One property
 * is saved and HomeActivity opens at once; several become radio buttons, and the user's pick is
 * saved when the button calls goHome(View). An error answer either logs in again with the stored
 * credentials and repeats the request, or sends the user back to LoginActivity. The radio buttons
 * are added in list order, so a checked button's index in the group is used as the index into
 * properties.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.abdularis.civ.AvatarImageView;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.model.Property;
import com.lorranex.android.olymposoft.service.PropertiesService;
import com.lorranex.android.olymposoft.service.ServiceFactory;
import com.lorranex.android.olymposoft.service.TokenService;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Display properties associated with a user
 */
public class PickPropertyActivity extends OlympoSoftActivity {

    /**
     * Set from the last successful response; goHome(View) indexes into it by radio button
     * position.
     */
    private List<Property> properties;
    private RadioGroup radioGroup;
    private AvatarImageView profile_image_splash;
    private TextView textViewNameResidente, textViewVersionApp, textViewNameBarrio;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pick_property);
        setViewSplash();
        showSplash();
        propertiesService();
    }

    /**
     * This can run twice: from onCreate and again after attemptLogin stores a new token.
     */
    private void propertiesService() {
        PropertiesService.request(new Callback<TablasResult<Property>>() {
            @Override
            public void onResponse(Call<TablasResult<Property>> call, Response<TablasResult<Property>> response) {
                // Any exception while reading the response (a null body on an HTTP error) is caught
                // here and shown as an error answer is.
                try {
                    // An estado of "error" marks a failed answer, and the log text picks the
                    // reaction.
                    if (response.body().resultado.estado.equals("error")){
                        switch (response.body().resultado.log) {
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                // The stored token is cleared before logging in again;
                                // attemptLogin also sends an empty token.
                                Data.saveToken(null);
                                attemptLogin();
                                break;
                            case "Residente no habilitado para usar app":
                                Data.saveLogedIn(false);
                                Intent intent = new Intent(PickPropertyActivity.this, LoginActivity.class);
                                intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                // These flags clear the task, so back from LoginActivity does not
                                // return to this screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                break;
                            default:
                                break;
                        }
                        // The splash is hidden and the toast shown for every error answer,
                        // including the two cases above.
                        hideSplash();
                        Toast.makeText(PickPropertyActivity.this, R.string.error_get_property, Toast.LENGTH_LONG).show();
                    }
                    else {
                        properties = response.body().data;
                        // An empty list goes to addRadioButtons, which shows the not-found toast.
                        if (properties.size() == 1) {
                            goHome(properties.get(0));
                        } else {
                            addRadioButtons(properties);
                        }
                    }
                }catch (Exception e){
                    hideSplash();
                    Toast.makeText(PickPropertyActivity.this, R.string.error_get_property, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<TablasResult<Property>> call, Throwable t) {
                // A network failure only hides the splash; no message is shown.
                hideSplash();
                Log.i("","");
            }
        });
    }


    private void attemptLogin() {
        // The login body carries an empty token plus the stored account, document and password. A
        // JSONException ends the retry with no message.
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("token", "");
            jsonObject.put("cuenta", Data.getAccount());
            jsonObject.put("residente", Data.getDocument());
            jsonObject.put("contraseña", Data.getPassword());
        }catch (JSONException e){
            return;
        }
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        TokenService tokenService = ServiceFactory.Token.create();
        tokenService.token(requestBody).enqueue(new Callback<TokenResult>() {
            @Override
            public void onResponse(final Call<TokenResult> callToken, final Response<TokenResult> responseToken) {
                // Only a non-error answer stores the new URL version and token and repeats the
                // properties request. Error answers, answers without a body and network failures
                // do nothing.
                if (responseToken.body() != null && !responseToken.body().getResultado().estado.equals("error")) {
                    TokenResult tokenResult=responseToken.body();
                    Data.saveUrlVersion(tokenResult.getUrlVersion());
                    Data.saveToken(tokenResult.getToken());
                    propertiesService();
                }
            }

            @Override
            public void onFailure(Call<TokenResult> callToken, Throwable t) {
            }
        });
    }

    private void addRadioButtons(List<Property> lProperties) {
        hideSplash();
        if (lProperties.size() == 0) {
            Toast.makeText(this, R.string.properties_not_found, Toast.LENGTH_LONG).show();
            return;
        }

        // The pick button is enabled only when at least one property exists.
        findViewById(R.id.bt_pick_property).setEnabled(true);

        for (int i = 0; i < lProperties.size(); i++) {
            addRadioButton(this, lProperties.get(i));
        }

    }

    /**
     * radioGroup is assigned only here, so goHome(View) relies on at least one button having been
     * added.
     */
    public void addRadioButton(Context context, Property property) {
        int paddingTopInButton = 0, paddingLeftInButton = 80, paddingRightInButton = 0, paddingButtomInButton = 0;

        radioGroup = findViewById(R.id.radio_group);

        // Each button spans the group's width and is as tall as its text.
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT);

        RadioButton rdbtn = new RadioButton(context);
        // The label has two lines: "Manzana:" with the block and "Lote:" with the portion, then
        // the person's name.
        rdbtn.setText("Manzana: " + property.getBlock() + " Lote: " + property.getPortion()+"\n" + property.getPersonName());
        rdbtn.setTextSize(16);
        // setPadding takes pixels, so the 80 left inset is not scaled by screen density.
        rdbtn.setPadding(paddingLeftInButton, paddingTopInButton, paddingRightInButton, paddingButtomInButton);
        rdbtn.setGravity(Gravity.CENTER_VERTICAL);
        rdbtn.setLayoutParams(layoutParams);

        radioGroup.addView(rdbtn);
    }

    /**
     * A button must be checked. With none checked the id is -1, the view is null, the position is
     * -1 and the tap does nothing.
     */
    public void goHome(View v) {
        int radioButtonID = radioGroup.getCheckedRadioButtonId();
        View radioButton = radioGroup.findViewById(radioButtonID);
        // The index matches properties only while the group holds just the buttons added here, in
        // list order.
        int position = radioGroup.indexOfChild(radioButton);
        if (position < 0) return;
        Data.saveProperty(properties.get(position).getProperty());

        // Finishing first removes this screen from the back stack, so back from HomeActivity does
        // not return here.
        finish();
        startActivity(new Intent(this, HomeActivity.class));
    }

    /**
     * Used when the response has exactly one property, so no choice is shown.
     */
    public void goHome(Property property) {
        Data.saveProperty(property.getProperty());

        finish();
        startActivity(new Intent(this, HomeActivity.class));
    }

    private void setViewSplash(){
        textViewNameResidente = findViewById(R.id.textViewNameResidente);
        profile_image_splash = findViewById(R.id.profile_image_splash);
        textViewNameBarrio = findViewById(R.id.textViewNameBarrio);
        textViewVersionApp = findViewById(R.id.textViewVersionApp);

        // A null stored name shows as empty text.
        if (Data.getResidentName()!=null){
            String str = ""+Data.getResidentName();
            textViewNameResidente.setText(str);
        }else{
            textViewNameResidente.setText("");
        }

        if (Data.getNeighborhoodName()!=null){
            String str = ""+Data.getNeighborhoodName();
            textViewNameBarrio.setText(str);
        }else{
            textViewNameBarrio.setText("");
        }

        try  {
            final PackageManager packageManager = getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            // If package info isn't found, the version label keeps its layout text.
            textViewVersionApp.setText("Versión "+version);
        }  catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The logo path is built from the stored account: account 77 gives
        // AppResidentes/LogoBarrio/Logo77.png under the external storage root. A missing file
        // falls back to the default user drawable.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "AppResidentes/LogoBarrio" + "/Logo" + Data.getAccount() + ".png");
        if (file.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            profile_image_splash.setImageBitmap(myBitmap);
        }else {
            profile_image_splash.setImageResource(R.drawable.ic_user_gris);
        }
    }
}
