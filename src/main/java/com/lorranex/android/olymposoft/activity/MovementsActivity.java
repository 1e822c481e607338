/*
 * Shows the authorized entry and exit movements of the current property as a list, lets the user
 * narrow them with two date pickers or a separate filter screen, and exports the loaded list as a
 * PDF table. onCreate starts three requests (authorized types, today's movements and residents),
 * and each success or network failure of these calls menuHabilitado, whose counter hides the
 * progress indicator from its third call on. The loaders share one way of handling errors: some
 * server log texts send the user back to LoginActivity, while the invalid-token and expired-token
 * texts queue the loader's name and ask for a new token, and onResponse then re-runs the queued
 * loaders. The current query lives in authMoviment: the date pickers edit it in place, and
 * isFilter and onActivityResult replace it. The type and resident lists turn the indexes returned
 * by the filter screen into codes for that query.
 */
package com.lorranex.android.olymposoft.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.adapter.AuthMovimentAdapter;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.AuthMovementGroup;
import com.lorranex.android.olymposoft.domain.DetailAutmMovement;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TemplatePDF;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.InterfaceAuthMovimentAdapter;
import com.lorranex.android.olymposoft.interfaces.InterfaceFilterAuthMovimient;
import com.lorranex.android.olymposoft.model.AuthMoviment;
import com.lorranex.android.olymposoft.model.Residentes;
import com.lorranex.android.olymposoft.model.TipoAutorizados;
import com.lorranex.android.olymposoft.service.MovimientoAutorizadosService;
import com.lorranex.android.olymposoft.service.ResidenteService;
import com.lorranex.android.olymposoft.service.TipoAutorizadoService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MovementsActivity
    extends OlympoSoftActivity
    implements InterfaceFilterAuthMovimient,View.OnClickListener,InterfaceAuthMovimentAdapter, Callback<TokenResult> {
    private AuthMovimentAdapter authMovimentAdapter;
    private RecyclerView listAutmMovemen;
    private TextView textViewNotAutmMovement;
    private TextView textDateDesde,textDateHasta;
    private ImageView btnexportPdf;
    private LinearLayout linearLayoutExtend;
    private List<AuthMoviment> authMoviments;
    private List<Residentes> residentes;
    /**
     * Column titles of the exported PDF table. arrayListAuthMovem builds each row from seven
     * values in this same order, so a column added here needs a matching value there.
     */
    private String[] header = {"Tipo","Nombre","D.N.I","Fecha","Tipo autorizado","Visita","Puesto"};
    /**
     * Movement direction returned by the filter screen. onActivityResult acts on "I" and "E", and
     * "IE" adds no flag.
     */
    private String typeEntry;
    private String fechaDesde;
    private String fechaHasta;
    /**
     * -1 means no authorized type is chosen. Any other value is a position in tipoAutorizados,
     * sent to the filter screen and read back from it.
     */
    private int typeAuth;
    /**
     * -1 means no resident is chosen. Any other value is a position in residentes and in
     * arrayListResidente, which share the same order.
     */
    private int resSelect;
    private String namePerson;
    private String dniPerson;
    private ImageView imagenViewFilter;
    private ArrayList<String> arrayListTipeAuth;
    private ArrayList<String> arrayListResidente;
    private List<TipoAutorizados>  tipoAutorizados;
    private String stateTypeMovem;
    /**
     * The query currently on screen. The token retry re-sends whatever this holds when the new
     * token arrives, which may be a newer filter than the one that failed.
     */
    private AuthMoviment authMoviment;
    /**
     * Request code for the filter screen. onActivityResult does not compare against it, so any OK
     * result is read as a filter result.
     */
    private static final int FILTERAUTHMOVEMENT = 3;
    /**
     * menuHabilitado raises cant until it reaches this value. With 2, the first two calls only
     * count, and the third and every later call hide the progress indicator. cant is not reset.
     */
    private static final int CANTFIJA = 2;
    private int cant =0;
    /**
     * Names the loaders to retry once a new token arrives. Each setter call adds one, so every
     * loader that asked is retried once, by the next token reply.
     */
    private List<String> actionPostProgress = new ArrayList<>();

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movements);
        // Empty dates and -1 indexes stand for "nothing chosen" until the filter screen or the
        // pickers set them.
        fechaDesde = "";
        fechaHasta = "";
        typeAuth = -1;
        resSelect = -1;
        // The indicator stays up until menuHabilitado has been called three times, once per loader
        // started below.
        showProgress();
        initializateIU();
        getListTipoAutorizado();
        // The first query covers today only: both bounds are today in dd-MM-yyyy, plus the
        // property code held in Data.
        authMoviment = new AuthMoviment();
        authMoviment.setFechaDesde(getFecha());
        authMoviment.setFechaHasta(getFecha());
        authMoviment.setACC_CODIGO(Data.getProperty());
        getListMovimientoAutorizados(authMoviment);
        getLisResidentes();
        textDateDesde.setText(getFecha()+"");
        textDateHasta.setText(getFecha()+"");
        // fechaDesde and fechaHasta copy the shown text so the filter screen gets today's bounds
        // when it is first opened.
        fechaDesde = textDateDesde.getText().toString();
        fechaHasta = textDateHasta.getText().toString();
    }


    /**
     * Finds the views and makes this activity the click listener. authMoviments starts empty, so
     * the PDF export reports nothing to export until the first ok reply arrives.
     */
    private void initializateIU () {
        textViewNotAutmMovement = findViewById(R.id.textViewNotAutmMovement);
        listAutmMovemen = findViewById(R.id.listAutmMovemen);
        listAutmMovemen.setLayoutManager(new LinearLayoutManager(this));
        textDateDesde = findViewById(R.id.textDateDesde);
        textDateDesde.setOnClickListener(this);
        textDateHasta = findViewById(R.id.textDateHasta);
        textDateHasta.setOnClickListener(this);
        btnexportPdf = findViewById(R.id.btnexportPdf);
        btnexportPdf.setOnClickListener(this);
        authMoviments = new ArrayList<>();
        linearLayoutExtend = findViewById(R.id.linearLayoutExtend);
        linearLayoutExtend.setOnClickListener(this);
        listAutmMovemen.setLayoutManager(new LinearLayoutManager(this));
        imagenViewFilter = findViewById(R.id.imagenViewFilter);
        imagenViewFilter.setOnClickListener(this);
    }

    /**
     * Loads the authorized types. On success it keeps the list, whose positions typeAuth and the
     * typeIndex of isFilter refer to, and keeps its descriptions for the filter screen.
     */
    private void getListTipoAutorizado() {
        TipoAutorizadoService.ListTipoAutorizados(new Callback<TablasResult<TipoAutorizados>>() {
            @Override
            public void onResponse (Call<TablasResult<TipoAutorizados>> call, Response<TablasResult<TipoAutorizados>> response) {
                try {
                    // For a non-2xx reply Retrofit's body() is null, so this line throws and the
                    // catch below shows the failure screen.
                    if (response.body().resultado.estado.equals("ok")) {
                            tipoAutorizados = response.body().data;
                            arrayListTipeAuth = TipoAutorizados.getDescricionTipoAutorizado(tipoAutorizados);
                            menuHabilitado();
                    } else {
                        // Only these four log texts are acted on. Any other text passes through
                        // the switch with no action.
                        switch (response.body().resultado.log) {
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                // The user is logged out but the token is kept, and LoginActivity
                                // receives an extra carrying the reason.
                                Data.saveLogedIn(false);
                                Intent intentNoHabiltado = new Intent(MovementsActivity.this, LoginActivity.class);
                                intentNoHabiltado.putExtra("NoHabiitado","Residente no habilitado para usar app");
                                // These flags clear the task, so Back cannot return to this screen
                                // after logout.
                                intentNoHabiltado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoHabiltado);
                                finish();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                hideProgress();
                                // Unlike the case above, this one also erases the saved token
                                // before logging out.
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intentLogin = new Intent(MovementsActivity.this, LoginActivity.class);
                                intentLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentLogin);
                                finish();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                // The loader's name is queued before the token request, so
                                // onResponse can re-run this loader once the new token is saved.
                                setActionPostProgress("ListTipoAutorizado");
                                updateToken();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                setActionPostProgress("ListTipoAutorizado");
                                updateToken();
                                break;
                        }

                    }
                } catch (Exception e) {
                    showFailApp();
                }
            }
            @Override
            public void onFailure (Call<TablasResult<TipoAutorizados>> call, Throwable t) {
                // A network failure still counts toward menuHabilitado, so a lost request does not
                // leave the progress indicator up.
                menuHabilitado();
            }
        });
    }
    /**
     * Sends the given query and rebuilds the list from the reply. onCreate, both date pickers,
     * isFilter, onActivityResult and the token retry all call it.
     */
    private void getListMovimientoAutorizados(AuthMoviment authMoviment){
        MovimientoAutorizadosService.request(authMoviment, new Callback<TablasResult<AuthMoviment>>() {
            @Override
            public void onResponse (Call<TablasResult<AuthMoviment>> call, Response<TablasResult<AuthMoviment>> response) {
                try {
                    if (response.body().resultado.estado.equals("ok")) {
                            // An "ok" reply with null data is shown as an empty list, so PDF
                            // export reports nothing to export.
                            authMoviments = new ArrayList<AuthMoviment>();
                            if (response.body().data!=null){
                                authMoviments = response.body().data;
                            }
                                // Each movement becomes its own group holding a single detail, so
                                // the adapter shows one entry per movement.
                                ArrayList<AuthMovementGroup> groups = new ArrayList<>();
                                for (int i = 0; i < authMoviments.size(); i++) {
                                    ArrayList<DetailAutmMovement> detailAutmMovements = new ArrayList<>();
                                    detailAutmMovements.add(new DetailAutmMovement(authMoviments.get(i).getPP_CODIGO(),authMoviments.get(i).getPu_descri(),authMoviments.get(i).getPU_CODIGO(),authMoviments.get(i).getRes_nombre(),authMoviments.get(i).getRes_nombre()));
                                    groups.add(new AuthMovementGroup("",authMoviments.get(i).getPp_nombre(),authMoviments.get(i).getAUTM_TIPO(),authMoviments.get(i).getFechaDesde(),authMoviments.get(i).getPP_CODIGO(),authMoviments.get(i).getTau_descri(),authMoviments.get(i).getAUTM_ID(),authMoviments.get(i).getFoto(),detailAutmMovements));
                                    }
                                    // A new adapter replaces the old one on every ok reply, so the
                                    // list shows only the latest query's results.
                                    authMovimentAdapter = new AuthMovimentAdapter(groups, getApplicationContext());
                                    listAutmMovemen.setAdapter(authMovimentAdapter);
                                    // Either the list or the "no movements" text is shown, never
                                    // both. An empty reply shows the text.
                                    if (authMoviments.size()>0) {
                                        textViewNotAutmMovement.setVisibility(View.GONE);
                                        listAutmMovemen.setVisibility(View.VISIBLE);
                                    }else{
                                        textViewNotAutmMovement.setVisibility(View.VISIBLE);
                                        listAutmMovemen.setVisibility(View.GONE);
                                    }
                                    menuHabilitado();

                        }else {
                        switch (response.body().resultado.log) {
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intentNoHabiltado = new Intent(MovementsActivity.this, LoginActivity.class);
                                intentNoHabiltado.putExtra("NoHabiitado","Residente no habilitado para usar app");
                                intentNoHabiltado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoHabiltado);
                                finish();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intentLogin = new Intent(MovementsActivity.this, LoginActivity.class);
                                intentLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentLogin);
                                finish();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                setActionPostProgress("ListMovimientoAutorizados");
                                updateToken();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                setActionPostProgress("ListMovimientoAutorizados");
                                updateToken();
                                break;
                        }

                        }
                } catch (Exception e) {
                    // In this loader an exception, such as a null body, counts toward
                    // menuHabilitado instead of showing the failure screen.
                    menuHabilitado();
                }
            }
            @Override
            public void onFailure (Call<TablasResult<AuthMoviment>> call, Throwable t) {
                menuHabilitado();
            }
        });
    }
    /**
     * Loads the residents of the property in Data. Their names go to the filter screen, and their
     * DNIs are looked up by the index that screen returns.
     */
    private void getLisResidentes(){
        ResidenteService.request(new Callback<TablasResult<Residentes>>() {
            @Override
            public void onResponse (Call<TablasResult<Residentes>> call, Response<TablasResult<Residentes>> response) {
                try {
                    if (response.body().resultado.estado.equals("ok")) {
                            if (response.body().data!=null){
                                // The names are added in the same order as residentes, so position
                                // i chosen on the filter screen maps back to residentes.get(i). A
                                // null data field leaves both lists as they were.
                                arrayListResidente = new ArrayList<>();
                                residentes = response.body().data;
                                for (int i= 0;i<residentes.size();i++){
                                    arrayListResidente.add(residentes.get(i).getRES_NOMBRE());
                                }
                        }
                        menuHabilitado();
                    } else {
                        switch (response.body().resultado.log) {
                            case "Residente no habilitado para usar app":
                                hideProgress();
                                Data.saveLogedIn(false);
                                Intent intentNoHabiltado = new Intent(MovementsActivity.this, LoginActivity.class);
                                intentNoHabiltado.putExtra("NoHabiitado","Residente no habilitado para usar app");
                                intentNoHabiltado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNoHabiltado);
                                finish();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                hideProgress();
                                Data.saveToken(null);
                                Data.saveLogedIn(false);
                                Intent intentLogin = new Intent(MovementsActivity.this, LoginActivity.class);
                                intentLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentLogin);
                                finish();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token no válido":
                                setActionPostProgress("LisResidentes");
                                updateToken();
                                break;
                            case "Error al obtener entorno de trabajo. Error:Token vencido":
                                setActionPostProgress("LisResidentes");
                                updateToken();
                                break;
                        }

                    }
                } catch (Exception e) {
                    menuHabilitado();
                }
            }
            @Override
            public void onFailure (Call<TablasResult<Residentes>> call, Throwable t) {
                menuHabilitado();
            }
        },Data.getProperty());
    }

    /**
     * Counts loader callbacks. For example, with cant at 0 the first call sets it to 1, the second
     * to 2, and the third finds cant equal to CANTFIJA and hides progress. Later calls, such as
     * filter reloads, hide it at once.
     */
    public void menuHabilitado(){
       if (cant !=CANTFIJA)
       cant++;
       else
           hideProgress();

    }
    /**
     * Today's date as dd-MM-yyyy in the fixed GMT-3 zone, not the device zone. A moment at 01:30
     * UTC is 22:30 of the previous day in GMT-3, so that day's date is returned.
     */
    private String getFecha(){
        Date fecha = new Date();
        SimpleDateFormat formateador = new SimpleDateFormat("dd-MM-yyyy");
        formateador.setTimeZone(TimeZone.getTimeZone("GMT-3"));
        return formateador.format(fecha);
    }
    /**
     * Builds a fresh query from the filter values passed in. Every bound and flag comes from the
     * arguments, and nothing is kept from the previous query.
     */
    @Override
    public void isFilter(String dateFrom, String dateTo, int typeIndex, int residentIndex, boolean checkIngreso, boolean checkEgreso){

        authMoviment = new AuthMoviment();
        authMoviment.setACC_CODIGO(Data.getProperty());
        authMoviment.setFechaDesde(dateFrom);
        authMoviment.setFechaHasta(dateTo);
        if (tipoAutorizados!=null){
            // typeIndex is used directly as a position once the types are loaded, so it must be a
            // valid index into tipoAutorizados. The same holds for residentIndex below.
            authMoviment.setTAU_CODIGO(tipoAutorizados.get(typeIndex).getTAU_CODIGO());
        }

        // Each direction sets its own flag, so checking both sends both "I" and "E".
        if (checkIngreso){
            authMoviment.setIngreso("I");
        }

        if (checkEgreso){
            authMoviment.setEgreso("E");
        }

        if (residentes!=null){
            authMoviment.setRes_dni(residentes.get(residentIndex).getRES_DNI());
        }
        getListMovimientoAutorizados(authMoviment);
    }
    /**
     * Routes clicks from the views registered in initializateIU. Views with no case here do
     * nothing on click.
     */
    @Override
    public void onClick (View view) {

        switch (view.getId()){
            case R.id.textDateDesde:
                setDateTimefechaDesde();
                break;

            case R.id.textDateHasta:
                setDateTimefechaHasta();
                break;

            case R.id.btnexportPdf:
                AlertDialog.Builder builder = new AlertDialog.Builder(MovementsActivity.this);
                builder.setCancelable(false);
                builder.setMessage("Se exportara el listado de movimientos en PDF")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                // authMoviments holds the rows of the last ok reply, so the export
                                // matches what the list shows.
                                if (authMoviments!=null && authMoviments.size()>0) {
                                    showProgress();
                                    Toast.makeText(MovementsActivity.this, "Creando PDF", Toast.LENGTH_SHORT).show();
                                    // The calls run in this order: open, metadata, title with the
                                    // current timestamp, table, close. Progress is shown before
                                    // them and hidden after.
                                    TemplatePDF templatePDF = new TemplatePDF(MovementsActivity.this);
                                    templatePDF.OpenDocument();
                                    templatePDF.addMetaData("Movimientos Autoriados", "Movimientos", Data.getResidentName() + "");
                                    templatePDF.addTitle("Listados de movimientos", "Movimientos", dateFormat() );

                                    templatePDF.createTablePdf(header,arrayListAuthMovem());
                                    templatePDF.closeDocument();
                                    hideProgress();
                                    Toast.makeText(MovementsActivity.this, "pdf creado correctamente, el archivo se guardo en la carpeta Descargas", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(MovementsActivity.this, "Ningun contenido para exportar", Toast.LENGTH_SHORT).show();
                                }

                            }
                        }).setNegativeButton(R.string.cancel, null)
                        .show();
                break;

            case R.id.imagenViewFilter:
                // The filter screen receives the lists of type and resident names plus the current
                // selections. fechaDesde and fechaHasta are the strings from onCreate or from the
                // last filter result, not dates picked in the date dialogs, which change only the
                // views and authMoviment.
                Intent intentFilter = new Intent(MovementsActivity.this, FilterAuthMovementActivity.class);
                intentFilter.putExtra("TipoAutorizados", arrayListTipeAuth);
                intentFilter.putExtra("Residentes", arrayListResidente);
                intentFilter.putExtra("fechaDesde", fechaDesde);
                intentFilter.putExtra("fechaHasta", fechaHasta);
                intentFilter.putExtra("stateTypeMovem", stateTypeMovem);
                intentFilter.putExtra("typeEntry", typeEntry);
                intentFilter.putExtra("resSelect", resSelect);
                intentFilter.putExtra("typeAuth", typeAuth);
                intentFilter.putExtra("namePerson", namePerson);
                intentFilter.putExtra("dniPerson", dniPerson);

                startActivityForResult(intentFilter,FILTERAUTHMOVEMENT);
                break;
        }
    }

    /**
     * Opens a date picker set to today on the device calendar and applies the chosen date as the
     * lower bound after checking it.
     */
    private void setDateTimefechaDesde() {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(MovementsActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet (DatePicker datePicker, int year, int month, int day) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                Date fecha = new Date();
                try {
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-3"));
                    // The picker's month is zero-based, hence month+1. Day 5 of month index 2 in
                    // year Y becomes "5-3-Y", which the dd-MM-yyyy pattern parses even with single
                    // digits.
                    dateFechaDesde = dateFormat.parse(day+"-"+(month+1)+"-"+year);
                    // The other bound is re-read from authMoviment each time, in either the dash or
                    // the slash form.
                    dateFechaHasta = dateFormat.parse(authMoviment.getFechaHasta().replace("/", "-"));
                    // Today is parsed back from getFecha, so all three dates are midnight in GMT-3
                    // and compare by day.
                    fecha = dateFormat.parse(getFecha());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The date is rejected when it is later than today or later than the upper bound.
                // A date equal to either one passes.
                if (dateFechaDesde.compareTo(fecha)==1 || dateFechaDesde.compareTo(dateFechaHasta)==1){
                    alertValidateDateTime();
                } else {
                    // The display and the query use "d/M/yyyy" with slashes. That differs from the
                    // dash form that getFecha returns.
                    textDateDesde.setText(day+"/"+(month+1)+"/"+year);
                    authMoviment.setFechaDesde(day+"/"+(month+1)+"/"+year);
                    authMoviment.setACC_CODIGO(Data.getProperty());
                    showProgress();
                    // Only the lower bound changes. Any type, direction or resident set by an
                    // earlier filter stays in authMoviment.
                    getListMovimientoAutorizados(authMoviment);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Mirrors setDateTimefechaDesde for the upper bound. It reads the lower bound back from
     * authMoviment in either separator form.
     */
    private void setDateTimefechaHasta() {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(MovementsActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet (DatePicker datePicker, int year, int month, int day) {
                Date fecha = new Date();
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-3"));
                    dateFechaHasta = dateFormat.parse(day + "-" + (month + 1) + "-" + year);
                    dateFechaDesde = dateFormat.parse(authMoviment.getFechaDesde().replace("/", "-"));
                    fecha = dateFormat.parse(getFecha());
                }catch (ParseException e) {
                    e.printStackTrace();
                }
                // The date is rejected when the lower bound is after it or when it is later than
                // today. A range of a single day, where both bounds are equal, is allowed.
                if (dateFechaDesde.compareTo(dateFechaHasta) == 1 || dateFechaHasta.compareTo(fecha) == 1) {
                    alertValidateDateTime();
                } else {
                    textDateHasta.setText(day+"/"+(month+1)+"/"+year);
                    authMoviment.setFechaHasta(day+"/"+(month+1)+"/"+year);
                    authMoviment.setACC_CODIGO(Data.getProperty());
                    showProgress();
                    getListMovimientoAutorizados(authMoviment);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * The warning both pickers show for either kind of rejected date. Its OK button only closes
     * the dialog.
     */
    private void alertValidateDateTime() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Fechas no valida");
        dialog.setMessage("La fecha desde seleccionada es mayor a la fecha hasta");
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialogInterface, int which) {

            }
        });
        dialog.create().show();
    }
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * These two are fields rather than locals so that the picker listeners can assign them. Both
     * pickers write and then compare them.
     */
    Date dateFechaDesde = null;
    Date dateFechaHasta = null;

    /**
     * Called through InterfaceAuthMovimentAdapter, and this activity takes no action on it.
     */
    @Override
    public void toggleSectionExpanded (int position) {

    }

    /**
     * Current time, to the minute in GMT-3, written into the PDF title.
     */
    private String dateFormat(){
        Date dateNow = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-3"));
        return sdf.format(dateNow);
    }

    /**
     * One row per loaded movement, with its values in the order of header: type, name, DNI, date,
     * authorized type, visited resident, post. An empty or null list gives no rows.
     */
    private ArrayList<String[]> arrayListAuthMovem (){
        ArrayList<String[]> authMovem = new ArrayList<>();
        if (authMoviments!=null && authMoviments.size()>0){
        for (int i=0;i<authMoviments.size();i++){
            authMovem.add(new String[]{authMoviments.get(i).getAUTM_TIPO(),authMoviments.get(i).getPp_nombre(),authMoviments.get(i).getPP_CODIGO(),authMoviments.get(i).getFechaDesde(),authMoviments.get(i).getTau_descri(),authMoviments.get(i).getRes_nombre(),authMoviments.get(i).getPu_descri()});
            }
        }
        return authMovem;
    }
    /**
     * Applies the values returned by the filter screen and reloads the list. A cancelled result
     * only puts the last filter dates back into the views.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result is assumed to carry an Intent, since the extras are read from it without a
        // check.
        if (resultCode == Activity.RESULT_OK) {
            showProgress();
            authMoviment  = new AuthMoviment();
            authMoviment.setACC_CODIGO(Data.getProperty());
            typeEntry = data.getStringExtra("typeEntry");
            fechaDesde = data.getStringExtra("fechaDesde");
            fechaHasta = data.getStringExtra("fechaHasta");
            textDateDesde.setText(fechaDesde+"");
            textDateHasta.setText(fechaHasta+"");
            typeAuth = data.getIntExtra("typeAuth",-1);
            resSelect = data.getIntExtra("resSelect",-1);
            // The name comes back under "nombre", and the document comes back under "documento".
            namePerson = data.getStringExtra("nombre");
            dniPerson = data.getStringExtra("documento");

            if (typeEntry!=null){
                // "IE" sets neither flag, which leaves the direction unfiltered. Any other value
                // also sets neither flag.
                switch (typeEntry){
                    case "IE":
                        break;
                    case "I":
                        authMoviment.setIngreso(typeEntry);
                        break;
                    case "E":
                        authMoviment.setEgreso(typeEntry);
                        break;
                }
            }


            authMoviment.setFechaDesde(fechaDesde);
            authMoviment.setFechaHasta(fechaHasta);

            // -1 means nothing was chosen. Each lookup is also skipped while its list has not
            // loaded yet.
            if (typeAuth!=-1 && tipoAutorizados!=null)
            authMoviment.setTAU_CODIGO(tipoAutorizados.get(typeAuth).getTAU_CODIGO());

            if (resSelect!=-1 && residentes!=null)
            authMoviment.setRes_dni(residentes.get(resSelect).getRES_DNI());

            if (namePerson!=null)
                authMoviment.setPp_nombre(namePerson);

            if (dniPerson!=null)
                authMoviment.setPP_CODIGO(dniPerson);

            getListMovimientoAutorizados(authMoviment);


        }else {
            // This puts the stored filter dates back into the views, which overwrites any date
            // shown by a picker since then. authMoviment keeps the picked dates.
            textDateDesde.setText(fechaDesde);
            textDateHasta.setText(fechaHasta);
        }
    }

    public List<String> getActionPostProgress () {
        return actionPostProgress;
    }
    /**
     * Appends rather than replaces, so two loaders that both hit a token error are both queued.
     */
    public void setActionPostProgress (String actionPostProgress) {
        this.actionPostProgress.add(actionPostProgress);
    }
    /**
     * Shows progress and passes this activity, which implements Callback<TokenResult>, to
     * requestToken.
     */
    private void updateToken () {
        showProgress();
        requestToken(this);
    }
    /**
     * Handles the token reply. On success it saves the token and the URL version, then re-runs
     * every queued loader.
     */
    @Override
    public void onResponse (Call<TokenResult> call, Response<TokenResult> response) {
        try {
            if (response.body().getResultado().estado.equals("ok")) {
                Data.saveToken(response.body().getToken());
                Data.saveUrlVersion(response.body().getUrlVersion());
                // The queue is drained in first-in, first-out order. If the movements and
                // residents loaders both report an expired token, the queue holds both names and
                // two token requests go out. The first ok reply re-runs both loaders, and the
                // second finds the queue empty.
                while (!getActionPostProgress().isEmpty()) switch (getActionPostProgress().remove(0)) {
                    case "ListTipoAutorizado":
                        getListTipoAutorizado();
                        break;
                    case "LisResidentes":
                        getLisResidentes();
                        break;
                    case "ListMovimientoAutorizados":
                        // The retry uses the current query, so a filter applied while the token
                        // was being renewed is what gets re-sent.
                        if (authMoviment!=null)
                            getListMovimientoAutorizados(authMoviment);
                        break;
                }
            } else {
                switch (response.body().getResultado().log) {
                    case "Residente no habilitado para usar app":
                        hideProgress();
                        Data.saveLogedIn(false);
                        Intent intentNoHabiltado = new Intent(MovementsActivity.this, LoginActivity.class);
                        intentNoHabiltado.putExtra("NoHabiitado","Residente no habilitado para usar app");
                        intentNoHabiltado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentNoHabiltado);
                        finish();
                        break;
                }
                // This runs after the switch for every non-ok reply, including the logout case
                // above.
                showFailApp();
            }
        } catch (Exception e) {
            showFailApp();
        }
    }
    /**
     * A failed token request hides progress. It shows the failure screen when the network is
     * reported available and the no-internet screen otherwise.
     */
    @Override
    public void onFailure (Call<TokenResult> call, Throwable t) {
        hideProgress();
        if (isNetDisponible())
            showFailApp();
        else
            showInternet();
    }
}
