/*
 * Reads the device log on a background thread to recover the text of a USSD reply, then hands it
 * back by polling or by broadcast. The constructor sets the earliest accepted log time and the
 * mode, then starts run(). Modes 1 and 3 read PhoneUtils debug lines from the main buffer, and
 * mode 2 reads the radio buffer. run() stops at the first complete reply, at the end of the
 * stream, or once timeout milliseconds have passed. It then fills message and clears working, and
 * callers poll isWork() before taking getText().
 */
package com.welrifen.ussddualwidgetpro;

import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public final class UssdLogReader implements Runnable {

    /**
     * since is a time in epoch milliseconds, compared against parsed log timestamps. aMode picks
     * the log source and whether a broadcast follows.
     */
    public UssdLogReader(long since, int aMode) {

        working = false;
        mode = 0;
        mmiTime = -1;

        // process
        p = null;

        // input reader
        br = null;

        startTime = System.currentTimeMillis() - 3000;
        // 18000 ms, so reading gives up about 18 seconds after run() begins.
        timeout = 18000;
        message = "";
        mmiSession = false;

        working = false;
        ft = false;

        // Log lines stamped earlier than since are ignored in both reading modes.
        startTime = since;
        mode = aMode;

        t = new Thread(this);
        // working is set before start() so isWork() already reports true when the constructor
        // returns, even before run() is scheduled.
        working = true;
        t.start();

    }

    /**
     * Lines from "-v time" start with "MM-dd HH:mm:ss.SSS" and have no year, so the current year
     * is inserted before parsing: "09-11 00:51:34.246" becomes "09-11-<year> 00:51:34.246". The
     * pattern stops at seconds; the milliseconds after the dot are added to it. Returns -1 when the
     * line has no space or does not parse.
     */
    private static long parseTimestamp(String line)
    {
        // 09-11 00:51:34.246
        long ts = -1;
        SimpleDateFormat sdf;
        String[] data0 = line.split(" ");
        if (data0.length>1) {

            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            String date = data0[0]+"-"+year;
            date = date+" "+data0[1];
            sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            try {

                ts = sdf.parse(date).getTime();
                String[] data1 = data0[1].split("\\.");
                if (data1.length>1) {
                    ts = ts + Integer.parseInt(data1[1]);
                }

            } catch (ParseException e) {
                Log.d("USSDClass","USDD.extractimestamp exception:"+e.toString());
            }
        }
        return ts;
    }


    /**
     * True from construction until run() ends, whether it ends normally or by an exception.
     * Callers poll this and then read getText().
     */
    public final boolean isWork() {
        return working;
    }

    /**
     * Returns the text collected so far. It is empty until a reply is found, and in modes 1 and 3
     * it can still grow while reading continues.
     */
    public final String getText() {
        return message;
    }

    private long startTime = System.currentTimeMillis() - 3000;
    private long timeout = 18000;
    /**
     * cusdTag and ssTag mark reply lines in the radio buffer. The mmiTag values mark session
     * start, session end and reply text in PhoneUtils lines.
     */
    private static String cusdTag = "+CUSD:";
    private static String ssTag = "ssReleaseComplete:";
    private static String mmiTag0 = "displayMMIComplete";
    private static String mmiTag1 = "MMI code has finished running";
    private static String mmiTag2 = "USSD code has requested user input";
    private static String mmiTag3 = "- using text from MMI message: '";
    private static String mmiTag4 = "- using text from PENDING MMI message: '";
    /**
     * message and working are volatile so a polling thread sees the values written by the reader
     * thread.
     */
    private volatile String message = "";
    /**
     * Becomes true once a displayMMIComplete line at or after startTime is seen. PhoneUtils reply
     * lines are examined only after that.
     */
    private boolean mmiSession = false;
    /**
     * Holds the timestamp of the last displayMMIComplete line seen, or -1 before any.
     */
    private long mmiTime = -1;

    private Thread t;
    private volatile boolean working = false;
    private boolean ft = false;
    private int mode = 0;

    // process
    private Process p = null;

    // input reader
    private BufferedReader br = null;


    @Override
    public final void run() {
        // read log
        // -b radio
        // -b main *:S PhoneUtils:D
        message = "";
        mmiSession = false;

        p = null;
        br = null;
        // The deadline fe is fa plus timeout. It is checked after each line, and at the deadline the
        // logcat process is destroyed, which ends a readLine that waits on a silent log.
        long fa = System.currentTimeMillis();
        Timer deadline = new Timer();

        try {

            // Any other mode starts no process, so creating the reader below throws and run() ends
            // through the catch with no text.
            if (mode == 3 || mode == 1) {
                p = Runtime.getRuntime().exec("logcat -v time -b main *:S PhoneUtils:D");
            } else if (mode == 2){
                p = Runtime.getRuntime().exec("logcat -v time -b radio");
            }

            br = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            deadline.schedule(new TimerTask() {
                @Override
                public void run() {
                    p.destroy();
                }
            }, timeout);

            String line=null;

            // MMI message text found
            boolean ok = false;

            long fe = fa + timeout;

            if ((mode == 3 || mode == 1)) {
                // get mmi time
                while ((line = br.readLine())!=null && System.currentTimeMillis() < fe) {
                    // 19 is the length of the "MM-dd HH:mm:ss.SSS " prefix, so only lines with
                    // content after the timestamp are examined.
                    if (line.length()>19) {
                        // Each displayMMIComplete line updates mmiTime, but only one stamped at or
                        // after startTime opens the session. An older line leaves the session as
                        // it was.
                        if (line.contains(mmiTag0)) {
                            mmiTime = parseTimestamp(line);
                            if (mmiTime >= startTime) {
                                mmiSession = true;
                            }
                        } else if (mmiSession) {
                            // Either end marker stops reading and keeps whatever text has been
                            // collected.
                            if (line.contains(mmiTag1) ||
                                line.contains(mmiTag2)) {
                                break;
                            } else if (line.contains("D/PhoneUtils")) {
                                long t = parseTimestamp(line);
                                // Log timestamps are also checked against the wall-clock deadline
                                // fe, so lines stamped after it are skipped.
                                if (t>=startTime && t<=fe) {
                                    // Once a line holds an MMI text marker, ok stays true. Later
                                    // PhoneUtils lines in the session are then appended too, with
                                    // no separator.
                                    if (line.contains(mmiTag3)
                                            || line.contains(mmiTag4)) {
                                        ok = true;
                                    }
                                    // For "D/PhoneUtils( 123): - using text from MMI message:
                                    // 'Balance 10'", the part after "): " loses the marker and the
                                    // quotes, which leaves "Balance 10".
                                    String[] data = line.split("\\): ");
                                    if (data.length > 1 && ok) {
                                        message = message + data[1].replace(mmiTag3, "").replace(mmiTag4, "").replace("'", "").trim();
                                        app.log(app.debugLog,"FIND USSD: "+(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(parseTimestamp(line))));
                                        app.logTimed(app.traceLog,"FIND USSD: "+(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(parseTimestamp(line)))+" "+System.currentTimeMillis()+line);
                                        app.logTimed(app.traceLog,"msg="+message);
                                    }
                                }
                            }
                        } // session
                    }
                }
            }
            else if (mode == 2) {
                // modem
                long t;
                // The time check follows readLine, so a line read after the deadline is discarded.
                while ((line = br.readLine())!=null && System.currentTimeMillis() < fe) {
                    // cusd
                    if (line.contains(cusdTag) && (t = parseTimestamp(line))>=startTime
                            && t<=fe) {
                        // The reply is the second comma-separated field with quotes removed. For
                        // example, +CUSD: 0,"00480069",15 yields 00480069.
                        String[] data = line.split(",");
                        if (data.length > 1) {
                            String hex = data[1].trim().replace("\"", "").replace("'", "");
                            if (FileUtils.isHexString(hex)) {
                                // If isHexString accepts the field, a leading '0' selects UTF-16
                                // decoding and any other first character selects UTF-8. Text that
                                // is not hex is kept as written.
                                if (hex.charAt(0) == '0') {
                                    hex = FileUtils.hexToUtf16(hex);
                                } else {
                                    hex = FileUtils.hexToUtf8(hex);
                                }
                            }
                            message = hex;
                            app.log(app.debugLog,"FIND USSDAT: "+(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(parseTimestamp(line))));
                            app.logTimed(app.traceLog,"FIND USSDAT: "+(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(parseTimestamp(line)))+ " "+line);
                        }
                        // The first +CUSD line inside the time window ends reading, even when it
                        // has no second field and sets no text.
                        break;
                    }
                    // ss
                    else if (line.contains(ssTag) && (t = parseTimestamp(line))>=startTime
                            && t<=fe) {
                        String[] data = line.split("\\): ");
                        if (data.length > 1) {
                            // The ss reply is the first comma field after the tag, and it is
                            // always decoded as UTF-16.
                            message = FileUtils.hexToUtf16(data[1].trim().replace(ssTag,"").trim().split(",")[0].trim());
                            app.log(app.debugLog,"FIND USSD2: "+(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(parseTimestamp(line))));
                        }
                        break;
                    }
                }

            } // modem

            working = false;

        } catch (Exception e) {
            Log.d("USSDClass","Exception:"+e.toString());
        } finally {
            // Cancelling the timer stops a pending destroy when reading ended early. The process
            // is destroyed below in any case.
            deadline.cancel();
            working = false;
            // The broadcast goes out only for a non-empty result and only in modes 1 and 2. Mode 3
            // leaves the text for getText().
            if (!message.equals("")) {
                app.logTimed(app.traceLog,"sendBroadcast");
                if (mode == 1 || mode == 2) {
                    // The intent carries no text, only the USSDLog flag set to true.
                    Intent broadcastIntent = new Intent("com.welrifen.ussd.USSD_RECEIEVE");
                    broadcastIntent.putExtra("USSDLog", true);
                    app.getInstance().getApplicationContext().sendBroadcast(broadcastIntent);
                    app.log(app.debugLog,"Send Broadcast");
                }
            }
            // br or p is null when startup failed. The exceptions this causes are caught here so
            // cleanup finishes.
            try {
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                p.destroy();
            } catch (Exception e) {
            }
        }
    }

}
