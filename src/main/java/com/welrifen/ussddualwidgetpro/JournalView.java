/*
 * Shows a journal of calls, SMS, MMS, network traffic and indicator values from the vJournal view,
 * limited to a date range and SIM slot that come from the starting intent. onCreate builds the
 * list query from the jfilter preferences and binds it through JournalAdapter. It then calls
 * loadStats, which runs a separate totals query and posts JournalStatsUpdater to the UI thread.
 * Long-pressing a row builds a context menu that moves journalCursor to that row, and
 * onContextItemSelected then exports the list, reprocesses a message or deletes the row. The
 * adapter and the export both read simSlot, dateBegin, dateEnd and numberFormat.
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class JournalView extends BaseActivity {
    private ListView listView;
    private Cursor journalCursor;
    /**
     * Holds the single totals row from loadStats. It is closed and replaced on each reload, and
     * closed in onDestroy, because unlike journalCursor it is never passed to startManagingCursor.
     */
    Cursor statsCursor;
    private JournalAdapter adapter;
    /**
     * -1 shows every slot and turns on the per-row SIM label. 0, 1 and 2 filter both queries, and
     * 0 also takes rows stored with slot -1.
     */
    int simSlot = -1;
    /**
     * Millisecond timestamps compared with the date column and also formatted into the export file
     * name.
     */
    private long dateBegin = 0;
    private long dateEnd = 0;
    private boolean loadPending = false;

    /**
     * Shared by the adapter and the export. onCreate fixes it to exactly two fraction digits, so
     * 3.5 prints as 3.50 in an English locale.
     */
    NumberFormat numberFormat = NumberFormat.getNumberInstance();

    /**
     * Binds one vJournal row to a journal_item view. Views are recycled, so each bind sets every
     * visibility, text and listener, using null listeners to clear handlers left from an earlier
     * row.
     */
    final class JournalAdapter extends ResourceCursorAdapter {

        JournalView owner;

        public JournalAdapter(
                Context context,
                int layout,
                Cursor cursor) {
            // Always inflates R.layout.journal_item, whatever layout value is passed in.
            super(context, R.layout.journal_item, cursor);
            owner = JournalView.this;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            TextView tvSlotName = (TextView) view.findViewById(R.id.tvSlotName);
            View vSlotSplit = view.findViewById(R.id.vSlotSplit);
            // The SIM label column is only useful when rows from several slots are mixed.
            if (owner.simSlot != -1) {
                tvSlotName.setVisibility(View.GONE);
            } else {
                tvSlotName.setVisibility(View.VISIBLE);
            }

            int slot = cursor.getInt(cursor.getColumnIndex("Sim_slot"));
            // Sim_slot is zero-based in the data, so 0 is labelled SIM1 and 1 is labelled SIM2. A
            // row with slot -1 gets an empty label.
            if (owner.simSlot == -1) {
                if (slot != -1) {
                    slot++;
                    tvSlotName.setText("SIM" + slot);
                } else {
                    tvSlotName.setText("");
                }
            }
            int param = cursor.getInt(cursor.getColumnIndex("param"));
            int iType = cursor.getInt(cursor.getColumnIndex("type"));
            long iDate = cursor.getLong(cursor.getColumnIndex("Date"));
            long vDateBegin = cursor.getLong(cursor.getColumnIndex("date_begin"));

            String number = cursor.getString(cursor.getColumnIndex("number"));
            String body = cursor.getString(cursor.getColumnIndex("body"));
            String iccid = cursor.getString(cursor.getColumnIndex("icc_id"));

            // Shows "name<number>" when a contact name is found, otherwise the bare number.
            String name = FileUtils.getContactName(number);
            String contact;
            if (name == null || name.equals(""))
                contact = number;
            else
                contact = name + "<" + number + ">";

            long lAnswerId = cursor.getLong(cursor.getColumnIndex("answer_id"));

            // param picks the row kind: -1 call, -2 SMS, -3 traffic, -4 MMS, above 0 an indicator.
            // type 1 is incoming and 2 is outgoing. Indicator rows, and any other type value, fall
            // back to the indicator icon.
            int imageId = -1;
            if (param == -1) {// call
                if (iType == 1)
                    imageId = R.drawable.call_in;
                else if (iType == 2)
                    imageId = R.drawable.call_out;
            } else if (param == -2) {// sms
                if (iType == 1)
                    imageId = R.drawable.sms_in;
                else if (iType == 2)
                    imageId = R.drawable.sms_out;
            } else if (param == -3) {// net
                imageId = R.drawable.net;
            } else if (param == -4) {// mms
                if (iType == 1)
                    imageId = R.drawable.mms_in;
                else if (iType == 2)
                    imageId = R.drawable.mms_out;
            }
            if (imageId >= 0) {
                imageView.setImageResource(imageId);
            } else {
                imageView.setImageResource(R.drawable.indicator);
            }

            TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
            TextView tvNumerInfo = (TextView) view.findViewById(R.id.tvNumberInfo);
            TextView tvValue = (TextView) view.findViewById(R.id.tvValue);
            TextView tvDelta = (TextView) view.findViewById(R.id.tvDelta);
            LinearLayout llTraffic = (LinearLayout) view.findViewById(R.id.llTraffic);

            // Traffic rows swap the number text for the received and sent block.
            if (param == -3) {
                llTraffic.setVisibility(View.VISIBLE);
                tvNumerInfo.setVisibility(View.GONE);

                TextView tvRx = (TextView) view.findViewById(R.id.tbRxValue);
                TextView tvTx = (TextView) view.findViewById(R.id.tbTxValue);

                Long vRX = cursor.getLong(cursor.getColumnIndex("Rx_delta"));
                Long vTX = cursor.getLong(cursor.getColumnIndex("Tx_delta"));

                // Byte counts become rounded kilobytes: 1536 bytes is 1.5 and rounds to 2Kb. The
                // session length is Date minus date_begin in milliseconds, rounded to seconds, so
                // 90500 gives 91.
                tvRx.setText(Math.round(vRX / 1024.0) + "Kb");
                tvTx.setText(Math.round(vTX / 1024.0) + "Kb (" + FileUtils.formatDuration((int) Math.round((double) (iDate - vDateBegin) / 1000)) + ")");
            } else {
                llTraffic.setVisibility(View.GONE);
                tvNumerInfo.setVisibility(View.VISIBLE);

            }

            // A new formatter is made on each bind. It gives day.month.year with a 24-hour time.
            tvDate.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
                    .format(iDate));

            // Each indicator has its own settings file "ind_<param>". pDate shows VALUE through
            // formatDateValue, and pText shows the text column TVALUE. With neither set, the numeric
            // VALUE and its delta are shown.
            if (param > 0) // indicator
            {
                tvNumerInfo.setText(app.getIndicatorName(param));
                SharedPreferences prefs = owner.getApplicationContext().getSharedPreferences("ind_" + String.valueOf(param), Context.MODE_PRIVATE);
                boolean pDate = prefs.getBoolean("pDate", false);
                boolean pText = prefs.getBoolean("pText", false);
                tvValue.setVisibility(View.VISIBLE);
                tvDelta.setVisibility(View.VISIBLE);
                if (!pDate && !pText) {
                    String s1 = owner.numberFormat.format(cursor
                            .getDouble(cursor.getColumnIndex("VALUE")));
                    tvValue.setText("=" + s1);

                    double val = cursor.getDouble(cursor.getColumnIndex("delta"));
                    // A positive delta gets an explicit "+" and shows green. A negative one keeps
                    // the minus from formatting and shows red. A zero delta is prefixed with "-"
                    // and shows white.
                    String s = "";
                    if (val > 0)
                        s = "+";
                    else if (val == 0)
                        s = "-";
                    s = s + owner.numberFormat.format(val);

                    tvDelta.setText(s);

                    if (val > 0)
                        tvDelta.setTextColor(Color.GREEN);
                    else if (val < 0)
                        tvDelta.setTextColor(Color.RED);
                    else if (val == 0)
                        tvDelta.setTextColor(Color.WHITE);
                } else {
                    // pDate takes priority when both flags are set. Date and text values show no
                    // delta.
                    if (pDate) {
                        tvValue.setText("=" + FileUtils.formatDateValue(cursor.getDouble(cursor.getColumnIndex("VALUE"))));
                    } else {
                        tvValue.setText("=" + cursor.getString(cursor.getColumnIndex("TVALUE")));
                    }
                    tvDelta.setText("");
                }
            } else {
                // Non-indicator rows hide value and delta. Calls append their formatted duration
                // to the contact, SMS and MMS rows show the contact alone, and traffic rows keep
                // tvNumerInfo hidden.
                if (param == -1) {
                    int duration = cursor.getInt(cursor.getColumnIndex("duration"));

                    tvNumerInfo.setText(contact + "(" + FileUtils.formatDuration(duration) + ")");
                } else if (param == -2 || param == -4) {
                    tvNumerInfo.setText(contact);
                }
                tvValue.setVisibility(View.GONE);
                tvDelta.setVisibility(View.GONE);
            }

            // The icon opens the indicator's answer, dials the number or starts an SMS, depending
            // on the row kind. Traffic rows get no handler.
            if (param > 0)
                imageView
                        .setOnClickListener(new AnswerShowClickListener(this, lAnswerId));
            else if (param == -1)
                imageView.setOnClickListener(new CallNumberClickListener(this, number));
            else if (param == -2 || param == -4)
                imageView.setOnClickListener(new SmsNumberClickListener(this, number));
            else
                imageView.setOnClickListener(null);

            // Tapping the text shows the stored message body for SMS and MMS rows. For rows that
            // are neither call nor message, the text is also made unclickable.
            if (param == -2 || param == -4)
                tvNumerInfo.setOnClickListener(new MessageShowClickListener(this, body));
            else if (param == -1)
                tvNumerInfo.setOnClickListener(new NoOpClickListener(this));
            else {
                tvNumerInfo.setOnClickListener(null);
                tvNumerInfo.setClickable(false);
            }

            // A long-press handler is attached only to call rows on API 29 and above that have a
            // non-empty ICC id. Other rows get none, also when the view was recycled from such a row.
            tvNumerInfo.setOnLongClickListener(null);
            tvNumerInfo.setLongClickable(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                if (param == -1)
                    if (iccid != null && !iccid.equals(""))
                        tvNumerInfo.setOnLongClickListener(new MessageLongClickListener(this, iccid));
        }
    }

    /**
     * Totals the rows in the range and slot: call durations summed per direction, SMS and MMS
     * counted per direction, and received and sent bytes summed. It uses the same slot clause as
     * onCreate but not the jfilter flags, so onCreate hides the summary views of disabled kinds
     * instead.
     */
    private void loadStats() {
        String sql = "select   sum(case when param=-1 and type=1 then duration else 0 end) as call_in\n"
                + ",sum(case when param=-1 and type=2 then duration else 0 end) as call_out\n"
                + ",sum(case when param=-2 and type=1 then 1 else 0 end) as sms_in\n"
                + ",sum(case when param=-2 and type=2 then 1 else 0 end) as sms_out\n"
                + ",sum(case when param=-4 and type=1 then 1 else 0 end) as mms_in\n"
                + ",sum(case when param=-4 and type=2 then 1 else 0 end) as mms_out\n"
                + ",sum(case when param=-3  then Rx_delta else 0 end) as Rx_delta\n"
                + ",sum(case when param=-3  then Tx_delta else 0 end) as Tx_delta\n"
                + " from vJournal where \n";

        // Same slot rule as the list query, so the totals match the rows shown.
        if (simSlot == 0) {
            sql += "(Sim_slot=0 or Sim_slot=-1)and\n";
        } else if (simSlot == 1) {
            sql += "(Sim_slot=1)and\n";
        } else if (simSlot == 2) {
            sql += "(Sim_slot=2)and\n";
        }

        // BETWEEN includes both bounds.
        sql += " date between "+dateBegin+" and "+dateEnd;

        // Closed before reassignment so each reload releases the previous result.
        if (statsCursor != null) statsCursor.close();
        statsCursor = app.dataDb.rawQuery(sql, null);
        // An aggregate with no GROUP BY returns one row even when nothing matches, with NULL sums.
        // That row is handed to JournalStatsUpdater on the UI thread.
        if (statsCursor.moveToFirst())
            this.runOnUiThread(new JournalStatsUpdater(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for request code 1 reloads the list so it shows any changes made
        // there.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (journalCursor != null)
                    journalCursor.requery();
            }
        }
    }
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        super.onContextItemSelected(menuItem);
        // The journal cursor is moved to the long-pressed row from the menu info, because drawing
        // the list leaves it on the last row drawn.
        journalCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);

        // Item 2 writes the whole current list as tab-separated text.
        if (menuItem.getItemId() == 2) {

            // From Android 6, storage access is asked for at runtime. If either permission is
            // missing, the request is made and nothing is written, so export has to be chosen
            // again after granting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return false;
                }
            }

            PrintWriter sw = null;
            try {
                File folderWrite = new File(app.storagePath + "/" + "Journal");
                if (!folderWrite.exists())
                    folderWrite.mkdirs();
                // The name is UDW followed by the begin and end dates as dd.MM.yyyy joined by a
                // hyphen. Because append is false, a second export of the same range replaces the
                // first file.
                String sFile = folderWrite
                        + "/UDW"
                        + new SimpleDateFormat("dd.MM.yyyy").format(dateBegin)
                        + "-"
                        + new SimpleDateFormat("dd.MM.yyyy").format(dateEnd)
                        + ".txt";

                sw = new PrintWriter(new OutputStreamWriter(
                        new FileOutputStream(sFile, false)));

                // An empty journal gives an empty file.
                if (journalCursor.moveToFirst()) do {
                    // The loop walks the same cursor the adapter binds from and leaves it past the
                    // last row. The menu handlers reposition it before reading.
                    String s = "";
                    int param = journalCursor.getInt(journalCursor.getColumnIndex("param"));
                    int iType = journalCursor.getInt(journalCursor.getColumnIndex("type"));
                    long iDate = journalCursor.getLong(journalCursor.getColumnIndex("Date"));

                    long vDateBegin = journalCursor.getLong(journalCursor.getColumnIndex("date_begin"));

                    String number = journalCursor.getString(journalCursor.getColumnIndex("number"));
                    String body = journalCursor.getString(journalCursor.getColumnIndex("body"));

                    long lAnswerId = journalCursor.getLong(journalCursor
                            .getColumnIndex("answer_id"));

                    // Columns are timestamp, kind name, then fields specific to the kind.
                    s += new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(iDate) + "\t";

                    String pType = "";
                    if (param > 0)
                        pType = app.getIndicatorName(param);
                    else if (param == -1) {
                        if (iType == 1)
                            pType = this.getString(R.string.in_call);
                        else
                            pType = this.getString(R.string.out_call);
                    } else if (param == -2) {
                        if (iType == 1)
                            pType = this.getString(R.string.in_sms);
                        else
                            pType = this.getString(R.string.out_sms);
                    } else if (param == -4) {
                        if (iType == 1)
                            pType = this.getString(R.string.in_mms);
                        else
                            pType = this.getString(R.string.out_mms);
                    } else if (param == -3)
                        pType = this.getString(R.string.net);

                    s = s + pType + "\t";

                    // Numeric indicators write value and delta, each followed by a tab. Date and
                    // text indicators write one value and two tabs, so the answer text from
                    // app.getAnswer always lands in the same column.
                    if (param > 0) // indicator
                    {
                        SharedPreferences prefs = getApplicationContext().getSharedPreferences("ind_" + String.valueOf(param), Context.MODE_PRIVATE);
                        boolean pDate = prefs.getBoolean("pDate", false);
                        boolean pText = prefs.getBoolean("pText", false);
                        if (!pDate && !pText) {
                            s = s + numberFormat.format(journalCursor
                                    .getDouble(journalCursor.getColumnIndex("VALUE")))+"\t";

                            double val = journalCursor.getDouble(journalCursor.getColumnIndex("delta"));
                            s = s + numberFormat.format(val)+"\t";
                        } else {
                            if (pDate) {
                                s = s + FileUtils.formatDateValue(journalCursor.getDouble(journalCursor.getColumnIndex("VALUE"))) + "\t\t";
                            } else {
                                s = s + journalCursor.getString(journalCursor.getColumnIndex("TVALUE")) + "\t\t";
                            }
                        }
                        s += app.getAnswer(lAnswerId);
                    }else if (param != -3) {
                        s = s + number + "\t";
                        s = s + FileUtils.getContactName(number) + "\t";
                        if (param == -1) {
                            int duration = journalCursor.getInt(journalCursor.getColumnIndex("duration"));

                            s = s + FileUtils.formatDuration(duration);
                        } else if (param == -2 || param == -4) {
                            s = s + body;
                        }
                    } else {
                        // Traffic rows write received and sent kilobytes and the session length,
                        // computed the same way as on screen.
                        Long vRX = journalCursor.getLong(journalCursor.getColumnIndex("Rx_delta"));
                        Long vTX = journalCursor.getLong(journalCursor.getColumnIndex("Tx_delta"));

                        s = s + Math.round(vRX / 1024.0) + "\t";
                        s = s + Math.round(vTX / 1024.0) + "\t";
                        s = s + FileUtils.formatDuration((int) Math.round((double) (iDate - vDateBegin) / 1000));
                    }
                    sw.println(s);
                    // Flushed per line, so rows written before a failure stay in the file.
                    sw.flush();
                } while (journalCursor.moveToNext());

                Toast.makeText(getApplicationContext(), sFile, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any failure, such as a file that cannot be opened, is shown by its message in a
                // toast. The finally block closes the writer either way.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                if (sw != null) sw.close();
            }
        } else if(menuItem.getItemId() == 3){
            // Slot, number and body are read from the long-pressed row.
            int rowSlot = journalCursor.getInt(journalCursor.getColumnIndex("Sim_slot"));
            String number = journalCursor.getString(journalCursor.getColumnIndex("number"));
            String body = journalCursor.getString(journalCursor.getColumnIndex("body"));

            // DataService.processSms gets the stored body, sender number and slot of that row.
            DataService.processSms(body,number,rowSlot);
        } else {
            // Any other item, including 1 (clear_journal), deletes only the long-pressed row. The
            // table is chosen from the row's param, and the view's id column is used as that
            // table's rowid.
            long id = journalCursor.getLong(journalCursor.getColumnIndex("id"));
            int p = journalCursor.getInt(journalCursor.getColumnIndex("param"));

            String tableName;
            if (p > 0)
                tableName = "tbStat";
            else if (p == -1)
                tableName = "call_log";
            else if (p == -2)
                tableName = "sms_log";
            else if (p == -3)
                tableName = "inet_log";
            else if (p == -4)
                tableName = "mms_log";
            else
                tableName = "";


            String sql = "delete from " + tableName + " where rowid=" + id;
            app.dataDb.execSQL(sql);

            // After the delete, the list and the totals are reloaded. JournalStatusRunnable then
            // runs on a new thread with the deleted row's param.
            journalCursor.requery();
            loadStats();
            new Thread(new JournalStatusRunnable(this, p)).start();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.journal);
        // Two fixed fraction digits apply to every value and delta, both on screen and in exports.
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);

        // With no extras, the range runs from 0 to the current time and every slot is shown.
        dateBegin = this.getIntent().getLongExtra("date_begin",0);
        dateEnd = this.getIntent().getLongExtra("date_end",System.currentTimeMillis());
        simSlot = this.getIntent().getIntExtra("Sim_slot",-1);

        listView = (ListView) findViewById(R.id.listView);

        // rowid is exposed as _id because CursorAdapter requires that column.
        String sql = "select rowid as _id, * from vJournal where \n";

        if (simSlot == 0) {
            sql += "(Sim_slot=0 or Sim_slot=-1)and\n";
        } else if (simSlot == 1) {
            sql += "(Sim_slot=1)and\n";
        } else if (simSlot == 2) {
            sql += "(Sim_slot=2)and\n";
        }

        // "1=0" seeds an OR chain so each enabled kind can append "or(...)". With every kind
        // disabled, the clause is false and the list is empty.
        sql += " (1=0 ";
        // Each jfilter flag defaults to true, so a fresh install shows every kind.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("jfilter", Context.MODE_PRIVATE);
        if(prefs.getBoolean("pInCall",true))
            sql+="or(param=-1 and type=1)\n";
        if(prefs.getBoolean("pOutCall",true))
            sql+="or(param=-1 and type=2)\n";

        if(prefs.getBoolean("pInSMS",true))
            sql+="or(param=-2 and type=1)\n";
        if(prefs.getBoolean("pOutSMS",true))
            sql+="or(param=-2 and type=2)\n";

        if(prefs.getBoolean("pInMMS",true))
            sql+="or(param=-4 and type=1)\n";
        if(prefs.getBoolean("pOutMMS",true))
            sql+="or(param=-4 and type=2)\n";

        if(prefs.getBoolean("pNet",true))
            sql+="or(param=-3)\n";
        // Summary views of disabled kinds are hidden because loadStats totals them regardless.
        if(!prefs.getBoolean("pNet",true)){
            ((TextView)findViewById(R.id.tbRxValue)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.tbTxValue)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.RxImage)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.TxImage)).setVisibility(View.GONE);
        }
        if(!prefs.getBoolean("pInCall",true)){
            ((TextView)findViewById(R.id.tbInCallValue)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.InCallImage)).setVisibility(View.GONE);
        }
        if(!prefs.getBoolean("pOutCall",true)){
            ((TextView)findViewById(R.id.tbOutCallValue)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.OutCallImage)).setVisibility(View.GONE);
        }
        if(!prefs.getBoolean("pInSMS",true)){
            ((TextView)findViewById(R.id.tbInSMSValue)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.InSMSImage)).setVisibility(View.GONE);
        }
        if(!prefs.getBoolean("pOutSMS",true)){
            ((TextView)findViewById(R.id.tbOutSMSValue)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.OutSMSImage)).setVisibility(View.GONE);
        }
        if(!prefs.getBoolean("pInMMS",true)){
            ((TextView)findViewById(R.id.tbInMMSValue)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.InMMSImage)).setVisibility(View.GONE);
        }
        if(!prefs.getBoolean("pOutMMS",true)){
            ((TextView)findViewById(R.id.tbOutMMSValue)).setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.OutMMSImage)).setVisibility(View.GONE);
        }



        // With pIndChange, an indicator row is kept only when its delta is nonzero or its value is
        // missing.
        if(prefs.getBoolean("pInd",true)){
            if(prefs.getBoolean("pIndChange",true)) {
                sql += "or(param>0 and (delta<>0 or value is null))\n";
            } else {
                sql += "or(param>0)\n";
            }
        }

        sql+=" )";

        sql += "and date between "+dateBegin+" and "+dateEnd;

        sql += " order by date";
        // journalOrder 0 lists oldest first; any other value lists newest first.
        if (app.journalOrder == 0)
            sql = sql + "";
        else
            sql = sql + " desc";

        journalCursor = app.dataDb.rawQuery(sql, null);
        // Hands the cursor to the activity, which deactivates, requeries and closes it with the
        // lifecycle.
        startManagingCursor(journalCursor);
        adapter = new JournalAdapter(this, R.layout.journal_item, journalCursor);

        listView.setAdapter(adapter);

        // Totals are loaded once the range and slot are set, so both queries use the same bounds.
        loadStats();

        listView.setOnItemClickListener(new JournalItemClickListener(this));
        registerForContextMenu(listView);

    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu,
            final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids drive onContextItemSelected: 1 deletes the row, 2 exports and 3 reprocesses the
        // message.
        menu.add(0, 1, 0, R.string.clear_journal);
        menu.add(1, 2, 0, R.string.export_journal);

        // Reads param of the long-pressed row. "receive_sms" is offered only for SMS and MMS rows.
        journalCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        int p = journalCursor.getInt(journalCursor.getColumnIndex("param"));
        if(p==-2 || p==-4){
            menu.add(1, 3, 0, R.string.receive_sms);
        }
    }

    @Override
    protected void onDestroy() {
        // Only statsCursor is closed here; journalCursor is closed by the managed-cursor
        // mechanism.
        if(statsCursor!=null) statsCursor.close();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

    }
}
