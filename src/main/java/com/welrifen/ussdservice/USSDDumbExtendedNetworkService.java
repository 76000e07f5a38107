/*
 * Bound service that hands the system its IExtendedNetworkService binder. The binder keeps state
 * in static fields. ":ON;)" arms it and ":OFF;(" disarms it. While armed, the next other message
 * is stored in mRetVal, broadcast, and returned as null. ":RETVAL;(" then returns the stored
 * message. setMmiString records the number that getMmiRunningText may report.
 */
package com.welrifen.ussdservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.internal.telephony.IExtendedNetworkService;
import com.welrifen.ussddualwidgetpro.R;
import com.welrifen.ussddualwidgetpro.app;

public class USSDDumbExtendedNetworkService extends Service {

    
    /**
     * Static, so it is visible without an instance; it is set on a bind with the SVC action and
     * never cleared in this class.
     */
    public static boolean ussdBind = false;

   @Override
      public IBinder onBind(Intent intent) {
	 if (intent.getAction().equalsIgnoreCase(SVC)) {
             ussdBind = true;
	}
	 app.log(app.ussdLog, "onBind" + intent.toString());
	 app.log(app.appLog, "onBind" + intent.toString());

      return mBinder;
   }
   
   @Override
   public void onCreate() {
	   super.onCreate();
	    app.log(app.ussdLog, "onCreate");
   }
   
   @Override
   public void onDestroy() {
	   super.onDestroy();
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
       // START_STICKY asks the system to recreate the service after it is killed.
       return START_STICKY;
   }
   
   @Override
   public boolean onUnbind(Intent intent) {
	    app.log(app.ussdLog, "onUnbind" + intent.toString());
       return super.onUnbind(intent);
   }
   
   @Override
   public void onRebind(Intent intent) {
       app.log(app.ussdLog, "onRebind");
       super.onRebind(intent);
   }
   
   
   public IBinder asBinder() {
       app.log(app.ussdLog, "asBinder");
       return mBinder;
   }
   
 // This is a stub for the IExtendedNetworkService interface
    // methods with simple implementations.
    public static final String LOG_STAMP = "*USSDTestExtendedNetworkService bind successfully*";
    public static final String TAG = "mdnsoftussdservice";
    private static final String SVC = "com.android.ussd.IExtendedNetworkService";
    public static final String MAGIC_ON = ":ON;)";
    public static final String MAGIC_OFF = ":OFF;(";
    public static final String MAGIC_RETVAL = ":RETVAL;(";
    public static final String ACTION_USSD_RECEIEVE = "com.welrifen.ussd.USSD_RECEIEVE";
    /**
     * Static, so the armed state and the captured message are shared across service instances.
     */
    static boolean mActive = false;
    static CharSequence mRetVal = null;
    private Context mContext = null;
    String mnumber = "";
    
    public static final String URI_SCHEME = "ussd";
    public static final String URI_AUTHORITY = "com.welrifen";
    public static final String URI_PATH = "/";
    public static final String URI_PAR = "return";
    public static final String URI_PARON = "on";
    public static final String URI_PAROFF = "off";

    private final IExtendedNetworkService.Stub mBinder = new IExtendedNetworkService.Stub(){
        public void clearMmiString() {
            app.log(app.ussdLog, "clearMmiString");
	}
        public CharSequence getMmiRunningText() {
        	 app.log(app.ussdLog, "getMmiRunningText");
        	 sendBroadcast(new Intent("ACTION_getMmiRunningText"));
        	 // The localised running text is returned when dualSimType is 4 or 5 or the binder is
        	 // disarmed. If that string's value is literally "ussdRunning", the number is returned
        	 // instead.
        	 if((app.dualSimType == 5 || app.dualSimType == 4) || !mActive)
        	 {
        		 if(getString(R.string.ussdRunning).equals("ussdRunning"))
            		 return mnumber;
        		 else
        			 return getString(R.string.ussdRunning);
        	 }
        	 else
        	 {
        		 	return mnumber;
	        }
	}
    public CharSequence getUserMessage(CharSequence text) { 
    	
    	String szText = text.toString();
    	app.log(app.ussdLog, "getUserMessage:"+szText);
    	if (MAGIC_ON.contentEquals(text)){
    	    mActive = true;
    	    app.log(app.ussdLog, "control: ON");
    	}else if (MAGIC_OFF.contentEquals(text)){
    	    mActive = false;
    	    app.log(app.ussdLog, "control: OFF");
    	}else if (MAGIC_RETVAL.contentEquals(text)){
    	    // Disarms and returns whatever was captured last, which is null if nothing has been
    	    // captured.
    	    mActive = false;
    	    text = mRetVal;
    	    app.log(app.ussdLog, "control: return");
    	}else{
    	    // While disarmed, text passes through unchanged, except that messages containing MMI
    	    // are dropped when app.inputBoxAnswer is set.
    	    if (!mActive){
    		app.log(app.ussdLog, "getUserMessage deactivated: " + text);
    		// while deactivated, MMI messages are suppressed when the flag is set
    		if(text.toString().contains("MMI") && app.inputBoxAnswer)
    			text = null;
    		return text; // deactivated
    	    }
    	    // Disarming before storing means each ON captures at most one message.
    	    mActive = false;
    	    // keep the message for a later RETVAL request and announce it
    	    mRetVal = text;
    	    // The literal matches ACTION_USSD_RECEIEVE.
    	    sendBroadcast(new Intent("com.welrifen.ussd.USSD_RECEIEVE"));
    	    text = null;
    	}
    		return text;
    }
    public void setMmiString(String number) {
		   // Not static, unlike mActive, so the number belongs to this service instance.
		   mnumber = number;
		   app.log(app.ussdLog, "setMmiString: " + number);
    }
    };

}
