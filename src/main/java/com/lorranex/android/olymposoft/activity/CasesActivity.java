/*
 * Lists the user's cases for the current account and property. On creation it loads them from
 * CasesServices for state "A" over a range from one month ago to today, and renders them through
 * CasesAdapter. A search box filters the loaded casesList in memory. The nested dialogFrangment
 * collects a state and a date range and hands them back through interfaceCases.acept, which
 * fetches a new list. When the server reports an expired token, the activity requests a new one
 * with itself as callback, and a successful refresh calls getCases again. Tapping a case opens
 * CasesDetailActivityTabbed, and creating a case recreates the activity so the list reloads.
 */
package com.lorranex.android.olymposoft.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.consts.RequestConst;
import com.lorranex.android.olymposoft.adapter.CasesAdapter;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceCases;
import com.lorranex.android.olymposoft.listener.OnListInteractionListener;
import com.lorranex.android.olymposoft.model.Cases;
import com.lorranex.android.olymposoft.service.CasesServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CasesActivity extends OlympoSoftActivity implements OnListInteractionListener, interfaceCases, Callback<TokenResult> {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Starts empty so a search typed before the first load has nothing to filter instead of
     * failing. Each successful load replaces it, and searchCases always filters from it, so
     * widening a query brings rows back.
     */
    private List<Cases> casesList = new ArrayList<>();
    private TextView messengerNullCases;
    /**
     * Kept so cancele and acept can dismiss the dialog that called them. It is null until the
     * filter item is chosen or a shown dialog is found again by tag.
     */
    private dialogFrangment dialogFrangment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cases);
        // A filter dialog open before a recreation comes back through the fragment manager.
        dialogFrangment = (dialogFrangment) getSupportFragmentManager().findFragmentByTag("tag");
        // The spinner stays until one of getCases's callbacks hides it.
        showProgress();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        messengerNullCases = findViewById(R.id.messengerNullCases);
        recyclerView = findViewById(R.id.listCases);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        FloatingActionButton fab = findViewById(R.id.fabCases);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CasesActivity.this, CreateCasesActivity.class);
                // The result comes back in onActivityResult, which reloads only for RESULT_OK.
                startActivityForResult(intent, RequestConst.CREATE_CASES);
            }
        });
        getCases();
    }

    /**
     * Loads active cases ("A") from one month ago to today. On an "ok" result the data replaces
     * casesList and gets a new adapter, or the empty message shows. An expired-token log starts a
     * token refresh whose success calls this method again, an invalid-resident log signs out, and
     * any other log is shown as a toast.
     */
    private void getCases() {
        CasesServices.actionCases(String.valueOf(Data.getAccount()), Data.getToken(), Data.getProperty(), "A", getTimePast(),
                getTimeCurrent(), new Callback<TablasResult<Cases>>() {
                    @Override
                    public void onResponse(Call<TablasResult<Cases>> call, Response<TablasResult<Cases>> response) {
                        hideProgress();
                        if (response.body() != null) {
                            if (response.body().resultado.estado.equals("ok")) {
                                casesList = response.body().data;
                                if (casesList.size() != 0) {
                                    messengerNullCases.setVisibility(View.GONE);
                                    recyclerView.setAdapter(new CasesAdapter(CasesActivity.this, casesList));
                                } else {
                                    messengerNullCases.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // The switch matches the whole server log text exactly, so any
                                // other wording falls through to default and is only shown as a
                                // toast.
                                switch (response.body().resultado.log){
                                    case "Error al obtener entorno de trabajo. Error:Token vencido":
                                        // Passes the activity as the token callback; its
                                        // onResponse saves the new token and URL version and then
                                        // retries this load.
                                        requestToken(CasesActivity.this);
                                        break;
                                    case "Error al obtener entorno de trabajo. Error:Residente no válido":
                                        hideProgress();
                                        // Clearing the stored token and the logged-in flag first
                                        // means the login screen starts signed out; the intent
                                        // flags drop this task, so Back cannot return here.
                                        Data.saveToken(null);
                                        Data.saveLogedIn(false);
                                        Intent intent = new Intent(CasesActivity.this, LoginActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();
                                        break;
                                        default:
                                            Toast.makeText(CasesActivity.this, "" + response.body().resultado.log, Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            }
                        } else Toast.makeText(CasesActivity.this,
                                "Casos no esta habilitado para la versión que esta utilizando", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Call<TablasResult<Cases>> call, Throwable t) {
                        hideProgress();
                        // Connectivity only decides which of two messages is shown; the request is
                        // not retried.
                        if (isNetDisponible())
                            Toast.makeText(CasesActivity.this, "Error al obtener el listado de casos. Intente nuevamente.",
                                    Toast.LENGTH_SHORT).show();
                        else Toast.makeText(CasesActivity.this, "Error al obtener el listado de casos. Dispositivo sin Internet. "
                                , Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Today's date as dd/MM/yyyy in the device's default time zone, the upper bound of the default
     * range.
     */
    public String getTimeCurrent() {
        Calendar c = Calendar.getInstance();
        Date currentLocalTime = (Date) c.getTime().clone();
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
        return date.format(currentLocalTime);
    }

    /**
     * Same format one calendar month back; Calendar.add clamps the day, so the 31st becomes the
     * last day of a shorter previous month.
     */
    private String getTimePast() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        Date currentLocalTime = (Date) c.getTime().clone();
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
        return date.format(currentLocalTime);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // recreate reruns onCreate, so the list reloads with the default filter and any filter
        // chosen earlier is dropped.
        if (requestCode == RequestConst.CREATE_CASES && resultCode == RESULT_OK) {
            recreate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cases, menu);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(getText(R.string.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting clears the query and collapses the box; clearing the text fires
                // onQueryTextChange with an empty string, which shows every loaded case again.
                searchView.setQuery("", false);
                searchView.setIconified(true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke.
                searchCases(newText);
                return true;
            }
        });
        return true;
    }

    /**
     * Keeps cases whose subject, code, state label or formatted creation date contains the text,
     * case-sensitively, so an empty text matches every case. With no loaded cases nothing changes
     * and the empty-list message stays. Otherwise the message is hidden even when nothing matches,
     * which leaves an empty list.
     */
    private void searchCases(String newText) {
        List<Cases> mNewList = new ArrayList<>();
        if (casesList.size() !=0) {
            for (int i = 0; i < casesList.size(); i++) {
                // Each getter result is used directly, so a null subject, code, state or date
                // throws here.
                if (casesList.get(i).getCAS_ASUNTO().contains(newText)
                        || casesList.get(i).getCAS_CODIGO().contains(newText)
                        || getEstate(casesList.get(i).getCAS_ESTADO()).contains(newText)
                        || tranformUnixDate(casesList.get(i).getCAS_FECALTA()).contains(newText)) {
                    mNewList.add(casesList.get(i));
                }
            }
            messengerNullCases.setVisibility(View.GONE);
            recyclerView.setAdapter(new CasesAdapter(CasesActivity.this, mNewList));
        }
    }

    private String getEstate(String estado) {
        String msj = "";
        switch (estado) {
            case "0":
                msj = "Todos";
                break;
            case "A":
                msj = "Activo";
                break;
            case "T":
                msj = "Terminados";
                break;
        }
        return msj;
    }

    /**
     * Takes the 13 characters at indices 6 to 18 as epoch milliseconds and formats them as
     * dd-MM-yyyy HH:mm. If that slice is not a number, the slice itself is returned. An input
     * shorter than 19 characters throws from substring, which sits outside the try.
     */
    private String tranformUnixDate(String fechaUnix) {
        fechaUnix = fechaUnix.substring(6, 19);
        try {
            long unixMillis = Long.parseLong(fechaUnix);
            Date fechaFormateada = new Date(unixMillis);
            SimpleDateFormat formateador = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            // The fixed offset ignores the device zone, so the shown time is the same wherever the
            // app runs.
            formateador.setTimeZone(TimeZone.getTimeZone("GMT-3"));
            fechaUnix = formateador.format(fechaFormateada);
        } catch (Exception ignored) {
        }
        return fechaUnix;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            // Builds a new dialog each time. setCancelable(false) means Back or an outside tap
            // cannot close it, only its two buttons through cancele and acept. The tag is the one
            // onCreate looks up.
            dialogFrangment = new dialogFrangment();
            dialogFrangment.setCancelable(false);
            dialogFrangment.show(getSupportFragmentManager(), "tag");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListInteraction(Object item, int position) {
        // The adapter passes a Cases object. The keys "BUNDLE" and "CaseSelect" must match the
        // ones CasesDetailActivityTabbed reads.
        Cases casesSelect = (Cases) item;
        Intent intent = new Intent(CasesActivity.this, CasesDetailActivityTabbed.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("CaseSelect", casesSelect);
        intent.putExtra("BUNDLE", bundle);
        startActivity(intent);
    }

    @Override
    public void onListInteractionDelete(Object item, int position) {

    }

    @Override
    public void cancele() {
        // Called by the dialog's cancel button; no request is made.
        dialogFrangment.dismiss();
    }

    @Override
    public void acept(String state, String stringFechaDesde, String stringFechaHasta) {
        dialogFrangment.dismiss();
        showProgress();
        String account = "";
        try {
            // If reading the account throws, the request goes out with an empty account string.
            account = String.valueOf(Data.getAccount());
        } catch (Exception ignored) {
        }
        CasesServices.actionCases(account, Data.getToken(), Data.getProperty(),
                state, stringFechaDesde, stringFechaHasta, new Callback<TablasResult<Cases>>() {
                    @Override
                    public void onResponse(Call<TablasResult<Cases>> call, Response<TablasResult<Cases>> response) {
                        // A null body hides the spinner without any message.
                        if (response.body() == null) {
                            hideProgress();
                            return;
                        }
                        // A refusal keeps the current list and shows the server's message.
                        if (!response.body().resultado.estado.equals("ok")) {
                            hideProgress();
                            Toast.makeText(CasesActivity.this, "" + response.body().resultado.log, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The adapter is set even for an empty list. This clears the old results.
                        casesList = response.body().data;
                        if (casesList.size() != 0) {
                            messengerNullCases.setVisibility(View.GONE);
                        } else {
                            messengerNullCases.setVisibility(View.VISIBLE);
                        }
                        recyclerView.setAdapter(new CasesAdapter(CasesActivity.this, casesList));
                        hideProgress();
                    }

                    @Override
                    public void onFailure(Call<TablasResult<Cases>> call, Throwable t) {
                        hideProgress();
                        // Failures while connected are silent; only a missing connection is
                        // reported.
                        if (!isNetDisponible())
                            Toast.makeText(CasesActivity.this, "Dispositivo sin internet", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try {
            if (response.body().getResultado().estado.equals("ok")) {
                Data.saveToken(response.body().getToken());
                Data.saveUrlVersion(response.body().getUrlVersion());
                getCases();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {

    }

    /**
     * Filter dialog with a state spinner and two date fields, defaulting to state "A" and last
     * month to today, the same defaults getCases uses. Accept passes the state and both date
     * strings to the host through interfaceCases, and cancel asks the host to dismiss. Being
     * public and static lets the fragment manager recreate it.
     */
    public static class dialogFrangment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
        Spinner spinerState;
        Button aceptFilterCase;
        Button cancelFilterCase;
        TextView fechaDesde;
        TextView fechaHasta;
        /**
         * Date strings sent on accept; setDateTime fills them with the defaults and the pickers
         * overwrite them.
         */
        public String stringFechaHasta;
        public String stringFechaDesde;
        private interfaceCases interfaceCases;
        /**
         * Server state code sent on accept; onItemSelected keeps it in step with the spinner.
         */
        String state = "A";

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The host activity must implement interfaceCases or this cast throws. Reading it on
            // each view creation means a recreated dialog talks to the new activity.
            interfaceCases = (interfaceCases) getActivity();
            aceptFilterCase = view.findViewById(R.id.aceptFilterCase);
            cancelFilterCase = view.findViewById(R.id.cancelFilterCase);
            fechaDesde = view.findViewById(R.id.fechaDesde);
            fechaHasta = view.findViewById(R.id.fechaHasta);
            spinerState = view.findViewById(R.id.spinerState);
            // The order of R.array.states must match the position-to-code mapping in
            // onItemSelected.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.states, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinerState.setAdapter(adapter);
            spinerState.setOnItemSelectedListener(this);
            fechaDesde.setOnClickListener(this);
            fechaHasta.setOnClickListener(this);
            aceptFilterCase.setOnClickListener(this);
            cancelFilterCase.setOnClickListener(this);
            // Runs after the views are found, since it writes into them.
            setDateTime();
        }

        /**
         * Fills both fields with the default range and copies the text into the strings, so
         * accepting without picking sends zero-padded dd/MM/yyyy dates.
         */
        private void setDateTime() {
            fechaDesde.setText(getTimePast());
            stringFechaDesde = String.valueOf(fechaDesde.getText());
            fechaHasta.setText(getTimeCurrent());
            stringFechaHasta = String.valueOf(fechaHasta.getText());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.filter_cases, container, false);
        }

        /**
         * Copies of the activity's helpers, needed because this static class cannot call the
         * activity's instance methods.
         */
        public String getTimeCurrent() {
            Calendar c = Calendar.getInstance();
            Date currentLocalTime = (Date) c.getTime().clone();
            SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
            return date.format(currentLocalTime);
        }

        private String getTimePast() {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, -1);
            Date currentLocalTime = (Date) c.getTime().clone();
            SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
            return date.format(currentLocalTime);
        }

        /**
         * The picker opens on today. The chosen date is written as day/month/year with a one-based
         * month and no zero padding. For example, day 5 in month index 2 gives "5/3/" plus the
         * year, unlike the padded "05/03/" of the defaults.
         */
        private void getDateUntil() {
            final Calendar c = Calendar.getInstance();
            int mDay = c.get(Calendar.DAY_OF_MONTH);
            int mMonth = c.get(Calendar.MONTH);
            int mYear = c.get(Calendar.YEAR);
            DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                    c.set(selectedyear, selectedmonth, selectedday);
                    stringFechaHasta = (selectedday + "/" + (selectedmonth + 1) + "/" + selectedyear);
                    fechaHasta.setText(stringFechaHasta);
                }
            }, mYear, mMonth, mDay);
            mDatePicker.show();

        }

        /**
         * Writes the start date into stringFechaDesde in the same unpadded form as getDateUntil.
         */
        private void getDateSince() {
            final Calendar c = Calendar.getInstance();
            int mDay = c.get(Calendar.DAY_OF_MONTH);
            int mMonth = c.get(Calendar.MONTH);
            int mYear = c.get(Calendar.YEAR);
            // Picker starts one month back
            DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                    c.set(selectedyear, selectedmonth, selectedday);
                    stringFechaDesde = (selectedday + "/" + (selectedmonth + 1) + "/" + selectedyear);
                    fechaDesde.setText(stringFechaDesde);
                }
            }, mYear, mMonth - 1, mDay);
            mDatePicker.show();

        }

        @Override
        public void onClick(View v) {
            // Routes the four clickable views by id. Accept sends the current state and date
            // strings, which are the defaults unless changed.
            switch (v.getId()) {
                case R.id.aceptFilterCase:
                    interfaceCases.acept(state, stringFechaDesde, stringFechaHasta);
                    break;
                case R.id.cancelFilterCase:
                    interfaceCases.cancele();
                    break;
                case R.id.fechaDesde:
                    getDateSince();
                    break;
                case R.id.fechaHasta:
                    getDateUntil();
                    break;
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Positions 0, 1 and 2 map to "A", "T" and "0", and any other position leaves state as
            // it was. The spinner reports its initial selection once laid out, so state is set
            // even if the user never touches it.
            switch (position) {
                case 0:
                    state = "A";

                    break;
                case 1:
                    state = "T";
                    break;
                case 2:
                    state = "0";
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
