/*
 * Configuration screen for one home-screen widget instance. It reads the widget id from the
 * launching intent and closes at once if it is missing. If tbIndicator has no rows, it shows an
 * alert first. It then picks a preview layout by the widget's provider class (1x1, 2x1, 3x1 or
 * 4x1), fills it with sample labels and colours, and wires the type radio buttons and the OK and
 * Cancel buttons to listeners that are given this activity. The id, the type and the radio buttons
 * are package-visible fields next to those listeners.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class WidgetConfigActivity extends BaseActivity {
	
    /**
     * Starts as INVALID so that a launch without the extra ends in finish() below.
     */
    int					appWidgetId 		= AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Package-visible, starting at 0; nothing in this class assigns it afterwards.
     */
    int					widgetType			= 0;
	private AppWidgetManager		widgetManager;
	private AppWidgetProviderInfo	widgetInfo;
	/**
	 * Only radioButton4 can stay null: it is looked up only for the 1x1 provider.
	 */
	RadioButton radioButton1;
	RadioButton radioButton2;
	RadioButton radioButton3;
	RadioButton radioButton4;
    private Button 					confirmButton;
    private Button 					cancelButton;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The query only tests whether tbIndicator has any rows. When it is empty an alert is
        // shown whose OK goes to WidgetConfigFinishListener. Setup below still runs, so the preview is
        // built behind the dialog.
        Cursor indicatorCursor = app.dataDb.rawQuery("select * from tbIndicator order by N", null);
        // moveToFirst returning false means the result has no rows, which is the only thing tested
        // here.
        if (indicatorCursor != null) {
        	boolean empty = !indicatorCursor.moveToFirst();
        	if (empty) {
                new AlertDialog.Builder(this)
                .setTitle(getString(R.string.massms))
                .setMessage(getString(R.string.emptyIndicator))
                .setPositiveButton(android.R.string.ok, new WidgetConfigFinishListener(this))
                .create().show();	
        	}
        	
        	// Closed on both paths; the dialog does not need the cursor.
        	indicatorCursor.close();
        }

		//récupération de l'id du widget
		Bundle extras = getIntent().getExtras();
		// With no extras at all, appWidgetId keeps its INVALID start value.
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
	 
		// Si l'id n'est pas valide on ferme
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish() does not stop onCreate, so the return is needed; without it the code would
			// go on and look up info for an invalid id.
			finish();
			return;
		}
	 
		widgetManager = AppWidgetManager.getInstance(getApplicationContext());
		// The provider's class name from this info chooses the preview branch and which panels are
		// shown.
		widgetInfo = widgetManager.getAppWidgetInfo(appWidgetId);
		
		
		// permet d'afficher l'apparence du widget sur l'écran
        setContentView(R.layout.widget_config);
	    LinearLayout panelIndicator = (LinearLayout) findViewById(R.id.panelIndicator);
	    LinearLayout panelMargin = (LinearLayout) findViewById(R.id.panelMargin);
	    LinearLayout panelCell = (LinearLayout) findViewById(R.id.panelCell);
	    LinearLayout panelIcon = (LinearLayout) findViewById(R.id.panelIcon);
	    LinearLayout panelSim = (LinearLayout) findViewById(R.id.panelSim);

	    // Converts dp to pixels for the panel widths. For example, at a density of 2.0 the widths
	    // are 80dp to 160px, 150dp to 300px and 220dp to 440px, and the int cast truncates any
	    // fraction.
	    int ICON_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,80, getResources().getDisplayMetrics());
	    int SIM_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,150, getResources().getDisplayMetrics());
	    int SIM_SIZE_4x1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,220, getResources().getDisplayMetrics());
	    // Each params object fixes the width and lets the height wrap its content.
	    LinearLayout.LayoutParams paramsSmall = new LinearLayout.LayoutParams(ICON_SIZE , LinearLayout.LayoutParams.WRAP_CONTENT);
	    LinearLayout.LayoutParams paramsMedium = new LinearLayout.LayoutParams(SIM_SIZE , LinearLayout.LayoutParams.WRAP_CONTENT);
	    LinearLayout.LayoutParams paramsLarge = new LinearLayout.LayoutParams(SIM_SIZE_4x1, LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    LayoutInflater inflater = getLayoutInflater();

        // The margin panel stays visible only for the 1x1 and 2x1 providers.
        if (!(widgetInfo.provider.getClassName().equals(USSDWidget1x1.class.getName()) || widgetInfo.provider.getClassName().equals(USSDWidget2x1.class.getName()))) {
        	panelMargin.setVisibility(View.GONE);
        }
        
        
	    // 1x1: the indicator, cell and icon panels each get their 1x1 layout. The SIM panel
	    // borrows the 2x1 w_layout0 and is narrowed to the small 80dp width.
	    if (widgetInfo.provider.getClassName().equals(USSDWidget1x1.class.getName())) {
		    panelIndicator.addView(inflater.inflate(R.layout.widget_provider_1x1_1x1_w_layout_i, panelIndicator, false));
		    View inflatedIcon = inflater.inflate(R.layout.widget_provider_1x1_1x1_w_layout0, panelCell, false);panelCell.setLayoutParams(paramsSmall);panelCell.addView(inflatedIcon);
		    panelIcon.addView(inflater.inflate(R.layout.widget_provider_1x1_1x1_w_layout, panelIcon, false));	    
		    // Sample text and colour coding: blue for the name labels, red for status and signal,
		    // green for the signal label and the clock.
		    View inflate = inflater.inflate(R.layout.widget_provider_2x1_2x1_w_layout0, panelSim, false);panelSim.setLayoutParams(paramsSmall);
		    ((TextView) inflate.findViewById(R.id.TextView01)).setText(R.string.simname);
		    ((TextView) inflate.findViewById(R.id.textComboStatus)).setText(R.string.nostatus);
		    ((TextView) inflate.findViewById(R.id.TextView02)).setText(R.string.signal);
		    ((TextView)inflate.findViewById(R.id.TextView01)).setTextColor(Color.BLUE);
		    ((TextView)inflate.findViewById(R.id.textSimName)).setTextColor(Color.BLUE);
		    ((TextView)inflate.findViewById(R.id.textComboStatus)).setTextColor(Color.RED);
		    ((TextView)inflate.findViewById(R.id.textSignal)).setTextColor(Color.RED);
		    ((TextView)inflate.findViewById(R.id.TextView02)).setTextColor(Color.GREEN);
		    ((TextView)inflate.findViewById(R.id.textTimeClock)).setTextColor(Color.GREEN);
		    // The SIM preview is added only after all its texts and colours are set.
		    panelSim.addView(inflate);
	    } else if (widgetInfo.provider.getClassName().equals(USSDWidget2x1.class.getName())) {
		    // 2x1: three panels get the 150dp width; panelSim gets no view.
		    panelIndicator.setLayoutParams(paramsMedium);
		    panelCell.setLayoutParams(paramsMedium);
		    panelIcon.setLayoutParams(paramsMedium);
		    // The name is cleared so the indicator preview shows no sample name.
		    View inflatedIcon = inflater.inflate(R.layout.widget_provider_2x1_2x1_w_layout_i, panelIndicator, false);
		    ((TextView)inflatedIcon.findViewById(R.id.textName)).setText("");
		    panelIndicator.addView(inflatedIcon);
		    // The cell panel reuses the 1x1 cell layout, even inside the 2x1 preview.
		    panelCell.addView(inflater.inflate(R.layout.widget_provider_1x1_1x1_w_layout0, panelCell, false));
		    View inflate = inflater.inflate(R.layout.widget_provider_2x1_2x1_w_layout, panelIcon, false);
		    ((TextView) inflate.findViewById(R.id.TextView01)).setText(R.string.simname);
		    ((TextView) inflate.findViewById(R.id.textComboStatus)).setText(R.string.nostatus);
		    ((TextView) inflate.findViewById(R.id.TextView02)).setText(R.string.signal);
		    ((TextView)inflate.findViewById(R.id.TextView01)).setTextColor(Color.BLUE);
		    ((TextView)inflate.findViewById(R.id.textSimName)).setTextColor(Color.BLUE);
		    ((TextView)inflate.findViewById(R.id.textComboStatus)).setTextColor(Color.RED);
		    ((TextView)inflate.findViewById(R.id.textSignal)).setTextColor(Color.RED);
		    ((TextView)inflate.findViewById(R.id.TextView02)).setTextColor(Color.GREEN);
		    ((TextView)inflate.findViewById(R.id.textTimeClock)).setTextColor(Color.GREEN);
		    panelIcon.addView(inflate);
	    } else if (widgetInfo.provider.getClassName().equals(USSDWidget3x1.class.getName())) {
		    // 3x1: only the indicator and icon panels are filled, at the 220dp width; the cell and
		    // SIM panels stay empty.
		    panelIndicator.setLayoutParams(paramsLarge);
		    panelIcon.setLayoutParams(paramsLarge);
		    View inflatedIcon = inflater.inflate(R.layout.widget_provider_3x1_3x1_w_layout_i, panelIndicator, false);
		    ((TextView)inflatedIcon.findViewById(R.id.textName)).setText("");
		    panelIndicator.addView(inflatedIcon);
		    // The 3x1 layout has a second group of fields (TextView03 to 05), coloured blue, red
		    // and green like the first.
		    View inflate = inflater.inflate(R.layout.widget_provider_3x1_3x1_w_layout, panelIcon, false);
		    ((TextView) inflate.findViewById(R.id.TextView01)).setText(R.string.simname);
		    ((TextView) inflate.findViewById(R.id.textComboStatus)).setText(R.string.nostatus);
		    ((TextView) inflate.findViewById(R.id.TextView02)).setText(R.string.signal);
		    ((TextView)inflate.findViewById(R.id.TextView01)).setTextColor(Color.BLUE);
		    ((TextView)inflate.findViewById(R.id.textSimName)).setTextColor(Color.BLUE);
		    ((TextView)inflate.findViewById(R.id.TextView03)).setTextColor(Color.BLUE);
		    ((TextView)inflate.findViewById(R.id.textComboStatus)).setTextColor(Color.RED);
		    ((TextView)inflate.findViewById(R.id.textSignal)).setTextColor(Color.RED);
		    ((TextView)inflate.findViewById(R.id.TextView04)).setTextColor(Color.RED);
		    ((TextView)inflate.findViewById(R.id.TextView02)).setTextColor(Color.GREEN);
		    ((TextView)inflate.findViewById(R.id.textTimeClock)).setTextColor(Color.GREEN);
		    ((TextView)inflate.findViewById(R.id.TextView05)).setTextColor(Color.GREEN);
		    panelIcon.addView(inflate);
		} else if (widgetInfo.provider.getClassName().equals(USSDWidget4x1.class.getName())) {
			// 4x1: no width is set, so the panels keep the sizes from the layout file; a third
			// group (TextView06 to 08) repeats the colour scheme.
			View inflatedIcon = inflater.inflate(R.layout.widget_provider_4x1_4x1_w_layout_i, panelIndicator, false);
		    ((TextView)inflatedIcon.findViewById(R.id.textName)).setText("");
		    panelIndicator.addView(inflatedIcon);
		    View inflate = inflater.inflate(R.layout.widget_provider_4x1_4x1_w_layout, panelIcon, false);
		    ((TextView) inflate.findViewById(R.id.TextView01)).setText(R.string.simname);
		    ((TextView) inflate.findViewById(R.id.textComboStatus)).setText(R.string.nostatus);
		    ((TextView) inflate.findViewById(R.id.TextView02)).setText(R.string.signal);
		    ((TextView)inflate.findViewById(R.id.TextView01)).setTextColor(Color.BLUE);
		    ((TextView)inflate.findViewById(R.id.textSimName)).setTextColor(Color.BLUE);
		    ((TextView)inflate.findViewById(R.id.TextView03)).setTextColor(Color.BLUE);
		    ((TextView)inflate.findViewById(R.id.TextView06)).setTextColor(Color.BLUE);
		    ((TextView)inflate.findViewById(R.id.textComboStatus)).setTextColor(Color.RED);
		    ((TextView)inflate.findViewById(R.id.textSignal)).setTextColor(Color.RED);
		    ((TextView)inflate.findViewById(R.id.TextView04)).setTextColor(Color.RED);
		    ((TextView)inflate.findViewById(R.id.TextView07)).setTextColor(Color.RED);
		    ((TextView)inflate.findViewById(R.id.TextView02)).setTextColor(Color.GREEN);
		    ((TextView)inflate.findViewById(R.id.textTimeClock)).setTextColor(Color.GREEN);
		    ((TextView)inflate.findViewById(R.id.TextView05)).setTextColor(Color.GREEN);
		    ((TextView)inflate.findViewById(R.id.TextView08)).setTextColor(Color.GREEN);
		    panelIcon.addView(inflate);
		}	
	    // préparation des boutons radio et listeners
	    radioButton1 = (RadioButton)findViewById(R.id.RadioButton01);
	    // Radio buttons 1 to 3 are always looked up. They are wired even if the provider matched
	    // no branch above and the panels are empty.
	    radioButton2 = (RadioButton)findViewById(R.id.RadioButton02);
	    radioButton3 = (RadioButton)findViewById(R.id.RadioButton03);
	    if (widgetInfo.provider.getClassName().equals(USSDWidget1x1.class.getName())) {
		    // The fourth choice exists only for the 1x1 widget, and its panel is made visible
		    // here.
		    radioButton4 = (RadioButton)findViewById(R.id.RadioButton04);
		    ((LinearLayout)findViewById(R.id.PanelRadioButton04)).setVisibility(View.VISIBLE);
	    }
	    // A single listener instance is shared by every radio button.
	    WidgetTypeRadioListener radioListener = new WidgetTypeRadioListener(this);
	    
	    radioButton1.setOnCheckedChangeListener(radioListener);
	    radioButton2.setOnCheckedChangeListener(radioListener);
	    radioButton3.setOnCheckedChangeListener(radioListener);
	    // radioButton4 is null unless the provider is 1x1.
	    if (radioButton4 != null) radioButton4.setOnCheckedChangeListener(radioListener);
		// bouton de conirmation
	    confirmButton = (Button) findViewById(R.id.OkButton);
		// The confirm and cancel listeners get this activity, so they can reach its
		// package-visible fields.
		confirmButton.setOnClickListener(new WidgetConfigConfirmListener(this));
	 
		// bouton d'annulation
	    cancelButton = (Button) findViewById(R.id.CancelButton);
		cancelButton.setOnClickListener(new WidgetConfigCancelListener(this));
    }
    
    @Override
    protected void onDestroy() {
        // Adds nothing beyond the superclass teardown.
        super.onDestroy();
    }
}
