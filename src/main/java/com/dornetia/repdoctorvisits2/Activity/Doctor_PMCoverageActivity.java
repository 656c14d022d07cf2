/*
 * Lists every doctor row returned by the visit database's coverage query, colors each row by
 * visits done and still needed, and shows a detail dialog when a row is tapped. onStart runs
 * GetDoctors, which fills the shared Doctor table through loadCoverage on a worker thread. Back on
 * the main thread it builds "name[spName]" labels and the adapter. The adapter and the click
 * handler both read Doctor by row position, so Doctor must be loaded before either is created. A
 * failed load sends the user back to AM_PMActivity, and pausing finishes this screen.
 */
package com.dornetia.repdoctorvisits2.Activity;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dornetia.repdoctorvisits2.Class.DataTable;
import com.dornetia.repdoctorvisits2.Database.VisitDB;
import com.dornetia.repdoctorvisits2.R;

import java.util.ArrayList;
import java.util.Collections;

public class Doctor_PMCoverageActivity extends Activity {

	LinearLayout loMaster;
	/**
	 * Filled by loadCoverage on the background thread; each column is an array indexed by row
	 * position, the same position the list uses.
	 */
	DataTable Doctor;
	String V_Lat, V_Lng;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctor);
		Initialize_Views();
	}

	private void Initialize_Views() {

		loMaster = (LinearLayout) findViewById(R.id.loMaster);
		loMaster.setBackgroundColor(Color.parseColor("#FFFFFF"));
	}

	@Override
	protected void onStart() {

		// Because onPause finishes this activity, each visit to the screen is a fresh instance and
		// runs the query once.
		super.onStart();
		GetDoctors gD = new GetDoctors();
		gD.execute();

	}

	private class GetDoctors extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progress = null;
		boolean datagot = false;

		@Override
		protected Void doInBackground(Void... arg0) {
			datagot = loadCoverage();
			return null;

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(Doctor_PMCoverageActivity.this,
					null, "Please wait ...");
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Void result) {

			// datagot is written in doInBackground and read here on the main thread after the
			// background work has completed.
			if (datagot) {
				ListView lvDoctor = (ListView) findViewById(R.id.lvDoctor);
				lvDoctor.setFastScrollEnabled(true);
				lvDoctor.setVerticalFadingEdgeEnabled(true);
				lvDoctor.setSmoothScrollbarEnabled(true);

				int rows = Doctor.GetRowCount();
				String[] arr = new String[rows];
				for (int i = 0; i < rows; i++) {
					// Example: name X and spName Y give the label "X[Y]". The array keeps Doctor's
					// row order, so a list position maps straight back to its row.
					arr[i] = Doctor.GetField("name")[i] + "["
							+ Doctor.GetField("spName")[i] + "]";
				}

				lvDoctor.setAdapter(new TransactionsAdapter(
						Doctor_PMCoverageActivity.this, arr));
				lvDoctor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {

						// A doctor counts as covered only when vNeed is exactly "0".
						String IsCovered = (Doctor.GetField("vNeed")[position]
								.equals("0")) ? "Yes" : "No";
						AlertDialog.Builder alert = new AlertDialog.Builder(
								Doctor_PMCoverageActivity.this);
						alert.setMessage(" Doctor  :"
								+ Doctor.GetField("name")[position] + "\n"
								+ " Code    :"
								+ Doctor.GetField("code")[position] + "\n"
								+ " Special : "
								+ Doctor.GetField("spName")[position] + "\n"
								+ " Class : "
								+ Doctor.GetField("class")[position] + "\n"
								+ " last Visit Date : "
								+ Doctor.GetField("lastVisitDate")[position]
								+ "\n______________________\n\n" + " Is Covered : "
								+ IsCovered + "\n"
								+ " visit Count : "
								+ Doctor.GetField("vCount")[position] + "\n"
								+ " visit Needed : "
								+ Doctor.GetField("vNeed")[position]);
						alert.setCancelable(true);
						alert.setTitle("Doctor Info: ");
						alert.show();
					}
				});

			} else {
				// When the query gives no cursor or throws, the user sees a short toast and is
				// sent back to the menu.
				Toast.makeText(getApplicationContext(), "Error!!",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(getApplicationContext(),
						AM_PMActivity.class);
				startActivity(intent);
				finish();
			}
			progress.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... arg0) {

			super.onProgressUpdate(arg0);
		}
	}

	public class TransactionsAdapter extends BaseAdapter {

		/**
		 * The branches in getView index these five entries, and each branch pairs a layout with
		 * the text view id it looks up.
		 */
		int ColorLayouts[] = { R.layout.c_id1, R.layout.c_id2,
				R.layout.c_id2, R.layout.c_id1, R.layout.c_id2 };

		int TextViewIds[] = { R.id.custom_id1, R.id.custom_id2,
				R.id.custom_id1, R.id.custom_id2, R.id.custom_id1 };

		private LayoutInflater mInflater;
		String[] TransactionItems;
		ArrayList<String> data = new ArrayList<String>();
		/**
		 * Sized from Doctor when the adapter is built, so Doctor must already be loaded by then;
		 * it holds the last text view made for each row.
		 */
		TextView[] TextViewArray = new TextView[Doctor.GetRowCount()];

		TransactionsAdapter(Context context, String[] TransactionItems) {
			mInflater = LayoutInflater.from(context);
			this.TransactionItems = TransactionItems;
			Collections.addAll(data, TransactionItems);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			
			String Data;

			try {

				// Checks run in order. A vCount of "0" comes first, then vNeed "2", "1" and "0",
				// and every other value goes to the last branch. Example: vCount "0" with vNeed
				// "0" shows orange, not purple.
				if (Doctor.GetField("vCount")[position].equals("0")) {

					// Every call inflates a new row view, so convertView is never reused. If
					// anything throws before a view is inflated, the incoming convertView is
					// returned unchanged.
					view = mInflater.inflate(ColorLayouts[0], null);
					TextViewArray[position] = (TextView) view
							.findViewById(TextViewIds[0]);

					Data = data.get(position);
					TextViewArray[position].setText(Data);
					TextViewArray[position].setTextSize(24);
					TextViewArray[position].setBackgroundColor(Color
							.parseColor("#FF9640"));
					TextViewArray[position]
							.setTextColor(Color.parseColor("#FFFFFF"));

				} else if (Doctor.GetField("vNeed")[position].equals("2")) {

					view = mInflater.inflate(ColorLayouts[1], null);
					TextViewArray[position] = (TextView) view
							.findViewById(TextViewIds[1]);
					
					Data = data.get(position);
					TextViewArray[position].setText(Data);
					TextViewArray[position].setTextSize(24);
					TextViewArray[position].setBackgroundColor(Color
							.parseColor("#33B5E5"));
					TextViewArray[position]
							.setTextColor(Color.parseColor("#FFFFFF"));

				} else if (Doctor.GetField("vNeed")[position].equals("1")) {

					view = mInflater.inflate(ColorLayouts[2], null);
					TextViewArray[position] = (TextView) view
							.findViewById(TextViewIds[1]);
					
					Data = data.get(position);
					TextViewArray[position].setText(Data);
					TextViewArray[position].setTextSize(24);
					TextViewArray[position].setBackgroundColor(Color
							.parseColor("#669900"));
					TextViewArray[position]
							.setTextColor(Color.parseColor("#FFFFFF"));
				} else if (Doctor.GetField("vNeed")[position].equals("0")) {
					view = mInflater.inflate(ColorLayouts[3], null);
					TextViewArray[position] = (TextView) view
							.findViewById(TextViewIds[2]);
							
					Data = data.get(position);
					TextViewArray[position].setText(Data);
					TextViewArray[position].setTextSize(24);
					TextViewArray[position].setBackgroundColor(Color
							.parseColor("#AA66CC"));
					TextViewArray[position]
							.setTextColor(Color.parseColor("#FFFFFF"));
				} else {
					view = mInflater.inflate(ColorLayouts[4], null);
					TextViewArray[position] = (TextView) view
							.findViewById(TextViewIds[3]);
					
					Data = data.get(position);
					TextViewArray[position].setText(Data);
					TextViewArray[position].setTextSize(24);
					TextViewArray[position].setBackgroundColor(Color
							.parseColor("#FF8800"));
					TextViewArray[position]
							.setTextColor(Color.parseColor("#FFFFFF"));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(), AM_PMActivity.class);
		startActivity(intent);
		finish();
		// AM_PMActivity is started before finish, so pressing back goes to the menu instead of
		// leaving the app.
		super.onBackPressed();
	}

	private boolean loadCoverage() {
		VisitDB db = new VisitDB(getBaseContext());

		try {
			Cursor coverage = db.getCoverage();
			// Only a null cursor or an exception counts as failure; an empty cursor still returns
			// true and gives an empty list.
			if (coverage != null) {
				Doctor = new DataTable(coverage);
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Leaving the screen closes it, so coming back always goes through onCreate and onStart
		// again.
		finish();
	}

}
