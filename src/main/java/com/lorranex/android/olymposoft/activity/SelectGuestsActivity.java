/*
 * Builds a guest list for a new event and sends it to the server as access-ticket authorisations.
 * The frequent-people list is loaded first. SearchPersonActivity and the contacts picker can add
 * people to it, and the SearchView filters it by name. On confirmation, the selected people and
 * the event details from the launching intent are posted. When the server rejects the token, this
 * activity is the Callback passed to requestToken, and actionPostProgress names the request to run
 * again once a new token arrives. The retry buttons use the same name after a network or app
 * failure.
 */
package com.lorranex.android.olymposoft.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.consts.RequestConst;
import com.lorranex.android.olymposoft.adapter.PersonAdapter;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.domain.TokenResult;
import com.lorranex.android.olymposoft.interfaces.interfaceProgressTime;
import com.lorranex.android.olymposoft.model.Person;
import com.lorranex.android.olymposoft.service.AuthsService;
import com.lorranex.android.olymposoft.service.PeopleService;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectGuestsActivity extends OlympoSoftActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnClickListener, interfaceProgressTime, Callback<TokenResult> {

    private TextView btnFailInternet;
    private TextView btnFailApp;
    private ListView listview;
    private PersonAdapter adapter;

    /**
     * Rebuilt on every query change. While a filter is active the adapter wraps this list rather
     * than list, which is why adding a person has to update both.
     */
    private ArrayList<Person> personArraySearch;

    private Boolean visibleTitle = true;

    private LinearLayout linearLayoutTitle;
    private TextView textViewTitle;
    private SearchView searchView;
    /**
     * Name of the request to repeat after a token refresh or a retry tap: "requestFrequentPeople"
     * or "actionAuthsService". It is set before each retry path is entered.
     */
    private String actionPostProgress;
    /**
     * Master list of people shown when no filter is active. It starts empty so the error path can
     * still attach an adapter.
     */
    private ArrayList<Person> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_guests);

        listview = findViewById(R.id.listview);
        // Multiple choice lets several guests be ticked; the adapter reports the ticked ones
        // through getSelectedPersonArrayList.
        listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        linearLayoutTitle = findViewById(R.id.linearLayoutTitle);

        textViewTitle = findViewById(R.id.textViewTitle);
        textViewTitle.setText("Seleccionar invitados");

        searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSearchClickListener(this);

        btnFailInternet = findViewById(R.id.btnFailInternet);
        btnFailInternet.setOnClickListener(this);

        btnFailApp = findViewById(R.id.btnFailApp);
        btnFailApp.setOnClickListener(this);

        // The list loads asynchronously, so adapter stays null until the first response arrives.
        requestFrequentPeople();

        findViewById(R.id.btnCreateEvent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SelectGuestsActivity.this)
                        .setTitle("Confirmar")
                        .setMessage("Se generarán ticket de acceso para todos los invitados seleccionados al nuevo evento")
                        .setIcon(R.drawable.ic_autorizaciones_verde)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only after the user accepts the dialog; Cancel just
                                // dismisses it.
                                ActionAuthsService();
                            }
                        })
                        .setNegativeButton("Cancelar", null)
                        .show();
            }
        });

        findViewById(R.id.btnSearchPerson).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectGuestsActivity.this, SearchPersonActivity.class);
                // SEARCH_PERSON is read back in onActivityResult as a Person extra, so both
                // values must stay in step.
                startActivityForResult(intent, RequestConst.SEARCH_PERSON);
            }
        });

        findViewById(R.id.btnSearchContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked contact comes back as a URI in onActivityResult under SEARCH_CONTACT.
                Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                // SEARCH_CONTACT is read back in onActivityResult as a contact URI.
                startActivityForResult(intent, RequestConst.SEARCH_CONTACT);
            }
        });
    }

    /**
     * Shows progress, fetches the resident's frequent people and installs a new adapter over the
     * result.
     */
    private void requestFrequentPeople() {
        showProgress();
        PeopleService.requestFrequentPeople(new Callback<TablasResult<Person>>() {
            @Override
            public void onResponse(Call<TablasResult<Person>> call, Response<TablasResult<Person>> response) {
                try {
                    //validar token o sesion vencida cuando respuesta es diferente de respuesta correcta
                    switch (response.body().resultado.log) {
                        case "Error al obtener entorno de trabajo. Error:Token no válido": {
                            setActionPostProgress("requestFrequentPeople");
                            showProgress();
                            // The token result arrives in this activity's onResponse, which reruns
                            // requestFrequentPeople when actionPostProgress still holds its name.
                            requestToken(SelectGuestsActivity.this);
                            break;
                        }
                        case "Error al obtener entorno de trabajo. Error:Token vencido": {
                            setActionPostProgress("requestFrequentPeople");
                            showProgress();
                            requestToken(SelectGuestsActivity.this);
                            break;
                        }
                        case "Error al obtener entorno de trabajo. Error:Residente no válido": {
                            //se establece false al flag isLoggedIn, el token se establece a null
                            //se redirige el usuario al activity LoginActivity
                            hideProgress();
                            Data.saveToken(null);
                            Data.saveLogedIn(false);
                            Intent intent = new Intent(SelectGuestsActivity.this, LoginActivity.class);
                            // CLEAR_TASK together with NEW_TASK empties the current task, so Back
                            // cannot return to this screen without a new login.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                            break;
                        }
                    }

                    // The cases above do not return, so this check still runs after a token
                    // refresh has been started. An error leaves the list as it was, so people can
                    // still be added from search or contacts.
                    if (response.body().resultado.estado.equals("error")) {
                        Toast.makeText(SelectGuestsActivity.this, "No se encontraron personas frecuentes para el residente", Toast.LENGTH_SHORT).show();
                        hideProgress();
                        adapter = new PersonAdapter(SelectGuestsActivity.this, list);
                        listview.setAdapter(adapter);
                    } else {
                        hideProgress();

                        // Replaces the master list, so people added before this response arrives
                        // are dropped.
                        list = (ArrayList<Person>) response.body().data;

                        adapter = new PersonAdapter(SelectGuestsActivity.this, list);
                        listview.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    // Recording the step first lets the fail-app button repeat this request.
                    setActionPostProgress("requestFrequentPeople");
                    showFailApp();
                }
            }

            @Override
            public void onFailure(Call<TablasResult<Person>> call, Throwable t) {
                hideProgress();
                setActionPostProgress("requestFrequentPeople");
                // Connectivity decides which retry panel is shown; both panels lead back through
                // onPostTimeFail* to the step named above.
                if (isNetDisponible()){
                    showFailApp();
                }else {
                    showInternet();
                }
            }
        });
    }

    /**
     * Posts the selected people for the event. The body is rebuilt on each call, so a rerun after
     * a token refresh sends the new token.
     */
    private void ActionAuthsService() {
        showProgress();
        ArrayList<Person> personArrayList = adapter.getSelectedPersonArrayList();

        // With no selection nothing is sent and the progress shown just above is hidden again.
        if (personArrayList.size() == 0) {
            Toast.makeText(SelectGuestsActivity.this, "Debe seleccionar al menos una persona", Toast.LENGTH_SHORT).show();
            hideProgress();
        } else {
            try {
                JSONObject js = new JSONObject();
                js.put("modo", "A");
                js.put("cuenta", Data.getAccount());
                // Read here rather than cached, so the value saved by onResponse is the one used
                // on a retry.
                js.put("token", Data.getToken());
                js.put("fecha", getIntent().getStringExtra("date"));
                js.put("hora", getIntent().getStringExtra("time"));

                js.put("motivo", getIntent().getStringExtra("event"));
                js.put("accion", Data.getProperty());
                // If the launching intent has no send_notif extra, notifications are requested.
                js.put("envianotif", getIntent().getBooleanExtra("send_notif",true));

                JSONArray ja = new JSONArray();
                for (Person p : personArrayList) {
                    JSONObject personJson = new JSONObject();

                    // People added from contacts have an empty DNI, so they are sent with an empty
                    // Codigo.
                    personJson.put("Codigo", p.getDni());
                    personJson.put("Nombre", p.getName());
                    personJson.put("Mail", p.getEmail());
                    ja.put(personJson);
                }
                js.put("personas", ja);

                // The request body is the JSON text with an application/json media type. The token
                // branches below rerun this whole method through actionPostProgress.
                AuthsService.actionEvent(RequestBody.create(MediaType.parse("application/json"), js.toString()), new Callback<Resultado>() {
                    @Override
                    public void onResponse(Call<Resultado> call, Response<Resultado> response) {
                        try {
                            //validar token o sesion vencida cuando respuesta es diferente de respuesta correcta
                            switch (response.body().log) {
                                case "Error al obtener entorno de trabajo. Error:Token no válido": {
                                    setActionPostProgress("actionAuthsService");
                                    showProgress();
                                    requestToken(SelectGuestsActivity.this);
                                    break;
                                }
                                case "Error al obtener entorno de trabajo. Error:Token vencido": {
                                    setActionPostProgress("actionAuthsService");
                                    showProgress();
                                    requestToken(SelectGuestsActivity.this);
                                    break;
                                }
                                case "Error al obtener entorno de trabajo. Error:Residente no válido": {
                                    //se establece false al flag isLoggedIn, el token se establece a null
                                    //se redirige el usuario al activity LoginActivity
                                    hideProgress();
                                    Data.saveToken(null);
                                    Data.saveLogedIn(false);
                                    Intent intent = new Intent(SelectGuestsActivity.this, LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                    break;
                                }
                            }

                            if (response.body().estado.equals("ok")) {
                                Toast.makeText(SelectGuestsActivity.this, response.body().retorno, Toast.LENGTH_SHORT).show();
                                // RESULT_OK tells the caller that the event was created before
                                // this screen closes.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Toast.makeText(SelectGuestsActivity.this, response.body().retorno, Toast.LENGTH_SHORT).show();
                                // On a non-ok state the screen stays open with its selection, so
                                // the user can adjust the list and confirm again.
                                hideProgress();
                            }
                        } catch (Exception e) {
                            setActionPostProgress("actionAuthsService");
                            showFailApp();
                        }
                    }

                    @Override
                    public void onFailure(Call<Resultado> call, Throwable t) {
                        hideProgress();
                        setActionPostProgress("actionAuthsService");
                        if (isNetDisponible()){
                            showFailApp();
                        }else {
                            showInternet();
                        }
                    }
                });
            } catch (Exception e) {
                Toast.makeText(this, "error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adds one person from either picker to the master list, skipping duplicates. The check is by
     * DNI for SearchPersonActivity and by name for contacts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestConst.SEARCH_PERSON && resultCode == RESULT_OK) {
            Person person = (Person) data.getSerializableExtra("person");
            if (person != null) {
                boolean found = false;
                for (Person p : list) {
                    // Every entry is compared even after a match. Two people count as the same
                    // when their DNI strings are equal.
                    if (p.getDni().toString().equals(person.getDni().toString())) {
                        found = true;
                    }
                }
                if (!found) {
                    list.add(person);
                    // While a search filters the shown list, the adapter holds its own copy.
                    if (adapter.getPersonArrayList() != list) adapter.getPersonArrayList().add(person);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, "Ya existe la persona en sus invitados frecuentes.", Toast.LENGTH_SHORT).show();
                }
            }
        }


        if (requestCode == RequestConst.SEARCH_CONTACT && resultCode == RESULT_OK) {
            Uri contactData = data.getData();
            // Reads only the first row of the picked contact. If the cursor is empty, name stays
            // "" and id stays 0.
            Cursor c = this.getContentResolver().query(contactData, null, null, null, null);

            String name = "";
            int id = 0;

            if (c.moveToFirst()) {
                name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                id = c.getInt(c.getColumnIndex(ContactsContract.Contacts._ID));
            }
            c.close();

            String email = "";
            try {
                ContentResolver cr = getBaseContext().getContentResolver();
                // The contact id is placed directly in the selection string; it is an int, so only
                // digits go into it.
                Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id,
                        null, null);
                // The loop overwrites email on each row, so a contact with several addresses keeps
                // the last one returned. A contact with none keeps "".
                while (emailCur.moveToNext()) {
                    email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                }
                emailCur.close();
            } catch (Exception e) {
                email = "";
            }

            Person person = new Person();
            person.setDni("");
            person.setName(name);
            person.setEmail(email);
            // Contacts arrive already marked selected, since picking one implies inviting them.
            person.setSelected(true);

            boolean found = false;
            for (Person p : list) {
                // Contacts have no DNI, so duplicates are detected by exact, case-sensitive name
                // equality.
                if (p.getName().toString().equals(person.getName().toString())) {
                    found = true;
                }
            }
            if (!found) {
                list.add(person);
                if (adapter.getPersonArrayList() != list) adapter.getPersonArrayList().add(person);
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, "Ya se agregó el contacto a la lista.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Filtering happens on every keystroke instead of on submit.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        filterListPerson(newText);
        return false;
    }

    /**
     * The query is upper-cased before contains is called, so only the upper-case parts of a name
     * can match its letters. For example, "ana" becomes "ANA", which matches "MARIANA" but not
     * "Mariana". An empty query matches every name.
     */
    private void filterListPerson(String query){
        personArraySearch = new ArrayList<>();
        //itera sobre la lista de personas
        for (int i = 0; i < list.size(); i++) {
            //realiza bùsqueda sobre el criterio (Query)
            if (list.get(i).getName().contains(query.toUpperCase())){
                //si existe coincidencia, se agrega la persona a la lista de búsqueda
                personArraySearch.add(list.get(i));
            }
        }

        // Selected people who fail the filter are appended, so a search does not hide a choice
        // already made. Before the first load, adapter is null and nothing is merged.
        if (adapter != null) {
            //obtiene la lista de las personas seleccionadas
            ArrayList<Person> personArrayList = adapter.getSelectedPersonArrayList();
            for (int i = 0; i < personArrayList.size(); i++) {
                if (!personArraySearch.contains(personArrayList.get(i))){
                    //obtiene personas seleccionadas, pero no existen en la lista filtrada y se agregan
                    personArraySearch.add(personArrayList.get(i));
                }
            }
        }

        //agrega las personas filtradas al adaptador.
        adapter = new PersonAdapter(this, personArraySearch);
        // A fresh adapter over the filtered copy replaces the old one. From here on,
        // adapter.getPersonArrayList() is personArraySearch, not list.
        listview.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnFailInternet :{
                hideInternet();
                executeProgressTimeFailInternet(this);
                break;
            }
            case R.id.btnFailApp :{
                hideFailApp();
                executeProgressTimeFailApp(this);
                break;
            }
            // Opening the search hides the title row and lets the SearchView take the full screen
            // width in pixels.
            case R.id.searchView:{
                linearLayoutTitle.setVisibility(View.GONE);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int width = displaymetrics.widthPixels;

                searchView.setMaxWidth(width);
                break;
            }
            default:{

            }
        }
    }

    /**
     * Restores the title hidden when the search opened. Returning false lets the SearchView run
     * its default close.
     */
    @Override
    public boolean onClose() {
        linearLayoutTitle.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Retry after a network failure; actionPostProgress selects which request is repeated.
     */
    @Override
    public void onPostTimeFailInternet() {
        switch (getActionPostProgress()){
            case "requestFrequentPeople":{
                requestFrequentPeople();
                break;
            }
            case "actionAuthsService":{
                ActionAuthsService();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onPostTimeFailApp() {
        switch (getActionPostProgress()){
            case "requestFrequentPeople":{
                requestFrequentPeople();
                break;
            }
            case "actionAuthsService":{
                ActionAuthsService();
                break;
            }
            default:
                break;
        }

    }

    public String getActionPostProgress() {
        return actionPostProgress;
    }

    public void setActionPostProgress(String actionPostProgress) {
        this.actionPostProgress = actionPostProgress;
    }

    /**
     * Token refresh result started by requestToken(this). On "ok" it saves the new token and
     * repeats the request that hit the expired or invalid token.
     */
    @Override
    public void onResponse(Call<TokenResult> call, Response<TokenResult> response) {
        try{
            if (response.body().getResultado().estado.equals("ok")){
                Data.saveToken(response.body().getToken());
                switch (getActionPostProgress()){
                    case "requestFrequentPeople":{
                        requestFrequentPeople();
                        break;
                    }
                    case "actionAuthsService":{
                        ActionAuthsService();
                        break;
                    }
                    default:
                        break;
                }
            }else{
                hideProgress();
                // The progress left on by the token branches is hidden here, and the pending
                // request is not repeated.
                Toast.makeText(this, "No se pudo obtener el token el token de sesion.", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            // actionPostProgress keeps its value, so the fail-app button can still repeat the
            // interrupted request.
            showFailApp();
        }
    }

    /**
     * As in the other failure handlers, connectivity picks which retry panel is shown.
     */
    @Override
    public void onFailure(Call<TokenResult> call, Throwable t) {
        if (isNetDisponible()){
            showFailApp();
        }else {
            showInternet();
        }
    }
}
