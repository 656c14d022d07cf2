/*
 * Shows a list of four fixed help titles and opens a detail screen for the one tapped. Each time
 * the activity starts, GetTitles fills the shared HelpTitles array in the background behind a
 * progress dialog. Then, on the main thread, it binds the array to the list through
 * TransactionsAdapter and sets the click handler. The click handler reads HelpTitles by row
 * position, so it depends on the array being filled before the list is shown. Pressing back starts
 * AM_PMActivity before this screen finishes.
 */
package com.dornetia.repdoctorvisits2.Help;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

import com.dornetia.repdoctorvisits2.Activity.AM_PMActivity;
import com.dornetia.repdoctorvisits2.R;

import java.util.ArrayList;
import java.util.Collections;

public class Doctor_HelpActivity extends Activity {
    /**
     * Four slots, one per title. GetTitles writes them, and both the adapter and the click handler
     * read them, so they must stay the same size as the list.
     */
    String [] HelpTitles = new String [4];

    @Override
    public void onCreate ( Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.doctor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so coming back to this screen refills the
        // titles and builds a new adapter and listener.
        new GetTitles().execute();
    }

    @Override
    public void onBackPressed() {
        // AM_PMActivity is started explicitly, and only then does the default back handling finish
        // this activity.
        Intent resultIntent = new Intent (getApplicationContext(), AM_PMActivity.class);
        startActivity(resultIntent);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private class GetTitles extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress = null;

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // The dialog is kept in a field so that onPostExecute can dismiss it once the list is
            // bound.
            progress = ProgressDialog.show(Doctor_HelpActivity.this, null, "Please wait ...");
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Each index set here is the position the click handler later sends as V_Index for
            // that title.
            HelpTitles[0] = "تكنولوجيا الجيل الثالت (3G) ";
            HelpTitles[1] = "نظام تحديد المواقع العالمى (GPS) ";
            HelpTitles[2] = "ضبط اعدادات الجهاز لتشغيل التطبيق";
            HelpTitles[3] = "شرح ايقونة ال Expenses";
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            final ListView lv = (ListView) findViewById(R.id.lvDoctor);

            TransactionsAdapter VA = new TransactionsAdapter(Doctor_HelpActivity.this, HelpTitles);
            lv.setAdapter(VA);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    Intent HIntent = new Intent (getBaseContext(), Help_DetailActivity.class);
                    // The index is sent as a string next to the row's title; for example, tapping
                    // the third row sends "2".
                    HIntent.putExtra("V_Index", String.valueOf(position));
                    HIntent.putExtra("V_Title", HelpTitles[position]);
                    startActivity(HIntent);
                }


            });
            // Dismissed only after the adapter and listener are set, so the wait message covers
            // all the binding work.
            progress.dismiss();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    public class TransactionsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        String [] TransactionItems;
        ArrayList<String> data = new ArrayList<>();

        TransactionsAdapter(Context context, String [] items) {
            mInflater = LayoutInflater.from(context);
            TransactionItems = items;
            // The titles are copied into data, and getCount and getItem read only from data; four
            // titles give getCount() = 4.
            Collections.addAll(data, TransactionItems);
        }


        @Override
        public int getCount() {
           return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position is also used as the item id.
            return i;
        }

        /**
         * Each layout pairs with the id at the same index in TextViewIds; row 3 gives 3 % 2 = 1, so
         * c_id2 with custom_id2.
         */
        int [] ColorLayouts = {R.layout.c_id1, R.layout.c_id2};
        /**
         * Only slots 0 and 1 are ever written, since getView picks the slot by i % 2. Each slot
         * holds the last TextView bound for that parity.
         */
        TextView [] TextViewArray = new TextView [7];
        int [] TextViewIds = {R.id.custom_id1, R.id.custom_id2};


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows alternate between the two color layouts
            view = mInflater.inflate(ColorLayouts[i % TextViewIds.length], null);

            // Any failure in finding or filling the TextView is swallowed, and the inflated row is
            // still returned.
            try {
                TextViewArray[i % TextViewIds.length] = (TextView) view.findViewById(TextViewIds[i % TextViewIds.length]);
                String value = data.get(i);
                TextViewArray[i % TextViewIds.length].setText(value);
                TextViewArray [i % TextViewIds.length].setTextSize(24);
                TextViewArray [i % TextViewIds.length].setTextColor(Color.parseColor("#FFFFFF"));
            } catch (Exception e) {

            }
            return view;
        }

    }
}
