/*
 * Collects an access authorization (reason, person, date, hour and an optional email notice) and
 * sends it to the server through AuthsService. The date and hour come from picker dialogs. Their
 * callbacks fill the visible fields and, for the hour, a hidden 24-hour string that is used in
 * validation and in the request. Tapping the drawable of the document field searches people by
 * that text and lets the user pick one, which fills the name, document, email and person code. On
 * submit, isValid must pass first; the JSON from getRequest is then sent, and on success a new
 * Auth built from the form goes back to the caller as the "auth" extra with RESULT_OK.
 */
package com.lorranex.android.olymposoft.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.dialog.DayDialog;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.interfaces.CompoundDrawableTouchListener;
import com.lorranex.android.olymposoft.model.Auth;
import com.lorranex.android.olymposoft.model.Person;
import com.lorranex.android.olymposoft.service.AuthsService;
import com.lorranex.android.olymposoft.service.PeopleService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateAuthActivity extends OlympoSoftActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private EditText reasonTv;
    private EditText dateEditText;
    private EditText document;
    private EditText name;
    /**
     * date and dateEditText are both bound to R.id.date, so they read and write the same view.
     */
    private EditText date;
    private EditText hour;
    private EditText email;
    /**
     * 24-hour time with seconds, e.g. "09:05:00", set only by onTimeSet. It stays empty until a
     * time is picked, and then the parse in isValid fails.
     */
    private String hourString="";
    /**
     * Code of the person chosen from the search dialog; it stays null if the user types the name
     * by hand.
     */
    private String peopleCode;
    private CheckBox sendNotificationCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_auth);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        dateEditText = findViewById(R.id.date);
        dateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DayDialog.pickDate(CreateAuthActivity.this,CreateAuthActivity.this);
            }
        });

        findViewById(R.id.create_auth_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createAuth();
            }
        });
        reasonTv = findViewById(R.id.reason);
        document = findViewById(R.id.document);
        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        date = findViewById(R.id.date);
        hour = findViewById(R.id.hour);
        sendNotificationCheckbox = findViewById(R.id.send_notification_checkbox);

        hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DayDialog.pickHour(CreateAuthActivity.this,CreateAuthActivity.this);
            }
        });
        // The search uses whatever document text is typed at the moment of the tap, and a network
        // failure is ignored with no message.
        document.setOnTouchListener(new CompoundDrawableTouchListener(document){
            @Override
            public void onDrawableClick(){
                PeopleService.searchPeople(document.getText().toString(), new Callback<TablasResult<Person>>() {
                    @Override
                    public void onResponse(Call<TablasResult<Person>> call, Response<TablasResult<Person>> response) {
                        // A null body, as with an HTTP error, shows nothing; an empty list is
                        // handled in pickPerson.
                        if (response.body() != null)
                            pickPerson(response.body().data);
                    }

                    @Override
                    public void onFailure(Call<TablasResult<Person>> call, Throwable t) { }
                });
            }
        });

    }
    /**
     * Shows the people found as a list of names, or a short toast when the list is empty; picking
     * one copies that person's data into the form.
     */
    private void pickPerson(final List<Person> people){
        if(people.size()==0){
            Toast.makeText(CreateAuthActivity.this,R.string.people_not_found,Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Seleccionar persona");
        String[] names = new String[people.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = people.get(i).getName();
        }
        // which indexes names, which was filled in the same order as people, so it maps straight
        // back to the Person.
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Person persona = people.get(which);
                peopleCode = persona.getDni();
                name.setText(persona.getName());
                document.setText(persona.getDni());
                // Only a non-empty email turns the notification checkbox on. Otherwise the
                // checkbox is cleared and the email field keeps its old text, so isValid then
                // skips the mail check.
                if(persona.getEmail() != null && persona.getEmail().length() > 0){
                    email.setText(persona.getEmail());
                    sendNotificationCheckbox.setChecked(true);
                }else{
                    sendNotificationCheckbox.setChecked(false);
                }
            }
        });

        builder.show();
    }


    /**
     * Does nothing unless isValid passes; the showProgress here is matched by hideProgress in both
     * callbacks.
     */
    private void createAuth() {
        if (!isValid())
            return;
        showProgress();

        AuthsService.actionAuth(getRequest(),new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                hideProgress();
                // A body whose estado is "error" keeps the form open and shows the server's log
                // text. An HTTP error without a body is told as a failed request.
                if (response.body() == null){
                    onFailure(call, null);
                }else if (response.body().estado.equals("error")){
                    Toast.makeText(CreateAuthActivity.this, response.body().log , Toast.LENGTH_LONG).show();
                }else{
                    // The Auth handed back is built from the form fields, with the server's
                    // retorno as its id.
                    Auth auth = new Auth();
                    auth.setId(response.body().retorno);
                    auth.setDate(date.getText().toString());
                    auth.setPersonName(name.getText().toString());
                    auth.setDate(dateEditText.getText().toString());
                    auth.setReason(reasonTv.getText().toString());
                    auth.setTime(hour.getText().toString());
                    Intent intent = new Intent();
                    intent.putExtra("auth",auth);
                    // The caller reads the new Auth from the "auth" extra; putExtra only accepts
                    // it because Auth is Serializable or Parcelable.
                    setResult(RESULT_OK,intent);
                    finish();
                }

            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {
                hideProgress();
                Toast.makeText(CreateAuthActivity.this,"Verifique su conexión.",Toast.LENGTH_LONG).show();
            }
        });
    }



    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // DatePicker months are zero-based, hence month+1. Parts are not zero-padded, so month
        // index 0 and day 9 give "9/1/" followed by the year, which the dd/MM/yyyy pattern in
        // isValid still parses.
        dateEditText.setText(dayOfMonth+"/"+(month+1)+"/"+year);
    }

    /**
     * Checks in order: the mandatory fields, then the email only when notification is on, then
     * that the date plus hourString is strictly later than now. Each failure shows a toast, except
     * a date or time that cannot be parsed, which returns false silently.
     */
    public boolean isValid(){
        if(reasonTv.getText().length()==0 || name.getText().length()==0 || hour.getText().length()==0 || date.getText().length()==0) {
            Toast.makeText(CreateAuthActivity.this, R.string.fill_all_mandatory_auth_fields, Toast.LENGTH_LONG).show();
            return false;
        }
        if(sendNotificationCheckbox.isChecked() && !isValidMail()){
            Toast.makeText(CreateAuthActivity.this, R.string.mail_is_not_valid, Toast.LENGTH_LONG).show();
            return false;
        }
        // hourString is in 24-hour format
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // Example: a date of "9/1/" plus a year and an hourString of "14:30:00" join into one
        // string the pattern parses. The moment must lie after the current instant, so a time that
        // has already passed today is rejected.
        String dateSelectedString = date.getText().toString()+" "+hourString;
        try {
            Date dateSelected = df.parse(dateSelectedString);
            Date today = new Date();
            if(dateSelected.getTime()>today.getTime()){
                return  true;
            }else{
                Toast.makeText(CreateAuthActivity.this,R.string.date_must_be_today_or_in_the_future,Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (ParseException e) {
            return  false;
        }
    }

    /**
     * Requires non-empty text that matches Android's built-in email pattern.
     */
    private boolean isValidMail() {
        return !TextUtils.isEmpty(email.getText())
                && Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches();
    }

    /**
     * Returns the same calendar day at 00:00:00.000 in the default time zone; an instant at 14:30
     * becomes midnight of that day.
     */
    public static Date getZeroTimeDate(Date fecha) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }


    /**
     * Builds the request: modo "A", account and token from Data at the top level, and the oAcceso
     * object holding the form values. Any JSONException makes it return null instead of a body.
     */
    public RequestBody getRequest() {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectAcceso = new JSONObject();
        try {
            jsonObject.put("modo", "A");
            jsonObject.put("cuenta", Data.getAccount());
            jsonObject.put("token", Data.getToken());

            jsonObjectAcceso.put("Fecha", date.getText());
            // Sends the hidden 24-hour hourString, not the "HS" text shown in the field.
            jsonObjectAcceso.put("Hora", this.hourString);

            jsonObjectAcceso.put("Motivo", reasonTv.getText());
            // The picked person's code is sent, while the name and email are sent as typed, even
            // if they were edited after picking.
            jsonObjectAcceso.put("PersonaCodigo", this.peopleCode);
            jsonObjectAcceso.put("PersonaNombre", name.getText());
            jsonObjectAcceso.put("PersonaMail", email.getText());
            jsonObjectAcceso.put("PersonaTelefono", "");
            // AccionCodigo takes Data.getProperty(), the same value CreateCasesActivity sends as
            // cliente.
            jsonObjectAcceso.put("AccionCodigo",Data.getProperty());
            jsonObject.put("oAcceso", jsonObjectAcceso);
        } catch (JSONException e) {
            return null;
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Example: 9 hours and 5 minutes give hourString "09:05:00" and show "09:05 HS"; %02d pads
        // each part to two digits.
        hourString = String.format("%02d:%02d:00", hourOfDay, minute);
        hour.setText(String.format("%02d:%02d HS", hourOfDay, minute));
    }
}
