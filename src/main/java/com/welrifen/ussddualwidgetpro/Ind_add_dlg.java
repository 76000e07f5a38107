/*
 * Dialog screen for naming an indicator. It expects a q_id extra. In edit mode (bEdit) it prefills
 * the name of indicator ind_id and saves through IndEditSaveListener; otherwise it saves through
 * IndAddSaveListener.
 */
package com.welrifen.ussddualwidgetpro;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

public class Ind_add_dlg extends BaseActivity  {
    EditText nameInput;
    int queryId = -1;    
    private boolean editMode = false;
    private Button saveButton, cancelButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	this.dialogMode=1;
    	super.onCreate(savedInstanceState);
    	    	
		setContentView(R.layout.ind_add);
    	this.editMode = getIntent().getBooleanExtra("bEdit",false);
    	this.queryId = getIntent().getIntExtra("q_id", -1);
    	// finish() does not end onCreate, so the views and listeners below are still set up before
    	// the activity closes.
    	if(queryId == -1) this.finish();
    	
		this.nameInput = (EditText)findViewById(R.id.editName); 
		this.saveButton = (Button)findViewById(R.id.buttonSave); 
		this.cancelButton = (Button)findViewById(R.id.buttonCancel);
	    
    	// Cancel Button
 	    this.cancelButton.setOnClickListener(new IndAddCancelListener(this));     		
 	    
 	    if(!this.editMode) {		
    		// Save Button <IndAdd>
    		this.saveButton.setOnClickListener(new IndAddSaveListener(this));    		
    	} else {
    		// Save Button <IndEdit>
    		int indicatorId = this.getIntent().getIntExtra("ind_id", -1);
    		this.nameInput.setText(app.getIndicatorName(indicatorId));
    		this.saveButton.setOnClickListener(new IndEditSaveListener(this, indicatorId)); 
    	}
	}		
}
