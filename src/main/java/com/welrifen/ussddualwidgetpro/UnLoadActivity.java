/*
 * Builds the journal filter screen. It has two tabs of date fields, an indicator spinner backed by
 * a tbIndicator cursor, a slot spinner, and buttons whose listener classes receive this activity.
 * Begin dates default to the stored "date1" preference and end dates to today, both as dd.MM.yyyy.
 * Date pickers are created on demand in onCreateDialog from the ids below and the date captured in
 * onCreate. The static helpers build a journal intent, merge three slot-like values and zero-pad
 * numbers without needing an instance.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TabHost;

import java.text.ParseException;
import java.util.Calendar;

public class UnLoadActivity extends BaseActivity {

    /**
     * Feeds the indicator spinner adapter, so it must stay open while the spinner is shown;
     * onDestroy closes it.
     */
    private Cursor indicatorCursor;
    /**
     * The begin and end date texts that onCreate fills in dd.MM.yyyy form.
     */
    EditText journalBeginDate;
    EditText journalEndDate;
    private Button beginDateButton;
    private Button endDateButton;
    /**
     * A second pair of date fields that gets the same defaults as the pair above.
     */
    EditText filterBeginDate;
    EditText filterEndDate;
    private Button beginTimeButton;
    private Button endTimeButton;
    Spinner indicatorSpinner; // Фильтр по индикатору
    Spinner simSlotSpinner; // Фильтр по слоту сим
    private Button searchButton;
    private Button deleteStatButton;
    private Button graphButton;
    private Button journalButton;
    private Button chooseItemsButton;
    private ImageButton helpImageButton;
    SharedPreferences preferences;
    /**
     * Ids passed to onCreateDialog. Each selects one dialog in its switch, and any other id yields
     * null.
     */
    private static final int BEGIN_DATE_DIALOG_ID = 1;
    private static final int END_DATE_DIALOG_ID = 3;
    private static final int CLEAR_TYPE_DIALOG_ID = 5;

    // текущаяя дата и время
    private int currentYear;
    private int currentMonth;
    private int currentDay;
    private int currentHour;
    private int currentMinute;

    // обработчики результатов
    private DatePickerDialog.OnDateSetListener beginDateSetListener = new DateFromSetListener(this);
    /**
     * Both date listeners are built while fields are initialised, before onCreate runs, and each
     * receives this activity.
     */
    private DatePickerDialog.OnDateSetListener endDateSetListener = new DateToSetListener(this);

    /**
     * Merges three values in which negatives mean unknown. The result is the first non-negative
     * value, provided every other value either equals it or is exactly -1; otherwise it is -1. For
     * example, (2,-1,2) gives 2 and (-1,-1,-1) gives -1.
     */
    public static int consensusValue(int i1, int i2, int i3) {
        int rv;
        if (i1 >= 0) rv = i1;
        else if (i2 >= 0) rv = i2;
        else if (i3 >= 0) rv = i3;
        else rv = -1;

        // The conflict test excuses only -1, although the selection above skips any negative. So
        // (2,-1,3) gives -1 because 3 disagrees, and (2,-5,2) also gives -1.
        if (((rv != i1) && (i1 != -1)) || ((rv != i2) && (i2 != -1)) || ((rv != i3) && (i3 != -1))) {
            rv = -1;
        }

        return rv;
    }

    /**
     * Creates an intent for JournalView. Its range starts at the "date1" day parsed as dd.MM.yyyy
     * and ends at the current time plus one day minus 1 ms. An empty or unparsable preference
     * falls back to today's local midnight.
     */
    static public Intent buildJournalIntent(int _simSlot) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app.getInstance());
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("dd.MM.yyyy");
        long dateBegin;
        String storedDate = preferences.getString("date1", "");
        if (!storedDate.equals("")) {
            try {

                dateBegin = f.parse(storedDate).getTime();
            } catch (ParseException e1) {
                java.util.Calendar c = java.util.Calendar.getInstance();
                // Calendar.set with these six fields does not clear MILLISECOND, so this midnight
                // value keeps the current millisecond part.
                c.set(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 0);
                dateBegin = c.getTimeInMillis();
            }
        } else {
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.set(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 0);
            dateBegin = c.getTimeInMillis();
        }

        // 24 * 3600 * 1000 is 86,400,000, which fits in an int, so the int product is exact before
        // it is added to the long.
        long dateEnd = System.currentTimeMillis() + 24 * 3600 * 1000 - 1;
        Intent jIntent = new Intent(app.getInstance().getApplicationContext(), JournalView.class);
        // Slot 2 is sent as -1; any other slot value is passed through unchanged.
        jIntent.putExtra("Sim_slot", _simSlot == 2 ? -1 : _simSlot);
        jIntent.putExtra("date_begin", dateBegin);
        jIntent.putExtra("date_end", dateEnd);
        return jIntent;
    }

    /**
     * Zero-pads to two digits: 7 gives "07" and 12 gives "12". Values of 10 or more, including
     * three-digit ones, are returned unchanged.
     */
    static String format2(int i) {
        if (i >= 10) return String.valueOf(i);
        else return "0" + String.valueOf(i);
    }

    /**
     * Вызывается при создании активити
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        dialogMode = 1;
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView. Any exception it throws is
        // ignored, so the screen still opens, only with a title.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ex) {
        }
        setContentView(R.layout.journal_filter);

        preferences = PreferenceManager.getDefaultSharedPreferences(app.getInstance());

        TabHost th = (TabHost) findViewById(android.R.id.tabhost);
        // setup() is required before tabs are added to a TabHost found through findViewById. Each
        // tab icon uses a dark drawable when app.theme is 1 and a light one otherwise.
        th.setup();
        TabHost.TabSpec spec;
        Drawable d;
        spec = th.newTabSpec("tag1");
        d = getResources().getDrawable(app.theme == 1 ? R.drawable.right_left_tab_dark : R.drawable.right_left_tab_light);
        spec.setIndicator(null, d);
        spec.setContent(R.id.tab1);
        th.addTab(spec);
        spec = th.newTabSpec("tag2");
        d = getResources().getDrawable(app.theme == 1 ? R.drawable.right_tab_dark : R.drawable.right_tab_light);
        spec.setIndicator(null, d);

        spec.setContent(R.id.tab2);
        th.addTab(spec);

        indicatorSpinner = (Spinner) findViewById(R.id.IndicatorSpinner);

        simSlotSpinner = (Spinner) findViewById(R.id.SimSlotSpinner);

        // With more than one socket, the slot spinner gets the entries 1, 2, 3 and the both-SIM
        // label at position 3. Otherwise no adapter is set here.
        if (DataService.socketCount > 1) {
            ArrayAdapter<CharSequence> aa = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, new String[]{"1", "2", "3", getString(R.string.BothSim)});

            aa.setDropDownViewResource(app.theme == 3 ? R.layout.spinner_dropdown_view_flat : android.R.layout.simple_spinner_dropdown_item);

            simSlotSpinner.setAdapter(aa);

        }


        // ind_id is aliased to _id because SimpleCursorAdapter needs an _id column. As a result,
        // spinner item ids are indicator ids, which the loop below relies on.
        indicatorCursor = app.dataDb.rawQuery("select ind_id as _id, Name from tbIndicator  order by N", null);

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, indicatorCursor, new String[]{"Name"}, new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(app.theme == 3 ? R.layout.spinner_dropdown_view_flat : android.R.layout.simple_spinner_dropdown_item);

        indicatorSpinner.setAdapter(adapter);
        // An ind_id extra above 0 preselects the row whose item id matches it. If nothing matches,
        // or the extra is absent, the spinner keeps its default first row.
        int indId = getIntent().getIntExtra("ind_id", -1);

        if (indId > 0) {
            for (int j = 0; j < indicatorSpinner.getCount(); j++) {
                if (indicatorSpinner.getItemIdAtPosition(j) == indId) {
                    indicatorSpinner.setSelection(j);
                    break;
                }
            }

        }

        if (indId > 0) {
            try {
                // The slot spinner position comes straight from app.getSimSlot for that indicator.
                // Any exception from the lookup or the selection is ignored.
                simSlotSpinner.setSelection(app.getSimSlot(indId));
            } catch (Exception e) {
            }
        }

        // Today's date seeds both date pickers and the default end date. Calendar months are
        // zero-based, hence the +1 when the date is formatted below.
        final Calendar c = Calendar.getInstance();
        currentYear = c.get(Calendar.YEAR);
        currentMonth = c.get(Calendar.MONTH);
        currentDay = c.get(Calendar.DAY_OF_MONTH);
        currentHour = c.get(Calendar.HOUR_OF_DAY);
        currentMinute = c.get(Calendar.MINUTE);

        journalBeginDate = (EditText) findViewById(R.id.BeginDate);
        journalEndDate = (EditText) findViewById(R.id.EndDate);
        beginDateButton = (Button) findViewById(R.id.SelectBeginDateButton);
        beginDateButton.setOnClickListener(new BeginDateClickListener(this));

        endDateButton = (Button) findViewById(R.id.SelectEndDateButton);

        endDateButton.setOnClickListener(new EndDateClickListener(this));

        filterBeginDate = (EditText) findViewById(R.id.BeginDate_Filter);
        filterEndDate = (EditText) findViewById(R.id.EndDate_Filter);

        // For example, day 5 with Calendar month 2 gives "05.03." followed by the four-digit year.
        String s = format2(currentDay) + "." + format2(currentMonth + 1) + "." + currentYear;
        // "date1" overrides only the begin fields; the end fields always start at today.
        String pf = preferences.getString("date1", s);

        journalBeginDate.setText(pf);
        filterBeginDate.setText(pf);

        journalEndDate.setText(s);
        filterEndDate.setText(s);

        beginTimeButton = (Button) findViewById(R.id.BeginTime);
        beginTimeButton.setOnClickListener(new BeginTimeClickListener(this));

        endTimeButton = (Button) findViewById(R.id.EndTime);
        endTimeButton.setOnClickListener(new EndTimeClickListener(this));

        searchButton = (Button) findViewById(R.id.SearchButton);
        searchButton.setOnClickListener(new LogGroupViewClickListener(this));

        deleteStatButton = (Button) findViewById(R.id.RemoveZeroButton);
        deleteStatButton.setOnClickListener(new DeleteStatClickListener(this));

        chooseItemsButton = (Button) findViewById(R.id.ChooseItems);
        chooseItemsButton.setOnClickListener(new ChooseItemsClickListener(this));

        graphButton = (Button) findViewById(R.id.ShowGraphButton);
        graphButton.setOnClickListener(new GraphOpenClickListener(this));

        journalButton = (Button) findViewById(R.id.JournalViewButton);
        journalButton.setOnClickListener(new JournalViewClickListener(this));

        // For themes above 1, the five action buttons use a 12sp label size, since
        // setTextSize(float) takes scaled pixels.
        if (app.theme > 1) {
            journalButton.setTextSize(12);
            chooseItemsButton.setTextSize(12);
            searchButton.setTextSize(12);
            deleteStatButton.setTextSize(12);
            graphButton.setTextSize(12);
        }


        helpImageButton = (ImageButton) findViewById(R.id.helpUnloadButton);
        helpImageButton.setOnClickListener(new JournalPrefClickListener(this));

    }

    /**
     * Managed dialogs are cached by the Activity, so each id is built once. Later showings reuse
     * that instance with the date it was given here, which is the date from onCreate rather than
     * the field contents.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case BEGIN_DATE_DIALOG_ID:
                dialog = new DatePickerDialog(this, beginDateSetListener, currentYear, currentMonth, currentDay);
                break;
            case END_DATE_DIALOG_ID:
                dialog = new DatePickerDialog(this, endDateSetListener, currentYear, currentMonth, currentDay);
                break;
            case CLEAR_TYPE_DIALOG_ID:
                // The clear-type confirmation uses Ok as the positive button and Cancel as the
                // neutral button; both listeners receive this activity.
                dialog = new AlertDialog.Builder(this).setMessage(getText(R.string.ClearType) + "?").setPositiveButton("Ok", new EmptyDialogClickListener(this)).setNeutralButton("Cancel", new CancelDialogClickListener(this)).create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // The cursor is null only if onCreate did not reach the query. It is closed before
        // super.onDestroy.
        if (indicatorCursor != null) {
            indicatorCursor.close();
        }
        super.onDestroy();
    }

}
