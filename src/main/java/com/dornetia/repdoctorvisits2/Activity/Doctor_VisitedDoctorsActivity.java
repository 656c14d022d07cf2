/*
 * Shows the visits the current user made today, as fetched from the server, and lets the user
 * delete one by long-pressing it. GetDoctors calls serveraccess on a worker thread, which sends
 * "GetVisited1" with Global_Variables.UserNo and parses the reply into Doctor using DoctorHeader.
 * Back on the UI thread the list shows name and time, and each row's layout is chosen by its Kind
 * column. A confirmed long press runs DeleteVisitTask, which deletes on the server first and then
 * in the local VisitDB before returning to AM_PMActivity. The fields ALL, error, Doctor and
 * position are shared between the worker threads and the UI callbacks.
 */
package com.dornetia.repdoctorvisits2.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dornetia.repdoctorvisits2.Class.ConnectionDetector;
import com.dornetia.repdoctorvisits2.Class.DataTable;
import com.dornetia.repdoctorvisits2.Class.Global_Variables;
import com.dornetia.repdoctorvisits2.Class.Service;
import com.dornetia.repdoctorvisits2.Database.VisitDB;
import com.dornetia.repdoctorvisits2.R;

import java.util.ArrayList;

public class Doctor_VisitedDoctorsActivity extends Activity {

    /**
     * Raw server reply; it stays null when serveraccess finished early without a connection, and
     * the exact text "error" is shown as a connection error.
     */
    String ALL;
    boolean error = false;
    DataTable Doctor;
    /**
     * Column names assigned in order to the parsed table, and GetField looks columns up by these
     * names, so they must match the server's column order.
     */
    String[] DoctorHeader = new String[]{"Rep_Code", "DTE", "Doctor", "Name", "Line", "Kind", "HR", "MIN"};
    /**
     * The activity itself, used as the context for the confirmation dialog.
     */
    final Context context = this;
    /**
     * Index of the row last long-pressed; DeleteVisitTask reads it when the task is constructed.
     */
    int position;
    ListView someListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doctor);

    }

    private class GetDoctors extends AsyncTask<Void, Void, Void> {


        private ProgressDialog progress = null;

        @Override
        protected Void doInBackground(Void... params) {
            serveraccess();
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(Doctor_VisitedDoctorsActivity.this, null, "Please wait ...");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (error) {
                Toast.makeText(getBaseContext(), "No Visits Today", Toast.LENGTH_SHORT).show();
                finish();
                Context context = getBaseContext();
                Intent intent = new Intent(context, AM_PMActivity.class);
                startActivity(intent);
            } else if (!isFinishing()) { // a failed load has already closed the screen
                if (ALL.equals("error")) {
                    Toast.makeText(getBaseContext(), "Connection error", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    someListView = (ListView) findViewById(R.id.lvDoctor);
                    String[] TransactionItems = new String[Doctor.GetRowCount()];

                    for (int i = 0; i < Doctor.GetRowCount(); i++) {
                        // Time is shown unpadded; for example Name "X", HR "9" and MIN "5" give "X
                        // 9:5".
                        TransactionItems[i] = Doctor.GetField("Name")[i] + "  " + Doctor.GetField("HR")[i] + ":" + Doctor.GetField("MIN")[i];
                    }

                    Toast.makeText(getBaseContext(), "Long Press To Delete Visit", Toast.LENGTH_LONG).show();
                    someListView.setAdapter(new TransactionsAdapter(Doctor_VisitedDoctorsActivity.this, TransactionItems));

                    someListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long id) {
                            // Stored before the dialog opens so the delete task created on Ok
                            // picks up this row.
                            position = pos;
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                            alertDialogBuilder.setMessage("Delete Visit ? \n" + Doctor.GetField("Name")[position]);
                            alertDialogBuilder.setCancelable(false);

                            alertDialogBuilder.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            alertDialogBuilder.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Constructing the task here runs its field
                                            // initializers, which capture the key columns of the
                                            // row at position.
                                            new DeleteVisitTask().execute();
                                        }
                                    });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();

                            return false;
                        }
                    });

                }
            }

            progress.dismiss();//Dismiss the dialog
            super.onPostExecute(aVoid);
        }


    }

    private class DeleteVisitTask extends AsyncTask<Void, Void, Void> {

        boolean deleted;
        private ProgressDialog progress = null;
        /**
         * Evaluated on the UI thread at construction, giving the background call a fixed copy of
         * the row's rep code, date, doctor code and line.
         */
        final String Rep = Doctor.GetField("Rep_Code")[position], Dte = Doctor.GetField("DTE")[position], doc = Doctor.GetField("Doctor")[position], line = Doctor.GetField("Line")[position];

        @Override
        protected Void doInBackground(Void... params) {

            deleted = DeleteVisit(Rep, Dte, doc, line);
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(Doctor_VisitedDoctorsActivity.this, null, "Deleting ...");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On success it returns to AM_PMActivity; on failure the user stays on the list, and
            // DeleteVisit has usually toasted the cause already.
            if (deleted) {
                Toast.makeText(getBaseContext(), "Deleted", Toast.LENGTH_SHORT).show();
                Context context = getApplicationContext();
                Intent intent = new Intent(context, AM_PMActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(getBaseContext(), "Error!", Toast.LENGTH_SHORT).show();
            }

            progress.dismiss();//Dismiss the dialog
            super.onPostExecute(aVoid);
        }
    }


    /**
     * Runs on every return to the foreground, so today's visits are fetched from the server again
     * each time.
     */
    protected void onStart() {
        super.onStart();

        new GetDoctors().execute();
    }

    @Override
    public void onBackPressed() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, AM_PMActivity.class);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    /**
     * Runs on the GetDoctors worker thread, so toasts are posted through runOnUiThread. Calling
     * finish() here makes isFinishing() true, which makes onPostExecute skip the list.
     */
    private void serveraccess() {
        boolean connected = new ConnectionDetector(getApplicationContext()).isConnectingToInternet();
        try {
            if (connected) {
                ALL = Service.ServerAccess("GetVisited1", "RepCode", Global_Variables.UserNo);

                // An empty reply or that exact no-visits text sets error; any other reply is
                // parsed from the text before its first "#".
                if ((ALL.equals(" No Doctors Visited Today #")) || (ALL.equals("")))
                    error = true;
                else {
                    String ALL2 = ALL.split("#")[0];
                    Doctor = new DataTable(ALL2);
                    Doctor.SetHeader(DoctorHeader);
                    // A zero-row table leaves error unchanged, so the list branch then shows an
                    // empty list.
                    if (Doctor.GetRowCount() > 0)
                        error = false;

                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getBaseContext(), "no Connection", Toast.LENGTH_SHORT).show();
                    }
                });
                finish();
            }
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), "Error", Toast.LENGTH_SHORT).show();
                }
            });
            finish();
        }
    }

    /**
     * Uses hasActiveInternetConnection, a different check from the loader's. The local
     * deleteLastVisit runs only after the server answers exactly "true", and a local failure
     * returns false with a sync prompt even though the server delete already went through.
     */
    private boolean DeleteVisit(String Rep, String Dte, String doc, String line) {
        boolean connected = new ConnectionDetector(getApplicationContext()).hasActiveInternetConnection();
        try {
            if (connected) {
                if (Service.ServerAccess("DeleteVisit", "RepCode", Rep, "DTE", Dte, "Doctor", doc, "line", line)
                        .equals("true")) {
                    VisitDB mdb = new VisitDB(getBaseContext());
                    if (mdb.deleteLastVisit(doc))
                        return true;
                    else
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getBaseContext(), "please sync. Data", Toast.LENGTH_SHORT).show();
                            }
                        });
                }
                return false;
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), "no Connection", Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), "Error", Toast.LENGTH_SHORT).show();
                }
            });
            return false;

        }
    }

    public class TransactionsAdapter extends BaseAdapter {
        String[] TransactionItems;
        private LayoutInflater mInflater;
        ArrayList<String> data = new ArrayList<String>();

        TransactionsAdapter(Context c, String[] items) {
            mInflater = LayoutInflater.from(c);
            TransactionItems = items;
            //	  Create a ArrayList of same same size that will populate the ListView
            int i = 0;
            while (i < items.length) {
                data.add(items[i]);
                i++;
            }
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);

        }

        int ColorLayouts[] = {R.layout.c_id1, R.layout.c_id2};
        /**
         * Sized to Doctor's row count when the adapter is built, which happens only after Doctor
         * has been parsed; each slot keeps the text view of its own row.
         */
        TextView[] TextViewArray = new TextView[Doctor.GetRowCount()];
        int TextViewIds[] = {R.id.custom_id1, R.id.custom_id2};

        public long getItemId(int position) {
            return position;
        }

        //Create a View to contain the individual items
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // Kind "0" selects the c_id1 layout and any other value selects c_id2; on an
                // exception the trace is printed and whatever convertView then holds is returned.
                if (Doctor.GetField("Kind")[position].equals("0")) {
                    convertView = mInflater.inflate(ColorLayouts[0], null);
                    TextViewArray[position] = (TextView) convertView.findViewById(TextViewIds[0]);
                    String transData = data.get(position).toString();
                    TextViewArray[position].setText(transData);
                    TextViewArray[position].setTextSize(24);
                    TextViewArray[position].setTextColor(Color.WHITE);
                } else {
                    convertView = mInflater.inflate(ColorLayouts[1], null);
                    TextViewArray[position] = (TextView) convertView.findViewById(TextViewIds[1]);
                    String transData = data.get(position).toString();
                    TextViewArray[position].setText(transData);
                    TextViewArray[position].setTextSize(24);
                    TextViewArray[position].setTextColor(Color.WHITE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

    }
}
