/*
 * Collects a date, time, duration and note for one installation and sends them as a new
 * reservation through ReservationService. onCreate binds the views, reads the installation name,
 * cost and id from the starting Intent, shows its cached picture, and links the date and time
 * pickers to one shared Calendar. createReservation validates the fields, builds a JSON body and
 * routes the server answer. Success ends the activity with RESULT_OK, session errors go to
 * LoginActivity, and token errors call requestToken, whose answer arrives in this class's own
 * TokenResult callback and resends the reservation. The fail-view buttons retry through the
 * interfaceProgressTime callbacks.
 */
package com.lorranex.android.olymposoft.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.service.ReservationService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as several listeners at once: click listener for the two fail views, receiver of the
 * progress-time retries, and the TokenResult callback handed to requestToken.
 */
public class CreateReservationActivity extends OlympoSoftActivity implements View.OnClickListener, interfaceProgressTime, Callback<TokenResult> {

    private ImageView imagenViewCreateReservation;
    private TextView textViewInstallation;
    private TextView textViewCosto;
    private EditText reservationOnservation;
    private EditText editextDuration;
    private Button create_reservation_button;
    private EditText editTextDate;
    private EditText hour;
    /**
     * Shared by both pickers, so the date and time written to the two fields come from one
     * instance, and each picker reopens at the last chosen value.
     */
    private Calendar myCalendar;

    private TextView btnFailInternet;
    private TextView btnFailApp;
    /**
     * Set from the id_installation extra in getStringIntent and used to build the cached image
     * file name.
     */
    private String idInstallation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_reservation);
        // Order matters here: the views must be bound before getStringIntent writes to them, and
        // getImagenInstallation needs the id that getStringIntent stores.
        initializateIU();
        getStringIntent();
        getImagenInstallation();

        // Starts at the current moment, so both pickers open on today and now until the user picks
        // something.
        myCalendar = Calendar.getInstance();

        //Invoca a un DatePickerDialog para la toma de fecha.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDate();
            }

        };

        editTextDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens at the date held in myCalendar; only a confirmed pick calls the date
                // listener and rewrites the field.
                new DatePickerDialog(CreateReservationActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        //Invoca a un TimePicker para la toma de hora.
        final TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minute);
                updateHour();
            }

        };

        hour.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The final true selects 24-hour mode, matching the HH:mm pattern in updateHour.
                new TimePickerDialog(CreateReservationActivity.this, time, myCalendar
                        .get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show();
            }
        });

        create_reservation_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createReservation();
            }
        });

    }

    /**
     * Método para mostrar la fecha elegida en el DatePickerDialog
     */
    private void updateDate() {

        // getRequest joins this text and the hour text with a space, giving a start of the form
        // dd/MM/yyyy HH:mm; Locale.US keeps the digits Latin whatever the device language.
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        editTextDate.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Método para mostrar la hora elegida en el TimePickerDialog
     */
    private void updateHour() {

        // HH is the 0-23 hour, so hour 9 and minute 5 show as 09:05, and hour 21 as 21:05.
        String myFormat = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        hour.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Método para setear en los respectivos TextViews, los strings traidos del Intent
     */
    private void getStringIntent() {
        // Concatenating "" turns a missing extra into the text null instead of passing null to
        // setText.
        textViewInstallation.setText(getIntent().getStringExtra("name_installation") + "");
        textViewCosto.setText(getIntent().getStringExtra("cost_installation") + "");
        setIdInstallation(getIntent().getStringExtra("id_installation"));
    }

    /**
     * Método para obtener el imagen de instalación guardada
     */
    private void getImagenInstallation() {
        // Uses the same folder and account_name.png pattern that DownloadImageTaskInstallations
        // writes, so a picture downloaded earlier is reused here.
        String imageNameDetailAppbar = Data.getAccount()+"_"+getIdInstallation();
        File sd = Environment.getExternalStorageDirectory();
        File imgFile = new File(sd.getAbsolutePath() + "/AppResidentes/instalaciones/" + imageNameDetailAppbar + ".png");
        // Without a cached file the notimage placeholder is shown; nothing is downloaded here.
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            imagenViewCreateReservation.setImageBitmap(myBitmap);
        } else {
            imagenViewCreateReservation.setImageResource(R.drawable.notimage);
        }
    }

    /**
     * Método para inicializar cada widget view de la interfaz
     */
    private void initializateIU() {
        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);
        btnFailApp = findViewById(R.id.btnFailApp);
        btnFailApp.setOnClickListener(this);

        imagenViewCreateReservation = findViewById(R.id.imagenViewCreateReservation);
        textViewInstallation = findViewById(R.id.textViewInstallation);
        textViewCosto = findViewById(R.id.textViewCosto);
        reservationOnservation = findViewById(R.id.reservationOnservation);
        editextDuration = findViewById(R.id.editextDuration);
        editTextDate = findViewById(R.id.date);
        hour = findViewById(R.id.hour);
        create_reservation_button = findViewById(R.id.create_reservation_button);

    }

    /**
     * Método para hacer consumir el servicio de creación de una reserva
     */
    private void createReservation() {
        // isValid shows its own toast when a field is empty, so nothing is sent and no progress
        // appears.
        if (isValid()) {
            // The progress stays visible until a branch below hides it; the token branches leave
            // it on while a new token is fetched.
            showProgress();
            ReservationService.actionReservation(getRequest(), new Callback<Resultado>() {
                @Override
                public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                    try {
                        // An ok estado alone is not success: retorno must also start with a digit,
                        // otherwise retorno is shown as the message. For example, a retorno
                        // starting with 4 closes the screen, and one starting with a letter shows
                        // a toast. An empty retorno makes substring throw and ends in the fail-app
                        // view.
                        if (response.body().estado.equals("ok")) {
                            hideProgress();
                            if (isNumeric(response.body().retorno.substring(0, 1))) {
                                Intent resultIntent = new Intent();
                                // The empty result Intent with RESULT_OK only tells the calling
                                // activity that a reservation was created.
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            } else {
                                Toast.makeText(CreateReservationActivity.this, response.body().retorno + "", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Matches the server's log text exactly and case-sensitively; any
                            // other wording falls to the default toast.
                            switch (response.body().log) {
                                case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                    hideProgress();
                                    // An invalid resident clears both the token and the logged-in
                                    // flag before returning to login.
                                    Data.saveToken(null);
                                    Data.saveLogedIn(false);
                                    Intent intent = new Intent(CreateReservationActivity.this, LoginActivity.class);
                                    // NEW_TASK together with CLEAR_TASK removes the current back
                                    // stack, so Back cannot return to this screen after logout.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                    break;

                                case "Error al obtener entorno de trabajo. Error:Token no válido":
                                    // Renews an invalid or expired token with this activity as the
                                    // TokenResult callback; its onResponse resends the reservation
                                    // once the new token arrives.
                                    requestToken(CreateReservationActivity.this);
                                    break;

                                case "Error al obtener entorno de trabajo. Error:Token vencido":
                                    requestToken(CreateReservationActivity.this);
                                    break;

                                case "Residente no habilitado para usar app":
                                    hideProgress();
                                    // Unlike the invalid-resident case, the token is kept and only
                                    // the logged-in flag is cleared; the NoHabiitado extra carries
                                    // the message to LoginActivity.
                                    Data.saveLogedIn(false);
                                    Intent intentNoHabilitado = new Intent(CreateReservationActivity.this, LoginActivity.class);
                                    intentNoHabilitado.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                                    intentNoHabilitado.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intentNoHabilitado);
                                    finish();
                                    break;

                                default:
                                    hideProgress();
                                    Toast.makeText(CreateReservationActivity.this, response.body().log + "", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while reading the answer, such as a null body or a missing
                        // field, shows the fail-app view.
                        showFailApp();
                    }
                }

                @Override
                public void onFailure(Call<Resultado> call, Throwable t) {
                    hideProgress();
                    // isNetDisponible picks which fail view to show: with a network the
                    // app-failure view, without one the internet-failure view.
                    if (isNetDisponible()) {
                        showFailApp();
                    } else {
                        showInternet();
                    }
                }
            });
        }
    }

    /**
     * Método para para verifcar si una cadena en un entero
     */
    public static boolean isNumeric(String str) {
        // Called here on a single character only, so it is true for a leading digit; a leading
        // sign or letter makes parseInt throw and gives false.
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Método para validar los datos
     */
    public boolean isValid() {
        boolean validate = false;
        // Date, hour and duration are required; the observation may be empty.
        if (editTextDate.getText().length() != 0 && hour.getText().length() != 0 &&
                editextDuration.getText().length() != 0) {
            validate = true;
        } else {
            Toast.makeText(this, R.string.fill_all_mandatory_fields, Toast.LENGTH_LONG).show();
        }
        return validate;
    }

    /**
     * Método para obtener una variable tipo RequestBody
     *
     * @return request
     */
    public RequestBody getRequest() {
        // Builds an outer object with mode, account and token around an inner oReserva object; ID,
        // modo and estado are fixed values in every request.
        JSONObject parametros = new JSONObject();
        try {
            JSONObject reserva = new JSONObject();
            parametros.put("modo", "A");
            parametros.put("cuenta", Data.getAccount());
            parametros.put("token", Data.getToken());
            reserva.put("ID", "0");
            // Reads the installation id from the Intent again, the same extra that is stored in
            // idInstallation.
            reserva.put("instalacionID", getIntent().getStringExtra("id_installation"));
            // The Editable values concatenate through toString, giving the date and hour separated
            // by one space.
            reserva.put("fechaInicio", editTextDate.getText() + " " + hour.getText());
            reserva.put("duracion", editextDuration.getText().toString());
            reserva.put("estado", "P");
            reserva.put("descripcion", reservationOnservation.getText().toString());
            reserva.put("accionCodigo", Data.getProperty());
            reserva.put("clienteCodigo", Data.getResident());
            parametros.put("oReserva", reserva);
        } catch (JSONException e) {
            // A JSON error yields null, which is passed as is to
            // ReservationService.actionReservation.
            return null;
        }
        return RequestBody.create(MediaType.parse("application/json"), parametros.toString());
    }

    public String getIdInstallation() {
        return idInstallation;
    }

    public void setIdInstallation(String idInstallation) {
        this.idInstallation = idInstallation;
    }

    /**
     * Método listener para la vista de Fail Internet y Fail app
     */
    @Override
    public void onClick(View v) {
        // Each button hides its own fail view and starts the progress-time step; the onPostTime
        // callbacks below then retry the reservation.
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
        // A retry runs createReservation in full, so validation and the request body use the field
        // values at that moment.
        createReservation();
    }

    @Override
    public void onPostTimeFailApp() {
        createReservation();
    }

    /**
     * Método onResponse para obtener el Token
     */
    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try {
            // On ok the new token is saved and the reservation resent. Any other answer is matched
            // on its log below; an unknown one shows the app-failure view.
            if (response.body().getResultado().estado.equals("ok")) {
                // Saves the new token before calling createReservation, so getRequest reads it
                // through Data.getToken.
                Data.saveToken(response.body().getToken());
                createReservation();
                return;
            }
            String error = response.body().getResultado().log;
            // Only the not-enabled case is handled separately here. Any other log, including a
            // still-invalid token, shows the fail-app view instead of requesting another token, so
            // token refreshes cannot loop.
            switch (error) {
                case "Residente no habilitado para usar app":
                    hideProgress();
                    Data.saveLogedIn(false);
                    Intent intent = new Intent(CreateReservationActivity.this, LoginActivity.class);
                    intent.putExtra("NoHabiitado", "Residente no habilitado para usar app");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    showFailApp();
                    break;
            }
        } catch (Exception e) {
            showFailApp();
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        // Chooses the fail view the same way as the reservation failure handler.
        if (isNetDisponible()) {
            showFailApp();
        } else {
            showInternet();
        }
    }
}
