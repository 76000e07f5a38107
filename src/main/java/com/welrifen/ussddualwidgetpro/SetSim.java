package com.welrifen.ussddualwidgetpro;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class SetSim extends BaseActivity {
	private Button okButton;
	private Button cancelButton;
	EditText iccIdEdit;
	Spinner simSpinner;
	int rowId=-1;
	boolean editing=false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate(), so the value is already in place while the base class's
        // onCreate runs.
        dialogMode=1;
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.setsim);

        iccIdEdit = (EditText)findViewById(R.id.iccidolz);
        simSpinner = (Spinner)findViewById(R.id.SimSlotSpinner);
        editing= getIntent().getBooleanExtra("bEdit",false);
        rowId = getIntent().getIntExtra("_id", -1);
        String iccId = getIntent().getStringExtra("icc_id");
        
        // An icc_id extra overrides the _id extra. A matching row switches to editing that row; no
        // match forces a new entry.
        if (iccId!=null){
        	
        	Cursor c= app.dataDb.rawQuery("select _id from siminfo where icc_id=?", new String[]{iccId});
        	if (c.moveToFirst()){
        		rowId= c.getInt(0);
        		editing=true;
        	}else editing=false;
        	if (c!=null)c.close();
        }
        	
        if (editing){
            Cursor c= app.dataDb.rawQuery("select icc_id,sim_id from siminfo where _id="+rowId, null);
            if (c.moveToFirst()){
            	
            	iccIdEdit.setText(c.getString(0));
            	simSpinner.setSelection(c.getInt(1));
            	
            }
            if (c!=null)c.close();
        }
        
        // The ICCID of an existing row cannot be changed, only its slot.
        iccIdEdit.setEnabled(!editing);
        
        
        // For a new entry with a known ICCID, the field is prefilled and locked.
        if (rowId==-1&&iccId!=null){
        	iccIdEdit.setText(iccId);
        	iccIdEdit.setEnabled(false);
        }


        okButton = (Button)findViewById(R.id.ok);
        cancelButton=(Button)findViewById(R.id.cancel);
        
        okButton.setOnClickListener(new SimSaveListener(this));
        cancelButton.setOnClickListener(new SimCancelListener(this));


	}
}
