/*
 * Lists the doctors found near the given latitude and longitude for an AM or PM visit, and hands
 * the chosen doctor on to ProductActivity. onCreate reads the visit context from the launching
 * intent, and onStart then runs GetDoctors. GetDoctors runs loadDoctors off the UI thread to query
 * the local VisitDB. Back on the UI thread it either returns to AM_PMActivity when no doctor
 * matched, or fills the list with alternating row layouts. A tap forwards that row's doctor
 * details together with every received value, while a long press only toasts the doctor's
 * distance.
 */
package com.dornetia.repdoctorvisits2.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

import com.dornetia.repdoctorvisits2.Class.DataTable;
import com.dornetia.repdoctorvisits2.Class.PermissionManager;
import com.dornetia.repdoctorvisits2.Class.RequiredPermission;
import com.dornetia.repdoctorvisits2.Class.Service;
import com.dornetia.repdoctorvisits2.Database.VisitDB;
import com.dornetia.repdoctorvisits2.R;

import java.util.ArrayList;

public class Doctor_UnCoveredByLocationActivity extends Activity {

    /**
     * Fields filled from intent extras in onCreate, except V_Doctor, V_Special, V_Line, V_DocCode
     * and V_Area, which getProds sets only when a row is tapped.
     */
    String V_TYPE, V_Lat, V_Lng, V_Doctor, V_Special, V_Line, V_DocCode, V_Area,V_EMP;
    /**
     * Static, so the value is shared by every instance of this activity; a time of 0 is treated as
     * missing in onCreate.
     */
    static long V_Time;
    boolean V_AutoTime;
    String V_KIND;

    /**
     * Written by loadDoctors on the worker thread and read in onPostExecute; when it is true,
     * Doctor is never assigned and stays null.
     */
    boolean error = false;
    DataTable Doctor;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doctor);
        Bundle bundle = getIntent().getExtras();
        V_TYPE = bundle.getString("V_TYPE");
        V_Lat = bundle.getString("V_Lat");
        V_Lng = bundle.getString("V_Lng");
        V_Time = bundle.getLong("V_Time");
        V_AutoTime = bundle.getBoolean("V_AutoTime");
        V_KIND = bundle.getString("V_KIND");
        V_EMP = bundle.getString("V_MANAGER_CODE");

        // Only "AM" or "PM" with a nonzero time is accepted; anything else leaves through
        // onBackPressed, which opens AM_PMActivity.
        if (!(V_TYPE.equals("AM") || V_TYPE.equals("PM")) || V_Time == 0)
            onBackPressed();

    }
    private class GetDoctors extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progress = null;
        @Override
        protected Void doInBackground(Void... params) {
            loadDoctors();
            return null;
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        @Override
        protected void onPreExecute() {
           progress = ProgressDialog.show(Doctor_UnCoveredByLocationActivity.this, null, "Please wait ...");
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            String visitCountSuffix;
            if (error) {
                Toast.makeText(getBaseContext(), "Area has no Doctors", Toast.LENGTH_SHORT).show();
                Context context = getBaseContext();
                Intent intent = new Intent(context, AM_PMActivity.class);
                intent.putExtra("V_TYPE", V_TYPE);
                startActivity(intent);
                finish();
            } else {
                ListView someListView = (ListView) findViewById(R.id.lvDoctor);
                String[] TransactionItems = new String[Doctor.GetRowCount()];

                // Each label is name, tab, specialty in parentheses, tab, class, and the visit
                // count in brackets unless it is "0"; for example name A, spName B, class C and
                // vCount 2 give "A\t(B)\t C\t[2]".
                for (int i = 0; i < Doctor.GetRowCount(); i++) {
                    if (Doctor.GetField("vCount")[i].equals("0"))
                        visitCountSuffix = "";
                    else
                        visitCountSuffix = "	[" + Doctor.GetField("vCount")[i] + "]";
                    TransactionItems[i] = Doctor.GetField("name")[i] + "	(" + Doctor.GetField("spName")[i] + ")	 " + Doctor.GetField("class")[i] + visitCountSuffix;
                }

                // List positions equal Doctor row indexes, which both click listeners rely on when
                // they index the field arrays with position.
                someListView.setAdapter(new TransactionsAdapter(Doctor_UnCoveredByLocationActivity.this, TransactionItems));

                someListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long ID) {
                        getProds(position);
                    }
                });
                someListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    // Shows the value from getDoctorDistance for the current coordinates and this
                    // row's doctor code with "M" appended; returning false reports the long press
                    // as unhandled.
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        VisitDB mdb=new VisitDB(getBaseContext());
                        float dis;
                        dis=mdb.getDoctorDistance(V_Lat,V_Lng,Doctor.GetField("code")[position]);
                        Toast.makeText(getBaseContext(),dis+"M",Toast.LENGTH_LONG).show();
                        return false;
                    }
                });

            }
            // The dialog is dismissed on both branches, after the error branch has already started
            // AM_PMActivity.
            this.progress.dismiss();//Dismiss the dialog
            super.onPostExecute(aVoid);
        }

        /**
         * Builds V_Doctor with "( " instead of "(", so for vCount 0 the row A, B, C gives "A\t(
         * B)\t C". It copies the row's codes into the fields and starts ProductActivity with
         * V_FromIntent set to "UncoveredByLocation", then finishes this screen.
         */
        private void getProds(int position) {
            String visitCountSuffix;
            if (Doctor.GetField("vCount")[position].equals("0"))
                visitCountSuffix = "";
            else
                visitCountSuffix = "	[" + Doctor.GetField("vCount")[position] + "]";
            V_Doctor = Doctor.GetField("name")[position] + "	( " + Doctor.GetField("spName")[position] + ")	 " + Doctor.GetField("class")[position] + visitCountSuffix;
            V_Special = Doctor.GetField("spCode")[position];
            V_Line = Doctor.GetField("line")[position];
            V_DocCode = Doctor.GetField("code")[position];
            V_Area = Doctor.GetField("area")[position];

            Context context = getBaseContext();
            Intent intent = new Intent(context, ProductActivity.class);
            intent.putExtra("V_Special", V_Special);
            intent.putExtra("V_Line", V_Line);
            intent.putExtra("V_DocCode", V_DocCode);
            intent.putExtra("V_Doctor", V_Doctor);
            intent.putExtra("V_FromIntent", "UncoveredByLocation");
            intent.putExtra("V_Area", V_Area);
            intent.putExtra("V_TYPE", V_TYPE);
            intent.putExtra("V_Lat", V_Lat);
            intent.putExtra("V_Lng", V_Lng);
            intent.putExtra("V_Time", V_Time);
            intent.putExtra("V_AutoTime", V_AutoTime);
            intent.putExtra("V_EMP", V_EMP);
            intent.putExtra("V_KIND", V_KIND);
            startActivity(intent);
            finish();

        }

    }
    /**
     * Runs on every return to the foreground, so the doctor list is reloaded each time; the device
     * check runs only when phone permission is already held.
     */
    protected void onStart() {
        super.onStart();
        new GetDoctors().execute();
        if (RequiredPermission.hasPhonePermission(this))
            Service.checkDevice(this);
    }

    /**
     * Delegates to PermissionManager, then runs the device check only if the grant covered
     * READ_PHONE_STATE as the first requested permission.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager permissionManager = new PermissionManager(this);
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults,false);
        if (permissionManager.isPermissionGranted)
            if(android.Manifest.permission.READ_PHONE_STATE.equals(permissions[0]))
                Service.checkDevice(this);

    }

    @Override
    public void onBackPressed() {

        // Returns to AM_PMActivity with no extras, unlike the empty-area path in onPostExecute,
        // which passes V_TYPE.
        Context context = getApplicationContext();
        Intent intent = new Intent(context, AM_PMActivity.class);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    /**
     * Runs on the GetDoctors worker thread. It queries the count first and loads the cursor only
     * when the count is nonzero, and any type other than "PM" uses the AM queries.
     */
    private void loadDoctors() {
        VisitDB myDB = new VisitDB(this);
        Cursor DoctorCursor;
        int count;
        if (V_TYPE.equals("PM"))
            count = myDB.getDoctorsCountPM(V_Lat, V_Lng);
        else
            count = myDB.getDoctorsCountAM(V_Lat, V_Lng);

        if (count == 0)
            error = true;
        else {
            if (V_TYPE.equals("PM"))
                DoctorCursor = myDB.getDoctorsPM(V_Lat, V_Lng);
            else
                DoctorCursor = myDB.getDoctorsAM(V_Lat, V_Lng);
            // DataTable holds the cursor rows, which GetField returns as arrays indexed by row.
            Doctor = new DataTable(DoctorCursor);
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
            int i=0;
            while(i < items.length)
            {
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


        int ColorLayouts[] = {R.layout.c_id1,R.layout.c_id2};
        TextView[] TextViewArray = new TextView[7];
        int TextViewIds[] = {R.id.custom_id1,R.id.custom_id2};

        public long getItemId(int position) {
            return position;
        }

        //Create a View to contain the individual items
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The layout alternates by parity, so row 0 uses c_id1/custom_id1 and row 1 uses
            // c_id2/custom_id2; a new view is inflated on every call and the passed convertView is
            // ignored.
            convertView =mInflater.inflate(ColorLayouts[position%2],null);
            try
            {
                // Only slots 0 and 1 are used, each holding the text view of the most recently
                // built row of that parity; any exception is swallowed and the inflated row is
                // returned as is.
                TextViewArray[position%2] = (TextView)convertView.findViewById(TextViewIds[position%2]);
                String transData = data.get(position).toString();
                TextViewArray[position%2].setText(transData);
                TextViewArray[position%2].setTextSize(24);
                TextViewArray[position%2].setTextColor(Color.WHITE);

            }
            catch(Exception e)
            {

            }

            return convertView;
        }
    }

}
