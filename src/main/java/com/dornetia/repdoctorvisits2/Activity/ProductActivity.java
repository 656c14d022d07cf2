/*
 * Records one doctor visit. onCreate copies the visit's details from the starting intent's extras
 * into fields, and Initialize_Views shows the doctor's name and fills four product spinners with
 * the products of V_Line. Clicking Save runs SaveVisit, which turns each spinner choice into a
 * product code and writes the visit through VisitDB. It then updates the doctor's visit count and
 * last visit, stores the visit time in the "VISIT" preferences and returns to HomeActivity. Back
 * leads to AM_PMActivity instead.
 */
package com.dornetia.repdoctorvisits2.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dornetia.repdoctorvisits2.Class.DataTable;
import com.dornetia.repdoctorvisits2.Class.Global_Variables;
import com.dornetia.repdoctorvisits2.Database.VisitDB;
import com.dornetia.repdoctorvisits2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * The visit itself: up to four products of the doctor's line and a feedback text. Save stores the
 * visit locally, counts it for the doctor and marks him covered today.
 */
public class ProductActivity extends Activity {

    String V_Doctor, V_DocCode, V_Special, V_Line, V_Area, V_TYPE, V_Lat, V_Lng, V_KIND, V_EMP;
    /**
     * Visit time in milliseconds, read with getLong, which gives 0 when the extra is missing;
     * SaveVisit stores it both as a Date and as a number.
     */
    long V_Time;
    /**
     * Rows of the line's products: the "des" column fills the spinners and the "code" column is
     * read back in SaveVisit in the same row order.
     */
    DataTable Products;
    Spinner[] spProducts;
    EditText etFeedback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product);

        // The starting intent must carry extras, or extras is null and the reads below throw.
        Bundle extras = getIntent().getExtras();
        V_Doctor = extras.getString("V_Doctor");
        V_DocCode = extras.getString("V_DocCode");
        V_Special = extras.getString("V_Special");
        V_Line = extras.getString("V_Line");
        V_Area = extras.getString("V_Area");
        V_TYPE = extras.getString("V_TYPE");
        V_Lat = extras.getString("V_Lat");
        V_Lng = extras.getString("V_Lng");
        V_Time = extras.getLong("V_Time");
        V_KIND = extras.getString("V_KIND");
        V_EMP = extras.getString("V_EMP");

        Initialize_Views();
    }

    private void Initialize_Views() {
        ((TextView) findViewById(R.id.tvDoctor)).setText(V_Doctor);
        etFeedback = (EditText) findViewById(R.id.etFeedback);

        // The first entry is "no product"; entry i + 1 is row i of the line's products.
        Products = new DataTable(new VisitDB(getBaseContext()).getMedicineByLineOnly(V_Line));
        ArrayList<String> names = new ArrayList<>();
        names.add("");
        Collections.addAll(names, Products.GetField("des"));

        // Each spinner gets its own adapter over the same names list, so all four offer the same
        // choices and each keeps its own selection.
        spProducts = new Spinner[]{(Spinner) findViewById(R.id.spProd1), (Spinner) findViewById(R.id.spProd2),
                (Spinner) findViewById(R.id.spProd3), (Spinner) findViewById(R.id.spProd4)};
        for (Spinner spinner : spProducts) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }

        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveVisit();
            }
        });
    }

    private void SaveVisit() {
        // "0" stands for no product, the code the product query leaves out.
        String[] codes = new String[spProducts.length];
        for (int i = 0; i < spProducts.length; i++) {
            // Position 0 is the blank entry and position p stands for Products row p - 1, so
            // choosing the third name (position 3) yields the code in row 2.
            int position = spProducts[i].getSelectedItemPosition();
            codes[i] = position > 0 ? Products.GetField("code")[position - 1] : "0";
        }

        VisitDB db = new VisitDB(getBaseContext());
        // The four codes go in spinner order, with "0" for each empty slot, and the visit time
        // goes in twice, as a Date and as raw milliseconds.
        db.InsertVisit(Global_Variables.UserNo, V_DocCode, V_Area, V_Line, codes[0], codes[1], codes[2], codes[3],
                V_Lat, V_Lng, new Date(V_Time), V_Time, V_KIND, V_EMP, etFeedback.getText().toString());
        db.UpdateDoctorVisitCount(V_DocCode, V_Special);
        db.UpdateLastVisit(V_DocCode);

        // HomeActivity reads the last visit time to space the next visit.
        SharedPreferences.Editor editor = getSharedPreferences("VISIT", MODE_PRIVATE).edit();
        // commit writes synchronously, so the values are stored before HomeActivity starts; the
        // date has a two-digit day, a two-digit month and a four-digit year in local time.
        editor.putLong("lastVisitTime", V_Time).putString("lastVisitDate", DateFormat.format("dd/MM/yyyy", V_Time).toString()).commit();

        Toast.makeText(getBaseContext(), "Visit Saved", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.putExtra("V_TYPE", V_TYPE);
        startActivity(intent);
        // finish removes this screen, so Back from HomeActivity does not return to a visit already
        // saved.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving without saving goes to AM_PMActivity and drops the choices made here.
        startActivity(new Intent(getApplicationContext(), AM_PMActivity.class));
        finish();
        super.onBackPressed();
    }
}
