/*
 * Lets the user pick a manager kind and then a manager of that kind, then forwards the visit
 * details received in the intent, with the chosen manager, to Doctor_UnCoveredByLocationActivity.
 * Picking a kind reloads the manager spinner from VisitDB through GetManager. Picking a name
 * copies that row's code, name and kind. Back navigation always returns to AM_PMActivity.
 */
package com.dornetia.repdoctorvisits2.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dornetia.repdoctorvisits2.Class.DataTable;
import com.dornetia.repdoctorvisits2.Database.VisitDB;
import com.dornetia.repdoctorvisits2.R;

public class Manager_SelectManagerActivity extends Activity implements AdapterView.OnItemSelectedListener {
	Spinner spManagerName,spManagerKind;
	Button btnNext;
	String V_TYPE,V_Lat,V_Lng,V_FROM_INTENT;
	static long V_Time;
	boolean V_AutoTime;
	String V_MANAGER_CODE,V_MANAGER_NAME,V_KIND;
    /**
     * A position maps to kind position + 1: "Supervisor" is "1", "Office Manager" is "2" and
     * "Product Manager" is "3".
     */
    String []TypeArray ={"Supervisor","Office Manager","Product Manager"};
    
    /**
     * Rows for the current kind; their order matches the manager spinner positions used in
     * onItemSelected.
     */
    DataTable ManagerTable;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.manager);
		
		// Reads the visit type, location, time and auto-time flag passed in the intent extras.
		Bundle extras = getIntent().getExtras();
		V_TYPE = extras.getString("V_TYPE");
		V_Lat = extras.getString("V_Lat");
		V_Lng = extras.getString("V_Lng");
		V_Time = extras.getLong("V_Time");
		V_AutoTime = extras.getBoolean("V_AutoTime");

		// Only AM or PM visits with a nonzero time are meant to continue; otherwise the back path
		// returns to AM_PMActivity.
		if (!V_TYPE.equals("AM") && !V_TYPE.equals("PM"))		
			onBackPressed();
		else if (V_Time==0)		
			onBackPressed();	
		
		Initialize_Views();
	}

	private void Initialize_Views() {
		// Passes this class's simple name on, so the next screen can tell which screen it came
		// from.
		V_FROM_INTENT = Manager_SelectManagerActivity.this.getClass().getSimpleName();
		spManagerKind = (Spinner) findViewById(R.id.spManagerKind);
		spManagerKind.setOnItemSelectedListener(this);
		ArrayAdapter<String> arry_adapter = new ArrayAdapter<String>  
		(  
			this,android.R.layout.simple_spinner_item,TypeArray);   
		arry_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		spManagerKind.setAdapter(arry_adapter);
		// "1" matches the first kind entry, which the spinner shows first.
		V_KIND = "1";
		
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {								
				Intent next_activity = new Intent(getApplicationContext(), Doctor_UnCoveredByLocationActivity.class);
				next_activity.putExtra("V_TYPE", V_TYPE);
				next_activity.putExtra("V_Lat", V_Lat);
				next_activity.putExtra("V_Lng", V_Lng);	
				next_activity.putExtra("V_Time", V_Time);
				next_activity.putExtra("V_AutoTime", V_AutoTime);
				next_activity.putExtra("V_FROM_INTENT", V_FROM_INTENT);
				next_activity.putExtra("V_MANAGER_CODE", V_MANAGER_CODE);
				next_activity.putExtra("V_MANAGER_NAME", V_MANAGER_NAME);
				next_activity.putExtra("V_KIND", V_KIND);
				startActivity(next_activity);
				finish();
			}
		});
	}
	
	/**
	 * Builds a new adapter from the rows for V_KIND on each call; the spinner keeps this same
	 * listener.
	 */
	private void GetManager() {
		VisitDB db = new VisitDB(getBaseContext());
		spManagerName = (Spinner) findViewById(R.id.spManagerName);
		spManagerName.setOnItemSelectedListener(this);		
		ManagerTable = new DataTable(db.getManager(V_KIND));
		ArrayAdapter<String> arry_adapter = new ArrayAdapter<String>  
			(  
				this,android.R.layout.simple_spinner_item, ManagerTable.GetField("name"));   
			arry_adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);  
		spManagerName.setAdapter(arry_adapter);
	}
	
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
		// Back always returns to AM_PMActivity and closes this screen.
		startActivity(new Intent(this, AM_PMActivity.class));
		finish();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> spinner, View arg1, int index,long arg3) {
		// One listener serves both spinners, so the spinner's id decides which branch runs.
		int id = spinner.getId();
		((TextView)spinner.getChildAt(0)).setTextColor(Color.BLACK);
		((TextView)spinner.getChildAt(0)).setBackgroundColor(Color.parseColor("#C9C9C9"));
		switch(id)
		{
			case R.id.spManagerKind:		
				// Position 1 gives "2", Office Manager.
				V_KIND = String.valueOf(index + 1);
				// No manager of the previous kind goes on with this one.
				V_MANAGER_CODE = "0";
				V_MANAGER_NAME = "";
				GetManager();
				break;
			case R.id.spManagerName:
				V_MANAGER_CODE = ManagerTable.GetField("code")[index];
				V_MANAGER_NAME = ManagerTable.GetField("name")[index];
				// The kind is taken from the chosen row, overwriting the value set by the kind
				// spinner.
				V_KIND = ManagerTable.GetField("kind")[index];
				break;
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
