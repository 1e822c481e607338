/*
 * Builds and shows, from its constructor, a non-cancelable dialog for filtering authorization
 * movements by date range, resident, authorized type and entry/exit direction. createAlert
 * inflates the layout, wires the buttons, check boxes and the two searchable spinners, and shows
 * the dialog; the constructor then attaches the list adapters. Selection listeners keep the chosen
 * spinner positions in fields. Accept checks that at least one direction is ticked, dismisses the
 * dialog and passes dates, positions and both flags to InterfaceFilterAuthMovimient.isFilter.
 */
package com.lorranex.android.olymposoft.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.interfaces.InterfaceFilterAuthMovimient;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;
import java.util.Calendar;

public class FragmentFilterAuthMovement implements View.OnClickListener{

    /**
     * Items of the resident spinner; the position passed to isFilter indexes into this list.
     */
    private ArrayList<String> residentes;
    /**
     * Items of the authorized-type spinner; the position passed to isFilter indexes into this
     * list.
     */
    private ArrayList<String> arrayListTipeAuth;
    private ArrayAdapter<String> comboAdapter;
    private ArrayAdapter<String> comboResidenteAdapter;
    private AlertDialog.Builder builder;
    private Context context;
    private EditText editTextDni;
    private EditText editTextNamePerson;
    private CheckBox checkBoxIngreso;
    private CheckBox checkBoxEgreso;
    private SearchableSpinner spinnerResidentes;
    private SearchableSpinner spinnerTipoAutorizados;
    private TextView btnCancel;
    private TextView btnAcepted;
    /**
     * Updated by the spinner listener and 0 until a selection event arrives.
     */
    private int tipeAutorizadoSelect =0;
    /**
     * Updated by the resident spinner listener and 0 until a selection event arrives.
     */
    private int residenteSelect = 0;
    private AlertDialog alertDialog;
    private TextView textViewDateDesde;
    private TextView textViewDateHasta;
    private ImageView btnImagenDateTimeDesde;
    private ImageView btnImagenDateTimeHasta;
    private InterfaceFilterAuthMovimient interfaceFilterAuthMovimient;

    /**
     * Showing happens inside the constructor, so creating an instance is enough to open the
     * dialog.
     */
    public FragmentFilterAuthMovement(Context context,InterfaceFilterAuthMovimient interfaceFilterAuthMovimient, ArrayList<String> arrayListTipeAuth,ArrayList<String> residentes) {

        this.interfaceFilterAuthMovimient = interfaceFilterAuthMovimient;

        this.residentes = residentes;

        this.arrayListTipeAuth = arrayListTipeAuth;

        this.context = context;

        // Must come first: createAlert assigns the spinner fields that the following lines use.
        createAlert(context);

        //Residentes
        comboResidenteAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, residentes);
        comboResidenteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerResidentes.setSelection(4);

        spinnerResidentes.setAdapter(comboResidenteAdapter);

        // Same setup as the resident adapter, but for the authorized types.
        comboAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arrayListTipeAuth);

        comboAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerTipoAutorizados.setAdapter(comboAdapter);

    }

    private void createAlert(Context context){

        builder = new AlertDialog.Builder(context);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with no parent because the view becomes the dialog's content through setView.
        final View view = layoutInflater.inflate(R.layout.filter_auth_movement, null, false);

        // CONTROLES
        btnImagenDateTimeDesde = view.findViewById(R.id.btnImagenDateTimeDesde);
        btnImagenDateTimeDesde.setOnClickListener(this);

        btnImagenDateTimeHasta = view.findViewById(R.id.btnImagenDateTimeHasta);
        btnImagenDateTimeHasta.setOnClickListener(this);

        textViewDateDesde = view.findViewById(R.id.textViewDateDesde);
        textViewDateHasta = view.findViewById(R.id.textViewDateHasta);

        checkBoxIngreso = view.findViewById(R.id.checkBoxIngreso);
        // Both directions start ticked, so by default the filter covers both entries and exits.
        checkBoxIngreso.setChecked(true);
        checkBoxEgreso = view.findViewById(R.id.checkBoxEgreso);
        checkBoxEgreso.setChecked(true);

        spinnerResidentes = view.findViewById(R.id.spinnerResidentes);
        // The listener is attached before any adapter exists; selections are recorded only once
        // the constructor sets the adapters.
        onClickSelectComboResidente();
        spinnerResidentes.setPositiveButton("cerrar");

        spinnerTipoAutorizados = view.findViewById(R.id.spinnerTipoAutorizados);
        onClickSelectComboTipoMovimiento();
        spinnerTipoAutorizados.setTitle("Tipos autorizados");
        spinnerTipoAutorizados.setPositiveButton("CERRAR");


        editTextDni = view.findViewById(R.id.editTextDni);
        editTextNamePerson = view.findViewById(R.id.editTextNamePerson);

        btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnAcepted = view.findViewById(R.id.btnAcepted);
        btnAcepted.setOnClickListener(this);

        builder.setView(view);
        alertDialog = builder.create();
        // Not cancelable, so back or an outside tap does nothing; only Cancel or a valid Accept
        // closes it.
        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    private void onClickSelectComboResidente() {
        spinnerResidentes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Position in residentes at the time of selection.
                residenteSelect = position;
                Toast.makeText(context, "" + residenteSelect,Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void onClickSelectComboTipoMovimiento() {

        spinnerTipoAutorizados.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Position in arrayListTipeAuth at the time of selection.
                tipeAutorizadoSelect = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    @Override
    public void onClick(View view) {
            switch (view.getId()){

                case R.id.btnCancel:

                    alertDialog.dismiss();

                    break;

                case R.id.btnAcepted:
                    // Accept is refused while both boxes are unticked; the dialog stays open for a
                    // correction.
                    if (!checkBoxEgreso.isChecked() && !checkBoxIngreso.isChecked()){
                        Toast.makeText(context, "Seleccione tipo de ingreso", Toast.LENGTH_SHORT).show();
                    }else{

                        // Dates are taken as the displayed text: "d/m/yyyy" from the pickers, or
                        // the layout's own text if no date was picked.
                        String dateDesde = textViewDateDesde.getText().toString();
                        String dateHasta = textViewDateHasta.getText().toString();
                        boolean ingreso = checkBoxIngreso.isChecked();
                        boolean egreso = checkBoxEgreso.isChecked();
                        // The dialog is closed before the listener runs, so the listener sees it
                        // already dismissed.
                        alertDialog.dismiss();
                        interfaceFilterAuthMovimient.isFilter(dateDesde,dateHasta,tipeAutorizadoSelect,residenteSelect,ingreso,egreso);
                    }

                    break;

                // Opens a start-date picker at today; picking a date writes it and at once opens
                // an end-date picker, so one tap sets the whole range.
                case R.id.btnImagenDateTimeDesde:

                    final Calendar calendar = Calendar.getInstance();
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int month = calendar.get(Calendar.MONTH);
                    int year = calendar.get(Calendar.YEAR);

                    DatePickerDialog datePickerDialogDesde = new DatePickerDialog(context,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    // DatePicker months are zero-based, hence month+1; day 5 with
                                    // month index 2 gives "5/3/" plus the year, with no zero
                                    // padding.
                                    textViewDateDesde.setText(dayOfMonth+"/"+(month+1)+"/"+year);

                                    // The end picker also opens at today, not at the start date
                                    // just chosen.
                                    Calendar calendar = Calendar.getInstance();
                                    int dayHasta = calendar.get(Calendar.DAY_OF_MONTH);
                                    int monthHasta = calendar.get(Calendar.MONTH);
                                    int yearHasta = calendar.get(Calendar.YEAR);

                                    DatePickerDialog datePickerDialogHasta = new DatePickerDialog(context,
                                            new DatePickerDialog.OnDateSetListener() {
                                                @Override
                                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                                    textViewDateHasta.setText(dayOfMonth+"/"+(month+1)+"/"+year);
                                                }
                                            }, yearHasta, monthHasta, dayHasta);
                                    datePickerDialogHasta.show();

                                }
                            }, year, month, day);
                    datePickerDialogDesde.show();

                    break;

                // Sets only the end date, leaving the start text as it is.
                case R.id.btnImagenDateTimeHasta:

                    final Calendar calendarHasta = Calendar.getInstance();
                    int dayHasta = calendarHasta.get(Calendar.DAY_OF_MONTH);
                    int monthHasta = calendarHasta.get(Calendar.MONTH);
                    int yearHasta = calendarHasta.get(Calendar.YEAR);

                    DatePickerDialog datePickerDialogHasta = new DatePickerDialog(context,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    textViewDateHasta.setText(dayOfMonth+"/"+(month+1)+"/"+year);
                                }
                            }, yearHasta, monthHasta, dayHasta);
                    datePickerDialogHasta.show();

                    break;
            }

    }
}
