/*
 * Collects an event's date, time, description and notify flag, then passes them as extras to
 * SelectGuestsActivity for the next step. One Calendar backs both pickers, and the formatted text
 * in the fields is what gets checked and passed on. When guest selection returns RESULT_OK, this
 * screen also finishes with RESULT_OK, so its caller sees the whole flow as one result.
 */
package com.lorranex.android.olymposoft.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.consts.RequestConst;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CreateEventActivity extends OlympoSoftActivity {

    EditText editTextDate;
    /**
     * Holds the last picked date and time. It starts at the current moment, which is where both
     * pickers first open.
     */
    Calendar myCalendar;
    CheckBox cbxEnviaNotif;
    EditText editTextTime;
    EditText editTextEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_event);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        myCalendar = Calendar.getInstance();
        editTextDate = findViewById(R.id.date);

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Only the date fields change, so a time picked earlier stays in the same
                // Calendar.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDate();
            }

        };

        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(CreateEventActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        editTextTime = findViewById(R.id.hour);

        final TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only hour and minute change; the date part stays as picked, or today if none was
                // picked.
                myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                myCalendar.set(Calendar.MINUTE, minute);
                updateHour();
            }

        };

        editTextTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The final true asks for a 24-hour picker, which matches the HH:mm text.
                new TimePickerDialog(CreateEventActivity.this, time, myCalendar
                        .get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show();
            }
        });

        cbxEnviaNotif = findViewById(R.id.send_notification_checkbox);
        editTextEvent = findViewById(R.id.reason);

        Button nextButton = findViewById(R.id.next_step_event_button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkNewEvent()) {
                    // Extras carry the field texts as shown (dd/MM/yyyy and HH:mm) plus the
                    // checkbox state.
                    Intent intSelectGuests = new Intent(CreateEventActivity.this, SelectGuestsActivity.class);
                    intSelectGuests.putExtra("date", editTextDate.getText().toString());
                    intSelectGuests.putExtra("time", editTextTime.getText().toString());
                    intSelectGuests.putExtra("event", editTextEvent.getText().toString());
                    intSelectGuests.putExtra("send_notif", cbxEnviaNotif.isChecked());

                    // SELECT_GUESTS must match the check in onActivityResult.
                    startActivityForResult(intSelectGuests, RequestConst.SELECT_GUESTS);

                } else Toast.makeText(CreateEventActivity.this, "Complete todos los campos", Toast.LENGTH_SHORT).show();

            }
        });
    }

    private void updateDate() {

        String myFormat = "dd/MM/yyyy";
        // Locale.US fixes ASCII digits. Day and month are zero-padded, so day 5 of the third month
        // shows as "05/03/" followed by the four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        editTextDate.setText(sdf.format(myCalendar.getTime()));

    }

    private void updateHour() {

        // 24-hour and zero-padded: 9:05 in the evening shows as "21:05".
        String myFormat = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        editTextTime.setText(sdf.format(myCalendar.getTime()));

    }

    private boolean checkNewEvent() {

        // Only emptiness is checked. Date, time and description must all hold text.
        boolean fecha = !editTextDate.getText().toString().equals("");
        boolean hora = (!editTextTime.getText().toString().equals("")) && fecha;

        return ((!editTextEvent.getText().toString().equals("") && hora));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, or a cancel from guest selection, leave this screen open with its
        // fields intact.
        if (requestCode == RequestConst.SELECT_GUESTS) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }

    }

}
