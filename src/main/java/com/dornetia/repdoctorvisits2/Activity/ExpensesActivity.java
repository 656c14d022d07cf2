/*
 * Shows a rep's transition expenses and lets the rep send them for approval. On create,
 * GetExpenses fetches one JSON reply in the background, and its onPostExecute fills the name and
 * residence, sets the send button and signature popup from the request status, and lists each
 * expense row in the RecyclerView. Pressing send runs SendTransExpsRequest, which asks the server
 * to submit and, on success, moves on to AM_PMActivity. A help popup appears on start until the
 * rep ticks its checkbox; that choice is kept in the "expenses" preferences.
 */
package com.dornetia.repdoctorvisits2.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetia.repdoctorvisits2.Class.ConnectionDetector;
import com.dornetia.repdoctorvisits2.Class.Global_Variables;
import com.dornetia.repdoctorvisits2.Class.Service;
import com.dornetia.repdoctorvisits2.Help.ExampleAdapter;
import com.dornetia.repdoctorvisits2.Help.Help_DetailActivity;
import com.dornetia.repdoctorvisits2.Help.TransExItem;
import com.dornetia.repdoctorvisits2.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpensesActivity extends Activity {

    enum Table{
        RepInfo,
        TransExpenses,
        RequestStatus
    }

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private Button btnSend;
    private ProgressBar progressBar;
    private  LinearLayout mainLayout;
    private Dialog myDialog;
    private ImageButton btnInfo;
    /**
     * Rebuilt on each load in GetExpenses.onPostExecute and handed to ExampleAdapter.
     */
    ArrayList <TransExItem> exampleList;
    TextView txtRepName, txtResidence, txtNotFound ;
    /**
     * Raw server reply, shared by the load task and the send task, each of which overwrites it.
     */
    private String ALL;
    /**
     * Parsed load reply, whose arrays are keyed by the names in tablesName; it stays null if the
     * server returned null or the device was offline.
     */
    private JSONObject dataSetJSON;
    String[] tablesName = { "RepInfo", "TransExpenses", "RequestStatus" };
    private ProgressDialog progress = null;

    /**
     * Static, so it is shared by every instance of this activity; onStart checks it so the help
     * popup is never stacked twice. onDestroy releases it with its activity.
     */
    private static Dialog helpDialog;
    private SharedPreferences pref ;

    /**
     * The load starts once per creation, after the views are bound, so its results have views to
     * fill.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expenses);

        InitializeComponent();
        new GetExpenses().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // pref must be assigned before makeHelpPopup runs, because that popup's buttons write to
        // it.
        pref = getSharedPreferences("expenses", MODE_PRIVATE);
        // Defaults to true, so the help shows until a button in the popup stores false.
        if( pref.getBoolean("DisplayHelp", true) ){
            if( helpDialog == null || !helpDialog.isShowing() ) {
                helpDialog = makeHelpPopup("\u062a\u0633\u062a\u062e\u062f\u0645 \u0647\u0630\u0647 \u0627\u0644\u0635\u0641\u062d\u0629 \u0641\u064a \u0625\u0631\u0633\u0627\u0644 \u0645\u0635\u0627\u0631\u064a\u0641 \u0627\u0644\u0625\u0646\u062a\u0642\u0627\u0644 \u0644\u0644\u0632\u064a\u0627\u0631\u0627\u062a \u0641\u0642\u0637 \u0639\u0646\u062f \u0627\u0644\u0636\u063a\u0637 \u0639\u0644\u0649Send Request");
                helpDialog.show();
            }
        }
        else{
            // If help was turned off while an earlier popup is still up, that popup is closed.
            if( helpDialog != null && helpDialog.isShowing() ) helpDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        if (helpDialog != null) helpDialog.dismiss();
        helpDialog = null;
        super.onDestroy();
    }

    /**
     * Binds the views and wires both buttons; mainLayout starts invisible and only
     * buildRecyclerView shows it, so nothing half-filled appears while loading.
     */
    private void InitializeComponent() {

        txtRepName = findViewById(R.id.txtName);
        txtResidence = findViewById(R.id.txtResidence);
        mainLayout = findViewById(R.id.mainLayout);
        mainLayout.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.progressBar);

        recyclerView = findViewById(R.id.recyclerView);
        txtNotFound = findViewById(R.id.notFoundTxt);

        btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SendTransExpsRequest().execute();
            }
        });

        btnInfo = findViewById(R.id.btnInfo);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup exists only once the request status has loaded.
                if (myDialog == null) return;

                myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                myDialog.show();

            }
        });
    }


    /**
     * Wraps ConnectionDetector; the Boolean is unboxed in the if.
     */
    private boolean IsConnected2Internet() {

        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        Boolean isInternetPresent = cd.isConnectingToInternet();

        if (isInternetPresent) return true;
        return false;
    }

    /**
     * Runs on the background thread from GetExpenses. On success dataSetJSON holds the parsed
     * reply; when offline or on any exception, it posts a toast to the UI thread and finishes the
     * activity, and onPostExecute still runs afterwards.
     */
    public void getTransExpensesList() {

        try {
            if( IsConnected2Internet()) {

                // Calls the GetTransitionExpenses service with the logged-in user's number as
                // repCode.
                ALL = Service.ServerAccess("GetTransitionExpenses", "repCode", Global_Variables.UserNo);

                if (ALL != null) {
                    dataSetJSON = new JSONObject(ALL);
                }
            }
            else{
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "no Connection", Toast.LENGTH_SHORT).show();
                    }
                });
                finish();
            }
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                }
            });
            finish();
        }
    }

    /**
     * Called only after exampleList is filled; a new adapter is made each time rather than
     * notifying an old one.
     */
    public void buildRecyclerView(){

        layoutManager = new LinearLayoutManager(this);
        adapter = new ExampleAdapter(exampleList);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        mainLayout.setVisibility(View.VISIBLE);

    }



    /**
     * Load task: the network call runs in doInBackground, and all view updates happen in
     * onPostExecute on the UI thread.
     */
    private class GetExpenses extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {

            getTransExpensesList();

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        /**
         * Reads the first RepInfo row for the header, then the status, then the expenses. Any
         * missing table or key, or a null dataSetJSON, lands in the catch, which toasts and
         * finishes. The progress bar is hidden either way.
         */
        @Override
        protected void onPostExecute(final Void success) {

            try {
                // Table.RepInfo.ordinal() is 0, so this picks "RepInfo".
                String tableName = tablesName[Table.RepInfo.ordinal()];
                JSONObject jObjInfo = dataSetJSON.getJSONArray(tableName).getJSONObject(0);

                txtRepName.setText(jObjInfo.getString("REP_NAME"));
                // Residence reads as "FromArea - Rep_Gov".
                txtResidence.setText(String.format("%s - %s", jObjInfo.getString("FromArea"), jObjInfo.getString("Rep_Gov")));


                // Runs before the list is read, so an empty list below still disables send even
                // when the status left it enabled.
                updateButtonStyle();

                String expensesTableName = tablesName[Table.TransExpenses.ordinal()];
                JSONArray jsonArrayExpenses = dataSetJSON.getJSONArray(expensesTableName);

                int size = jsonArrayExpenses.length();
                exampleList = new ArrayList<>(size); // initializing ArrayList

                // With no rows, the not-found text shows and send is disabled, but the empty list
                // is still bound so that mainLayout becomes visible.
                if (size == 0) {
                    txtNotFound.setVisibility(View.VISIBLE);
                    btnSend.setEnabled(false);
                } else {

                    for (int i = 0; i < size; i++) {

                        JSONObject jsonObject=jsonArrayExpenses.getJSONObject(i);

                        // Each item gets the visit date, a "ToArea - VisitGov" destination, and
                        // the distance as a string.
                        TransExItem item = new TransExItem(jsonObject.getString("VisitDate"), String.format("%s - %s", jsonObject.getString("ToArea"), jsonObject.getString("VisitGov")), jsonObject.getString("Distance"));
                        exampleList.add(item);
                    }

                }
                buildRecyclerView();

            }
            catch (Exception e) {
                Toast.makeText(getBaseContext(), "Error", Toast.LENGTH_SHORT).show();
                finish();
            }

            progressBar.setVisibility(View.GONE);
            super.onPostExecute(success);

        }

        /**
         * A status of PendingRequest or SignedRequest locks send with a new label and no icon; any
         * other status leaves the button as laid out. A JSON error here is only printed, so the
         * list still loads, but myDialog may stay null, in which case the info button does
         * nothing.
         */
        private void updateButtonStyle() {
            String tableName = tablesName[Table.RequestStatus.ordinal()];
            try{
                JSONObject jObjStatus = dataSetJSON.getJSONArray(tableName).getJSONObject(0);

                if(jObjStatus.getString("Status").equals("PendingRequest")){
                    btnSend.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    btnSend.setText("Pending Request ...");
                    btnSend.setEnabled(false);
                }
                else if (jObjStatus.getString("Status").equals("SignedRequest")){
                    btnSend.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    btnSend.setText("Request Approved");
                    btnSend.setEnabled(false);
                }
                setInfoPopup(jObjStatus);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the signature popup that btnInfo shows. Each flag that is non-zero swaps its
         * image to ic_signed; otherwise the layout's default image stays.
         */
        private void setInfoPopup( JSONObject jsonObject ) throws JSONException {
            myDialog = new Dialog(ExpensesActivity.this);
            myDialog.setContentView(R.layout.signature_popup);

            Button btnClose = myDialog.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                }
            });

            if( jsonObject.getInt("SUPER_SIGN") != 0 ) {
                AppCompatImageView superSignView = myDialog.findViewById(R.id.superSignImg);
                superSignView.setImageResource(R.drawable.ic_signed);
            }

            if( jsonObject.getInt("MANAGER_SIGN") != 0 ) {
                AppCompatImageView managerSignView = myDialog.findViewById(R.id.managerSignImg);
                managerSignView.setImageResource(R.drawable.ic_signed);
            }

            AppCompatImageView areaManagerSignView = myDialog.findViewById(R.id.areaManagerSignImg);
            // The area-manager flag has three cases: positive is signed, -1 shows ic_no_signature,
            // and 0 or any other negative value keeps the default image.
            if( jsonObject.getInt("AREA_MANAGER_SIGN") > 0 )
                areaManagerSignView.setImageResource(R.drawable.ic_signed);
            else if( jsonObject.getInt("AREA_MANAGER_SIGN") == -1 )
                areaManagerSignView.setImageResource(R.drawable.ic_no_signature);

            if( jsonObject.getInt("PUR_SIGN") != 0 ) {
                AppCompatImageView purchaseSignView = myDialog.findViewById(R.id.purchaseSignImg);
                purchaseSignView.setImageResource(R.drawable.ic_signed);
            }
        }
    }


    /**
     * Send task: shows a blocking progress dialog, posts the request off the UI thread, then
     * reports the result and navigates.
     */
    private class SendTransExpsRequest extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order,
         * so the read sees the write.
         */
        boolean  isSent = false;

        /**
         * This task's own dialog, created in onPreExecute and dismissed at the end of
         * onPostExecute.
         */
        private ProgressDialog progress = null;

        /**
         * Returns true only when the device is online and the reply is exactly "true". Offline
         * returns false without a message; any exception, including a null reply reaching equals,
         * shows its message and returns false.
         */
        private boolean SendExpensesRequest () {
            boolean succeed=false;

            try {
                if( IsConnected2Internet()) {

                    ALL = Service.ServerAccess("SendTransitionExpenses", "repCode", Global_Variables.UserNo);

                    if (ALL.equals("true")) {
                        succeed = true;
                    }
                }
            } catch (final Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            }
            return succeed;
        }

        @Override
        protected Void doInBackground(Void... params) {

            isSent = SendExpensesRequest();
            return null;
        }

        @Override
        protected void onPreExecute() {

            progress = ProgressDialog.show(ExpensesActivity.this, null, "Please wait ...");
            super.onPreExecute();

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onPostExecute(final Void success) {

            if (isSent) {

                Toast.makeText(getBaseContext(), "Sent Successfully", Toast.LENGTH_LONG).show();

                // On success the rep moves to AM_PMActivity and this screen is finished.
                Intent intent = new Intent(getApplicationContext(), AM_PMActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(getBaseContext(), "Sending failed, please try again", Toast.LENGTH_LONG).show();
            }
            // Dismissed on both outcomes.
            progress.dismiss();
            super.onPostExecute(success);
        }
    }


    /**
     * Builds, but does not show, the help popup with the given text.
     */
    private Dialog makeHelpPopup (String strHelpMessage){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.help_popup);


        TextView txtClose =(TextView) dialog.findViewById(R.id.txtHelp);
        txtClose.setText(strHelpMessage);


        final CheckBox cbDisplay = (CheckBox)dialog.findViewById(R.id.cbDisplay);
        Button btnClose =(Button) dialog.findViewById(R.id.btnCancel);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticking the checkbox stores DisplayHelp as false, so later onStart calls skip
                // the popup.
                pref.edit().putBoolean("DisplayHelp", !cbDisplay.isChecked()).apply();

                dialog.dismiss();
            }
        });

        Button btnDetails =(Button) dialog.findViewById(R.id.btnDetails);
        btnDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentHelpDetails = new Intent(getBaseContext(), Help_DetailActivity.class);
                intentHelpDetails.putExtra("V_Index", "3");
                intentHelpDetails.putExtra("V_Title", "شرح ايقونة ال Expenses");
                // Saves the checkbox choice before leaving, the same as close, but leaves the
                // popup open behind the details screen.
                pref.edit().putBoolean("DisplayHelp", !cbDisplay.isChecked()).apply();

                startActivity(intentHelpDetails);
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

}
