/*
 * Shows the details of one case in read-only form. onCreateView binds the text views through
 * initializateIU, then copies subject, code, state, type, client name, formatted date and
 * description from the Cases object passed under the "CaseSelect" argument.
 */
package com.lorranex.android.olymposoft.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorranex.android.olymposoft.R;
import com.lorranex.android.olymposoft.model.Cases;

public class FragmentDetailCases extends Fragment {

    private LinearLayoutManager layoutManager;

    private Context context;

    private RecyclerView recyclerView;

    TextView affairDetailCase;

    TextView numDetailCase;

    TextView stateDetailCase;

    TextView dateTimeDetailCase;

    TextView typeDetailCase;

    TextView userDetailCase;

    TextView descripDetailCase;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_fragment_detail_cases, container, false);

        // Must run before the setText calls below, since it assigns the TextView fields they use.
        initializateIU(rootView);
        // Needs an arguments bundle; if "CaseSelect" is missing the cast gives null and the views
        // keep whatever text the layout defines.
        Cases cases = (Cases) getArguments().getSerializable("CaseSelect");
        if (cases != null){
            affairDetailCase.setText(cases.getCAS_ASUNTO());
            numDetailCase.setText(cases.getCAS_CODIGO());
            stateDetailCase.setText(cases.getState());
            typeDetailCase.setText(cases.getCLC_TIPO());
            userDetailCase.setText(cases.getCL_NOMBRE());
            // The date shown is whatever string the model's tranformUnixDate returns, not a raw
            // field.
            dateTimeDetailCase.setText(cases.tranformUnixDate());
            descripDetailCase.setText(cases.getCAS_DESCRI());

        }

        return rootView;
    }

    private void initializateIU(View view){

        affairDetailCase = view.findViewById(R.id.affairDetailCase);
        numDetailCase = view.findViewById(R.id.numDetailCase);
        stateDetailCase = view.findViewById(R.id.stateDetailCase);
        dateTimeDetailCase = view.findViewById(R.id.dateTimeDetailCase);
        typeDetailCase = view.findViewById(R.id.typeDetailCase);
        userDetailCase = view.findViewById(R.id.userDetailCase);
        descripDetailCase= view.findViewById(R.id.descripDetailCase);

    }


}
