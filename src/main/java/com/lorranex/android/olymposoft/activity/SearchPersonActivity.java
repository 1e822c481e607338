/*
 * Lets the user find a person by document or by name and return that person to the calling screen.
 * Tapping the drawable in either field searches PeopleService with that field's text and lists the
 * matches in a dialog, and picking one fills the fields and sets personSelected. The add button
 * returns the field values as a selected Person with RESULT_OK, but only while personSelected
 * holds. Any edit to the document or name field clears it, so typed-in data can't be returned
 * without a pick.
 */
package com.lorranex.android.olymposoft.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.interfaces.CompoundDrawableTouchListener;
import com.lorranex.android.olymposoft.model.Person;
import com.lorranex.android.olymposoft.service.PeopleService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchPersonActivity extends OlympoSoftActivity {
    private EditText document;
    private EditText name;
    private EditText email;
    /**
     * True only between a pick in the dialog and the next change to the document or name field.
     * Email has no watcher, so editing it keeps the flag.
     */
    private boolean personSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_person);

        document = findViewById(R.id.document);
        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        personSelected = false;
        // Only a tap on the field's compound drawable starts a search. An empty field shows a
        // toast, while text made only of spaces still passes the check and is sent.
        document.setOnTouchListener(new CompoundDrawableTouchListener(document) {
            @Override
            public void onDrawableClick() {
                if(document.getText().toString().equals("")) {
                    Toast.makeText(SearchPersonActivity.this, "El campo no puede estar vac\u00edo para buscar", Toast.LENGTH_SHORT).show();
                } else {
                    showProgress();

                    PeopleService.searchPeople(document.getText().toString(), new Callback<TablasResult<Person>>() {
                        @Override
                        public void onResponse(Call<TablasResult<Person>> call, Response<TablasResult<Person>> response) {
                            // The progress indicator is hidden first, so it goes away on every
                            // response whether or not the body holds results.
                            hideProgress();

                            // An HTTP error without a body, like a failure, only hides the
                            // progress indicator.
                            if (response.body() != null)
                                pickPerson(response.body().data);
                        }

                        @Override
                        public void onFailure(Call<TablasResult<Person>> call, Throwable t) {
                            hideProgress();
                        }
                    });
                }
            }
        });

        document.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                // Any change clears the selection, including the setText calls in pickPerson.
                personSelected = false;
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Same search as the document field, but driven by the name text, with results going to
        // the same picker.
        name.setOnTouchListener(new CompoundDrawableTouchListener(name) {
            @Override
            public void onDrawableClick() {
                if(name.getText().toString().equals("")) {
                    Toast.makeText(SearchPersonActivity.this, "El campo no puede estar vac\u00edo para buscar", Toast.LENGTH_SHORT).show();
                } else {
                    showProgress();

                    PeopleService.searchPeople(name.getText().toString(), new Callback<TablasResult<Person>>() {
                        @Override
                        public void onResponse(Call<TablasResult<Person>> call, Response<TablasResult<Person>> response) {
                            hideProgress();

                            if (response.body() != null)
                                pickPerson(response.body().data);
                        }

                        @Override
                        public void onFailure(Call<TablasResult<Person>> call, Throwable t) {
                            hideProgress();
                        }
                    });
                }
            }
        });

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                personSelected = false;
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        Button btnAddPerson = findViewById(R.id.btnAddPerson);

        btnAddPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Person is built from what the fields show, which after a pick are the chosen
                // person's values, not the list object itself.
                if(personSelected){
                    Person person = new Person();

                    person.setDni(document.getText().toString());
                    person.setName(name.getText().toString());
                    person.setEmail(email.getText().toString());
                    person.setSelected(true);

                    Intent i = new Intent();

                    i.putExtra("person", person);

                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    Toast.makeText(SearchPersonActivity.this, "Debe seleccionar una persona sin modificar sus datos para continuar",
                    Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * An empty list only shows people_not_found. Otherwise the dialog lists names in list order,
     * so the tapped index maps back to the same Person.
     */
    private void pickPerson(final List<Person> people) {
        if(people.size() == 0) {
            Toast.makeText(this, R.string.people_not_found, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Seleccionar persona");

            String names[] = new String[people.size()];

            for(int i = 0; i < names.length; i++)
                names[i] = people.get(i).getName();

            builder.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Person person = people.get(which);

                    name.setText(person.getName());
                    document.setText(person.getDni());
                    // A null or empty email leaves the email field with whatever text it already
                    // had.
                    if(person.getEmail() != null && person.getEmail().length() > 0)
                        email.setText(person.getEmail());
                    // Must come after the setText calls, because their text watchers reset
                    // personSelected to false.
                    personSelected = true;
                }
            });

            // The dialog has no confirm button, so tapping a name both chooses it and dismisses
            // the dialog.
            builder.show();
        }
    }
}
