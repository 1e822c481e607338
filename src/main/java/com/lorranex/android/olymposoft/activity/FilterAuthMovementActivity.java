/*
 * Lets the user edit filters for a list of authorization movements and sends them back to the
 * calling screen. Current values arrive as intent extras: the date range, the entry type, the name
 * and document, two spinner positions and the two option lists. They prefill the views, and date
 * picks, radio changes and spinner selections then update the fields. Apply checks that the start
 * date is not after the end date, returns everything through setResult and finishes. Dates are
 * shown as d/M/yyyy and turned into yyyy/MM/dd for comparison. Clear resets everything to today
 * and the defaults.
 */
package com.lorranex.android.olymposoft.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.lorranex.android.olymposoft.R;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FilterAuthMovementActivity extends OlympoSoftActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    TextView textViewLimpiarFiltro, textViewFechaDesde, textViewFechaHasta;
    AppCompatRadioButton rbEgreso, rbIngresoEgreso, rbIngreso;
    RadioGroup radios;
    Button btnAplicar;
    EditText editTextNombre, editTextDocumento;
    SearchableSpinner spinnerTipoAutorizados, spinnerResidentes;
    /**
     * Initial values taken from the launching intent.
     */
    String fechaDesde, fechaHasta, namePerson, dniPerson, stateTypeMovem;
    /**
     * Positions passed in by the caller, with -1 meaning none. The spinner listeners also use them
     * as flags for the first selection callback.
     */
    int typeAuth, resSelect;
    ArrayAdapter<String> comboAdapterTypeAuth, comboAdapterResidentes;
    /**
     * Positions actually chosen, sent back on apply. -1 means the listener never recorded one.
     */
    int typeAuthSelect = -1, typeResSelect = -1;
    /**
     * Shared by the date pickers and the apply check. Single-digit months and days such as 3 and 5
     * parse the same as 03 and 05.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    Date dateFechaDesde = null;
    Date dateFechaHasta = null;
    /**
     * "I", "E" or "IE", kept in step with the radio group by onCheckedChanged.
     */
    String typeEntry = "";
    ArrayList<String> stringArrayListTypeAuth, stringArrayListResidentes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_auth_movement);
        fechaDesde = getIntent().getStringExtra("fechaDesde");
        fechaHasta = getIntent().getStringExtra("fechaHasta");
        typeEntry = getIntent().getStringExtra("typeEntry");
        stateTypeMovem = getIntent().getStringExtra("stateTypeMovem");
        // A missing extra defaults to -1, meaning no preselected position.
        typeAuth = getIntent().getIntExtra("typeAuth", -1);
        resSelect = getIntent().getIntExtra("resSelect", -1);
        namePerson = getIntent().getStringExtra("namePerson");
        dniPerson = getIntent().getStringExtra("dniPerson");

        textViewLimpiarFiltro = findViewById(R.id.textViewLimpiarFiltro);
        textViewLimpiarFiltro.setOnClickListener(this);

        textViewFechaDesde = findViewById(R.id.textViewFechaDesde);
        textViewFechaDesde.setText(fechaDesde + "");
        textViewFechaDesde.setOnClickListener(this);

        textViewFechaHasta = findViewById(R.id.textViewFechaHasta);
        textViewFechaHasta.setText(fechaHasta + "");
        textViewFechaHasta.setOnClickListener(this);

        rbEgreso = findViewById(R.id.rbEgreso);
        rbIngresoEgreso = findViewById(R.id.rbIngresoEgreso);
        rbIngreso = findViewById(R.id.rbIngreso);
        radios = findViewById(R.id.radios);
        // The listener is attached before the initial check below, so that check also runs
        // onCheckedChanged and writes the same code back into typeEntry.
        radios.setOnCheckedChangeListener(this);

        btnAplicar = findViewById(R.id.btnAplicar);
        btnAplicar.setOnClickListener(this);

        editTextNombre = findViewById(R.id.editTextNombre);
        editTextDocumento = findViewById(R.id.editTextDocumento);
        editTextNombre.setText(namePerson);
        editTextDocumento.setText(dniPerson);

        spinnerTipoAutorizados = findViewById(R.id.spinnerTipoAutorizados);
        spinnerTipoAutorizados.setPositiveButton("Cerrar");
        spinnerResidentes = findViewById(R.id.spinnerResidentes);
        spinnerResidentes.setPositiveButton("Cerrar");


        // A missing type means both directions. An unrecognized code leaves the radio group
        // unchecked.
        if(typeEntry == null){
            rbIngresoEgreso.setChecked(true);
        }else {
            switch (typeEntry) {
                case "I":
                    rbIngreso.setChecked(true);
                    break;
                case "E":
                    rbEgreso.setChecked(true);
                    break;
                case "IE":
                    rbIngresoEgreso.setChecked(true);
                    break;
                default:
                    break;
            }
        }

        // Any exception while building either adapter only shows a toast and leaves that spinner
        // without an adapter.
        try {
            stringArrayListTypeAuth = getIntent().getStringArrayListExtra("TipoAutorizados");
            comboAdapterTypeAuth = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, stringArrayListTypeAuth);
            comboAdapterTypeAuth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerTipoAutorizados.setAdapter(comboAdapterTypeAuth);
        } catch (Exception e) {
            Toast.makeText(this, "Imposible cargar Tipos Autorizados", Toast.LENGTH_SHORT).show();
        }
        try {
            stringArrayListResidentes = getIntent().getStringArrayListExtra("Residentes");
            comboAdapterResidentes = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, stringArrayListResidentes);
            comboAdapterResidentes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerResidentes.setAdapter(comboAdapterResidentes);
        } catch (Exception e) {
            Toast.makeText(this, "Imposible cargar Residentes", Toast.LENGTH_SHORT).show();
        }
        // The caller's position is applied before the listener is attached. The spinner's first
        // selection callback then sees resSelect != -1 and records that position in typeResSelect.
        if (resSelect != -1) {
            Toast.makeText(this, "" + resSelect, Toast.LENGTH_SHORT).show();
            spinnerResidentes.setSelection(resSelect);
        }
        setOnItemSelectedListenerResidentes();
        if (typeAuth != -1) {
            spinnerTipoAutorizados.setSelection(typeAuth);
        }
        setOnItemSelectedListenerTipoAutorizados();
    }

    /**
     * On the spinner's first callback with no preselection (typeAuth == -1), it puts the
     * placeholder "Tipos Autorizados" over the selected row and sets typeAuth to 0. Later
     * callbacks then record real choices in typeAuthSelect. For example, with no preselection, the
     * first automatic call shows the placeholder, and a later pick of position 2 stores 2.
     */
    private void setOnItemSelectedListenerTipoAutorizados() {
        spinnerTipoAutorizados.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (typeAuth == -1) {
                    TextView selectText = (TextView) spinnerTipoAutorizados.getSelectedView();
                    selectText.setText("Tipos Autorizados");
                    typeAuth = 0;
                } else {
                    typeAuthSelect = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Same first-callback scheme as the authorized-type spinner, using resSelect as the flag and
     * "Residentes" as the placeholder.
     */
    private void setOnItemSelectedListenerResidentes() {
        spinnerResidentes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (resSelect == -1) {
                    TextView selectText = (TextView) spinnerResidentes.getSelectedView();
                    selectText.setText("Residentes");
                    resSelect = 0;
                } else {
                    typeResSelect = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Opens a picker on today's date. The chosen day is parsed to midnight, and Date.compareTo
     * returns 1 only when it is later than now. So today's date passes and any future day triggers
     * the warning instead of being shown.
     */
    private void setDateTimefechaDesde() {
        //Obtener la hora y la fecha de la hora del sistema
        final Calendar c = Calendar.getInstance();
        //Creacion del objeto DatePickerDialog y añadir el listener
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                FilterAuthMovementActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                        //Obtencion de los datos ingresados del DatePicher
                        try {
                            // The picker's month is zero-based, hence the +1 here and in the
                            // displayed text.
                            dateFechaDesde = sdf.parse(year + "/" + (month + 1) + "/" + dayOfMonth);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        Date fechaActual = new Date();
                        int comparacion = dateFechaDesde.compareTo(fechaActual);
                        if (comparacion == 1) {
                            alertDateTimeCurrent();
                        } else {
                            // Shown as d/M/yyyy without zero padding, the form that
                            // tranformDateTime expects on apply.
                            textViewFechaDesde.setText(dayOfMonth + "/" + (month + 1) + "/" + year);
                        }
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        //Muestro el widget
        datePickerDialog.show();
    }

    /**
     * Same checks as setDateTimefechaDesde, applied to the end date.
     */
    private void setDateTimefechaHasta() {
        //Obtener la hora y la fecha de la hora del sistema
        final Calendar c = Calendar.getInstance();
        //Creacion del objeto DatePickerDialog y añadir el listener
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                FilterAuthMovementActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                        //Obtencion de los datos ingresados del DatePicher
                        try {
                            dateFechaHasta = sdf.parse(year + "/" + (month + 1) + "/" + dayOfMonth);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        Date fechaActual = new Date();
                        int comparacion = dateFechaHasta.compareTo(fechaActual);
                        if (comparacion == 1) {
                            alertDateTimeCurrent();
                        } else {
                            textViewFechaHasta.setText(dayOfMonth + "/" + (month + 1) + "/" + year);
                        }
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        //Muestro el widget
        datePickerDialog.show();
    }


    /**
     * Today in the same unpadded d/M/yyyy form the pickers write, so Clear leaves both labels
     * parseable.
     */
    private String getFecha() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
    }

    /**
     * Warns that the date is in the future. The OK button only dismisses the dialog.
     */
    private void alertDateTimeCurrent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Fecha incorrecta");
        builder.setMessage("La fecha ingresada no puede ser superior a la fecha de hoy");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.show();
        alertDialog.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAplicar:
                try {
                    // Dashes in the label are turned into slashes, then tranformDateTime reorders
                    // day/month/year to year/month/day before sdf parses it.
                    dateFechaDesde = sdf.parse(tranformDateTime(textViewFechaDesde.getText().toString().replace("-", "/")) + "");
                    dateFechaHasta = sdf.parse(tranformDateTime(textViewFechaHasta.getText().toString().replace("-", "/")) + "");
                } catch (ParseException e) {
                    Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                // Equal dates are accepted. Only a start date after the end date shows the error
                // dialog and keeps the screen open.
                int comparacion = dateFechaDesde.compareTo(dateFechaHasta);
                if (comparacion == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FilterAuthMovementActivity.this);
                    builder.setTitle("Rango de fecha incorrecto");
                    builder.setMessage("La fecha desde debe ser igual o menor a la fecha hasta");

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                } else {
                    // The result uses the keys "nombre" and "documento", not the "namePerson" and
                    // "dniPerson" keys read on entry. resSelect and typeAuth carry the chosen
                    // positions, or -1 when none was recorded.
                    Intent i = new Intent();
                    i.putExtra("fechaDesde", textViewFechaDesde.getText().toString());
                    i.putExtra("fechaHasta", textViewFechaHasta.getText().toString());
                    i.putExtra("typeEntry", typeEntry);
                    i.putExtra("nombre", editTextNombre.getText().toString());
                    i.putExtra("documento", editTextDocumento.getText().toString());
                    i.putExtra("resSelect", typeResSelect);
                    i.putExtra("typeAuth", typeAuthSelect);
                    setResult(RESULT_OK, i);
                    finish();
                }
                break;
            case R.id.textViewFechaDesde:
                setDateTimefechaDesde();
                break;
            case R.id.textViewFechaHasta:
                setDateTimefechaHasta();
                break;
            // Clear sets both dates to today and the entry type to both, and empties the text
            // fields. Setting the adapters again and resetting the flags to -1 makes the next
            // selection callback show the placeholder again.
            case R.id.textViewLimpiarFiltro:
                textViewFechaDesde.setText(getFecha());
                textViewFechaHasta.setText(getFecha());
                rbIngresoEgreso.setChecked(true);
                rbEgreso.setChecked(false);
                rbIngreso.setChecked(false);
                typeEntry = "IE";
                editTextNombre.setText("");
                editTextDocumento.setText("");
                // A list that could not be loaded has no adapter to reset.
                if (stringArrayListResidentes != null) {
                    comboAdapterResidentes.notifyDataSetChanged();
                    spinnerResidentes.setAdapter(comboAdapterResidentes);
                }
                resSelect = -1;
                typeResSelect = -1;
                spinnerResidentes.setSelection(-1);

                if (stringArrayListTypeAuth != null) {
                    comboAdapterTypeAuth.notifyDataSetChanged();
                    spinnerTipoAutorizados.setAdapter(comboAdapterTypeAuth);
                }
                typeAuth = -1;
                typeAuthSelect = -1;
                spinnerTipoAutorizados.setSelection(-1);
                break;
        }
    }

    /**
     * Parses d/M/yyyy text, then reuses the same formatter with the pattern switched to
     * yyyy/MM/dd. For example, day 5 of month 3 comes out as yyyy/03/05.
     */
    public String tranformDateTime(String fecha) {

        Date date = null;
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        try {
            date = format.parse(fecha);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        format.applyPattern("yyyy/MM/dd");
        return format.format(date);
    }

    /**
     * Maps each radio button to the entry-type code sent back on apply. Any other id leaves
     * typeEntry unchanged.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rbIngreso:
                typeEntry = "I";
                break;
            case R.id.rbEgreso:
                typeEntry = "E";
                break;
            case R.id.rbIngresoEgreso:
                typeEntry = "IE";
                break;
            default:
                break;
        }
    }
}
