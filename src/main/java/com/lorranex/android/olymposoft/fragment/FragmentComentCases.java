/*
 * Shows the comment thread of one case and lets the user post a new comment to it. onCreateView
 * reads the case id from the arguments, sets up the list, asks the host to show progress and
 * starts the first load through ComentCaseService. A tap on the send button checks the text, shows
 * progress and posts it. A successful post clears the field and reloads the list, and that
 * reload's callback hides the progress. The host must call setInterfaceListener before the view is
 * created, because onCreateView and every callback call interfaceListener without a null check.
 */
package com.lorranex.android.olymposoft.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.adapter.ChatComentCaseAdapter;
import com.lorranex.android.olymposoft.data.Data;
import com.lorranex.android.olymposoft.domain.Resultado;
import com.lorranex.android.olymposoft.domain.TablasResult;
import com.lorranex.android.olymposoft.model.ComentCase;
import com.lorranex.android.olymposoft.service.ComentCaseService;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentComentCases extends Fragment implements View.OnClickListener {

   private RecyclerView recyclerView;
   private FloatingActionButton submitComent;
   private EditText editTextsubmitComent;
   private List<ComentCase> comentCaseArrayList;
   private LinearLayoutManager layoutManager;
   /**
    * Starts empty and is replaced in onCreateView by the "idCase" argument; the same value is used
    * to load the list and as the "caso" field of a new comment.
    */
   private String idCase = "";

   /**
    * Progress hooks supplied by the host; each load or post shows progress first and hides it once
    * the request ends.
    */
   interfaceFragmentComentCase interfaceListener;

   public void setInterfaceListener(interfaceFragmentComentCase interfaceListener){

       this.interfaceListener = interfaceListener;
   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_fragment_coment_cases, container, false);

        // The fragment must be created with an arguments bundle holding "idCase"; without a bundle
        // getArguments() returns null and this line throws.
        idCase = getArguments().getString("idCase");

        recyclerView = rootView.findViewById(R.id.recyclerViewChat);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        editTextsubmitComent = rootView.findViewById(R.id.editTextsubmitComent);

        submitComent = rootView.findViewById(R.id.submitComent);
        submitComent.setOnClickListener(this);

        // Progress is shown before the asynchronous request; both callbacks of getComentCase hide
        // it again.
        interfaceListener.showProgressFragmentComentCase();
        getComentCase();

        return rootView;
    }

    /**
     * Returns true only when an active network exists and reports itself connected; it is used
     * only after a failed request, to choose which message to show.
     */
    private boolean isNetDisponible() {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null) && (activeNetworkInfo.isConnected());
    }

    /**
     * Sends the account (as a string), the token and idCase; the result arrives later on the
     * callback, which swaps in a fresh adapter each time instead of updating the old one.
     */
    private void getComentCase(){

        ComentCaseService.requestComentCase(String.valueOf(Data.getAccount()),
                Data.getToken(),idCase, new Callback<TablasResult<ComentCase>>() {
                    @Override
                    public void onResponse(Call<TablasResult<ComentCase>> call, Response<TablasResult<ComentCase>> response) {

                        // Nothing is left to show once the fragment has left its activity.
                        if (getActivity() == null) return;
                       // Hiding happens on both branches, which also ends the progress left
                       // showing by a successful post.
                       interfaceListener.hideProgressFragmentComentCase();
                        // Counts as success only when a body was parsed and its resultado.estado
                        // equals "ok"; an HTTP error gives a null body and goes to the toast.
                        if (response.body() != null && response.body().resultado.estado.equals("ok")){

                            comentCaseArrayList = response.body().data;
                            recyclerView.setAdapter(new ChatComentCaseAdapter(comentCaseArrayList));

                        } else {
                            Toast.makeText(getActivity(), "No es posible obtener los comentarios.", Toast.LENGTH_SHORT).show();
                        }


                    }

                    @Override
                    public void onFailure(Call<TablasResult<ComentCase>> call, Throwable t) {

                        if (getActivity() == null) return;
                        interfaceListener.hideProgressFragmentComentCase();

                        // The same failure gets a different message depending on whether the
                        // device is online at the moment the failure is handled.
                        if (isNetDisponible()){

                            Toast.makeText(getActivity(), "No es posible obtener los comentarios.", Toast.LENGTH_SHORT).show();

                        } else{
                            Toast.makeText(getActivity(), "Error al obtener los comentarios, dispositivo sin internet.", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

    }

    /**
     * Posts the body from getRequest; on success the progress stays visible, because getComentCase
     * hides it when the reload ends.
     */
    private void addComentCase(){

        ComentCaseService.ActionComentCase(getRequest(), new Callback<Resultado>() {
            @Override
            public void onResponse(Call<Resultado> call, Response<Resultado> response) {

                   if (getActivity() == null) return;
                   if (response.body() != null && response.body().estado.equals("ok")){

                        // The field is cleared before the reload so the posted text is not left
                        // for a second send.
                        editTextsubmitComent.setText("");
                        getComentCase();
                   }else{

                       interfaceListener.hideProgressFragmentComentCase();
                       Toast.makeText(getActivity(), "Error al agregar el comentarios.", Toast.LENGTH_SHORT).show();

                   }

            }

            @Override
            public void onFailure(Call<Resultado> call, Throwable t) {

                if (getActivity() == null) return;
                interfaceListener.hideProgressFragmentComentCase();
                if (isNetDisponible()){
                    Toast.makeText(getActivity(), "Error al agregar el comentario.", Toast.LENGTH_SHORT).show();
                }else{

                    Toast.makeText(getActivity(), "Error al agregar el comentarios, dispositivo sin internet.", Toast.LENGTH_SHORT).show();

                }

            }
        });

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.submitComent:

                // Only a fully empty field is rejected; text made only of spaces is still posted.
                if (!editTextsubmitComent.getText().toString().equals("")) {

                    interfaceListener.showProgressFragmentComentCase();
                    addComentCase();

                }else{
                    Toast.makeText(getActivity(), "Ingrese un comentario.", Toast.LENGTH_SHORT).show();
                }

                break;
        }

    }

    /**
     * Builds the JSON with keys cuenta, token, caso and comentario from Data, idCase and the
     * current field text; if a put throws JSONException the method returns null instead of a body.
     */
    public RequestBody getRequest(){

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("cuenta", Data.getAccount());
            jsonObject.put("token", Data.getToken());
            jsonObject.put("caso", idCase);
            jsonObject.put("comentario", editTextsubmitComent.getText());

        } catch (JSONException e) {
            return null;
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
    }

    /**
     * Implemented by the host to show and hide its progress indicator around this fragment's
     * requests.
     */
    public interface interfaceFragmentComentCase{

        void showProgressFragmentComentCase();
        void hideProgressFragmentComentCase();

    }

}
