/*
 * Collects an adverse-effect report for a product and sends it to the server. Each time the screen
 * starts, it wires up the inputs and runs GetData in the background. GetData fetches products and
 * age groups as one JSON object, stores it in dataSetJSON, and fills two spinners from its
 * "Products" and "AgeGroups" arrays. The send button validates the text fields and then runs
 * SendReportTask, which turns spinner positions back into codes from the same JSON and posts the
 * report. Sending relies on GetData having already set both spinners and dataSetJSON.
 */
package com.dornetia.repdoctorvisits2.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dornetia.repdoctorvisits2.Class.ConnectionDetector;
import com.dornetia.repdoctorvisits2.Class.Global_Variables;
import com.dornetia.repdoctorvisits2.Class.Service;
import com.dornetia.repdoctorvisits2.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PVActivity extends Activity {
	
	EditText txtAdverseEffect;
	EditText txtPatientName;
	EditText txtDoctorName;
	Spinner prodNameSpnr;
	Spinner ageGroupSpnr;
	Spinner genderSpnr;
	Button btnSend;
	
	/**
	 * Each name must be a top-level array key in the downloaded JSON. GetData builds one spinner
	 * per name, in this order.
	 */
	String[] tablesName = {"Products","AgeGroups"};
	
	private String ALL;
	/**
	 * Parsed server reply, written by FillSpinners on a background thread. Later it is read by
	 * index in both GetData.onPostExecute and SendReport.
	 */
	private JSONObject dataSetJSON;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_pv);		
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		// This runs on every start, not only on creation, so the views are looked up again and the
		// lists are downloaded again each time the screen becomes visible.
		InitializeComponent();
		new GetData().execute();
	}
	
	private void InitializeComponent(){		
		txtAdverseEffect = (EditText)this.findViewById(R.id.txtAdverseEffect);
		genderSpnr = (Spinner)findViewById(R.id.spnr_gender);	
		txtPatientName = (EditText)this.findViewById(R.id.txtPatientName);			
		txtDoctorName = (EditText)this.findViewById(R.id.txtDoctorName);
		
		btnSend = (Button)this.findViewById(R.id.pvBtnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String errorMessage = validateInputs();
				if(errorMessage.equals("")){
					new SendReportTask().execute();
				}else{
					Toast.makeText(getBaseContext(), errorMessage,Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Spinner adapters list names in JSON array order, so the selected position indexes straight
	 * into the array. For example, position 2 in the product spinner reads the third "Products"
	 * object and takes its "Code". A JSON error returns false.
	 */
	private boolean SendReport(){
		try {			
			int prodNameIndex = prodNameSpnr.getSelectedItemPosition();
			String prodCode = dataSetJSON.getJSONArray("Products").getJSONObject(prodNameIndex).getString("Code");
			
			int ageGrIndex = ageGroupSpnr.getSelectedItemPosition();
			String ageGrCode = dataSetJSON.getJSONArray("AgeGroups").getJSONObject(ageGrIndex).getString("Code");
			
			// Any selection other than exactly "Male" is sent as "F".
			String gender = genderSpnr.getSelectedItem().toString().equals("Male") ? "M" : "F";
			
			return InsertData(Global_Variables.UserNo
								,prodCode
								,txtAdverseEffect.getText().toString()
								,txtPatientName.getText().toString()
								,ageGrCode
								,gender
								,txtDoctorName.getText().toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * isSent is written in doInBackground and read in onPostExecute. The progress dialog opened in
	 * onPreExecute is closed there as well.
	 */
	private class SendReportTask extends AsyncTask<Void, Void, Void> {

		Boolean isSent;
		private ProgressDialog progress = null;
        protected Void doInBackground(Void... params) {
        	isSent = SendReport();
   	        return null;   	        
        }
                
        @Override
        protected void onCancelled() {		
        	super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
        	this.progress = ProgressDialog.show(PVActivity.this, null, "Sending ...");
		    super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {	   
        	// On success the task opens AM_PMActivity and finishes this screen, so going back does
        	// not return to the sent form.
        	if(isSent){       		
            	      	
            	Toast.makeText(getBaseContext(),"Sent Successfully", Toast.LENGTH_LONG).show();
            	Intent intent = new Intent(getApplicationContext(), AM_PMActivity.class);
    			startActivity(intent);
        		finish();
            	
            }else{
            	Toast.makeText(getBaseContext(),"Sending failed, please try again",Toast.LENGTH_LONG).show();
            }
        	
        	// Dismissed after both outcomes.
        	this.progress.dismiss();  
        	super.onPostExecute(result);
        }
    }
	
	/**
	 * Without a connection this returns false without calling the server. Otherwise it is true
	 * only when the reply equals "true" exactly. Any other reply, or an exception, gives false.
	 */
	private boolean InsertData(String Emp,String P,String A,String PN,String AG,String G,String D){		
		try {
			if(!IsConnected2Internet())
				return false;
			
			ALL = Service.ServerAccess("SendReportPV","empCode",Emp,"productCode",P,"adverseEffect",A,"patientName",PN,"ageGroupCode",AG,"gender",G,"doctorName",D);
	    	
			if(ALL.equals("true"))
	    		return true;
		
		} catch (final Exception e) {
			// This runs inside doInBackground, so the toast has to be posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}

		return false;
	}
	
	
	/**
	 * An empty string means valid. The adverse effect is checked first, then the doctor name.
	 * Patient name and the spinners are not checked.
	 */
	private String validateInputs(){
		if(txtAdverseEffect == null || txtAdverseEffect.length() == 0){
			return "Please enter \"Adverse Effect\"";
		}
		
		if(txtDoctorName == null || txtDoctorName.length() == 0){
			return "Please enter \"Doctor Name\"";
		}	
		
		return "";
	}
	
	private boolean IsConnected2Internet() {
		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());    
        return cd.isConnectingToInternet();
	}
	
	/**
	 * Runs on the background thread. A null reply leaves dataSetJSON unchanged. No connection or
	 * any exception shows a toast on the UI thread and finishes the activity.
	 */
	private void FillSpinners(){
	try {
			if(IsConnected2Internet()){
				ALL =  Service.ServerAccess("SyncProducts_AgeGroups");   		    		

    			if(ALL != null){
    				dataSetJSON = new JSONObject(ALL);
    			}	     
            	
    		} else{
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
	 * Downloads the lists in the background, then builds the spinner adapters on the UI thread
	 * behind a progress dialog.
	 */
	private class GetData extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress = null;
        protected Void doInBackground(Void... params) {
        	FillSpinners();
   	        return null;   	        
        }
        
        @Override
        protected void onPreExecute() {
        	this.progress = ProgressDialog.show(PVActivity.this, null, "Please wait ...");
        	super.onPreExecute();
        }
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
        	try {
        		
        		// Names are added in array order, so spinner position i always matches JSON index
        		// i. SendReport relies on this to find codes.
        		for(String tblName : tablesName ){
        			JSONArray temp = dataSetJSON.getJSONArray(tblName);
        			List<String> spinnerArray =  new ArrayList<String>();
            		
            		int len = temp.length();
                	for(int i = 0; i<len; i++){    
                		JSONObject obj = temp.getJSONObject(i);
                		spinnerArray.add(obj.getString("Name"));
    	        	}

        	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(PVActivity.this, android.R.layout.simple_spinner_item, spinnerArray);        	        
        	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	        
        	        if(tblName.equals("Products")){
        	        	prodNameSpnr = (Spinner)findViewById(R.id.spnr_prodName);
        	        	prodNameSpnr.setAdapter(adapter);
        	        }
        	        if(tblName.equals("AgeGroups")){
        	        	ageGroupSpnr = (Spinner)findViewById(R.id.spnr_ageGroup);
        	        	ageGroupSpnr.setAdapter(adapter);
        	        }					
            		
        		}     		
        		
			} catch (Exception e) {
				// A missing table, a missing "Name" or a null dataSetJSON all end up here and
				// close the screen.
				Toast.makeText(getBaseContext(), "Error", Toast.LENGTH_SHORT).show();
				finish();
			}

        	// Reached after the catch block too, so the dialog is closed even on error.
        	this.progress.dismiss();  
        	super.onPostExecute(result);
        }

    }
	
}
