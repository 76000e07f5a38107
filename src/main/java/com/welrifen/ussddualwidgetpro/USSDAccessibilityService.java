/*
 * Reads the phone app's USSD dialogs through accessibility events and acts on them: it clicks
 * buttons to dismiss or send, types the next part of a multi-part code, and broadcasts the dialog
 * text to the app. onCreate loads the phone app's localized button labels, and
 * onAccessibilityEvent compares these against the dialog's buttons. Each event rebuilds the
 * button, text and edit-field lists through collectNodes, acts on them, then recycles the kept
 * nodes and clears the lists. The static awaitingAnswer, closeWindowPending and lockJobs, together
 * with flags on app, decide whether an event is handled at all and what happens to the text.
 */
package com.welrifen.ussddualwidgetpro;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class USSDAccessibilityService extends AccessibilityService {
	/**
	 * When true, the next dialog that passes the shape check has its text broadcast as a plain
	 * answer. It is cleared after every such dialog that reaches the final-dialog branch.
	 */
	static boolean awaitingAnswer = false;
	/**
	 * Expires 120 s after DataService.lastUssdTime. While set, a one-button dialog whose text
	 * equals the system MMI error text is dismissed.
	 */
	public static boolean closeWindowPending=false;
	private boolean progressBarVisible=false;
	/**
	 * buttons and mEditTexts hold live nodes that are clicked or filled later, so they stay
	 * unrecycled until the end of onAccessibilityEvent. texts holds only CharSequences.
	 */
	private ArrayList buttons=new ArrayList();
	private ArrayList texts=new ArrayList();
	private ArrayList mEditTexts=new ArrayList();
	/**
	 * Holds LockJobEntry items with the newest at the end. Answers are matched to entries starting
	 * from the end.
	 */
	public static ArrayList lockJobs = new ArrayList();
	/**
	 * These labels stay "" if the lookup in onCreate fails. hasButtonWithText treats "" as
	 * matching any button.
	 */
	private String cancelText="";
	private String mmiErrorText="";
	private String sendButtonText="";
	private String okText = "";
	private String ussdRunningText = "";
	private BroadcastReceiver clearLockJobReceiver=new ClearLockReceiver(this);
	
	/**
	 * Depth-first walk over the children of nodeInfo; the root node itself is never classified.
	 * Buttons (including the amigo.widget.AmigoButton class) and EditTexts are kept and not
	 * descended into. Non-empty TextViews add their text and are recycled. A ProgressBar only sets
	 * the flag. Any other node is treated as a container: it is walked recursively and then
	 * recycled.
	 */
	private void collectNodes(AccessibilityNodeInfo nodeInfo) {
		if (Build.VERSION.SDK_INT >= 14 && nodeInfo != null) {
			app.log(app.debugLog,"ChildCount:"+nodeInfo.getChildCount());
			for (int i = 0;i<nodeInfo.getChildCount();i++) {
				AccessibilityNodeInfo cNode = nodeInfo.getChild(i);
				if (cNode != null) {
					app.log(app.debugLog,"class:"+cNode.getClassName()+",Text:"+cNode.getText());
					CharSequence text=cNode.getText();
					if (text != null && ((cNode.getClassName()).equals(Button.class.getName())
							|| (cNode.getClassName()).equals("amigo.widget.AmigoButton"))) {
						buttons.add(cNode);
					} else if (text != null && text.length() > 0 && (cNode.getClassName()).equals(TextView.class.getName())) {
						texts.add(text);
						cNode.recycle();
					} else if ((cNode.getClassName()).equals(ProgressBar.class.getName())) {
						progressBarVisible=true;
						cNode.recycle();
					} else if ((cNode.getClassName()).equals(EditText.class.getName())) {
						mEditTexts.add(cNode);
					} else {
						collectNodes(cNode);
						cNode.recycle();
					}
				}			
			}
		}
	}

	/**
	 * An empty label returns true, so an unknown label never blocks a match. Otherwise it needs an
	 * exact text match. For example, with sendButtonText "" and cancelText "Cancel", the
	 * two-button check depends only on a "Cancel" button.
	 */
	private boolean hasButtonWithText(String text) {
		if (text.equals(""))
			return true;
		
		if (buttons==null || buttons.size()==0)
			return false; 

		for (Object obj:buttons) {
			AccessibilityNodeInfo button=(AccessibilityNodeInfo)obj;
			if (button.getText().toString().equals(text))
				return true;
		}
		
		return false;
	}
	
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    	// Once the 120 s window passes, the flag becomes false here and stays false until it is
    	// set again from outside this method. For example, if lastUssdTime was 130 s ago, the flag
    	// is dropped.
    	closeWindowPending = closeWindowPending && (System.currentTimeMillis()-DataService.lastUssdTime < 120000L);
    	if (closeWindowPending)
    		app.log(app.debugLog, "CloseWindow1="+closeWindowPending);
        // Work is done only if something is waiting (an answer, lock jobs with app.lockJob on,
        // close-window tokens, or a pending close), the reader is on and dualSimType is not 5.
        if (Build.VERSION.SDK_INT >= 14 && (awaitingAnswer || (app.lockJob && lockJobs.size()>0) || !app.closeWindow.equals("") || closeWindowPending) 
        		&& app.ussdReader && app.dualSimType!=5)
        	try { 
        	app.log(app.debugLog, "onAccessibilityEvent");
        	// The lists are cleared first as well, because an exception skips the clearing at the
        	// end of the previous event.
        	progressBarVisible=false;
        	buttons.clear();
        	mEditTexts.clear();
        	texts.clear();
			AccessibilityNodeInfo source = event.getSource();
			collectNodes(source);
			// Only the root is recycled here. The kept child nodes are separate objects and stay
			// usable.
			if (source != null)
				source.recycle();
        	
        	if (app.debugLogging) {
	        	String textsStr="";
	        	textsStr+="Texts:"+texts.size()+":";
	        	for (CharSequence text:(ArrayList<CharSequence>)texts)
	        		textsStr+=text.toString()+";";
	        	textsStr+="\nButtons:"+buttons.size()+":";
	        	for (AccessibilityNodeInfo node:(ArrayList<AccessibilityNodeInfo>)buttons)
	        		textsStr+=node.getText().toString()+";";
	        	textsStr+="\nProgressBar:"+progressBarVisible;
	        	textsStr+="\nmEditTexts:"+mEditTexts.size()+":";
	        	app.log(app.debugLog, textsStr);
        	}
        	// Treats the window as a finished USSD dialog only if it has 1 to 3 texts, the first
        	// text is not the "running" message, there are 1 or 2 buttons and no progress bar. On
        	// HTC devices it also needs either a single OK button or a Send and Cancel pair.
        	if (texts.size()>0 && texts.size()<4 && !((CharSequence)texts.get(0)).toString().contains(ussdRunningText) &&
        			buttons.size()>0 && buttons.size()<3 && !progressBarVisible && 
	        		(!Build.BRAND.equalsIgnoreCase("htc") || (buttons.size()==1 && 
	        		((AccessibilityNodeInfo)buttons.get(0)).getText().toString().equals(okText)) ||
	        		(buttons.size()==2 && hasButtonWithText(sendButtonText) && hasButtonWithText(cancelText)))
        			) {
	        		// Each text is followed by a space. For example, "Balance" and "10.00" give
	        		// "Balance 10.00 ".
	        		String str="";
	        		for (CharSequence text:(ArrayList<CharSequence>)texts) {
	        			if (text != null) {
	        				str += text.toString()+" ";
	        			}
	        		}
	        		app.log(app.debugLog,"USSDAccessibility get:"+str);
	        	
	        		final String codeToSend = app.getUssdCode(DataService.currentQueryId);
	        		
	        		boolean isHTC = Build.BRAND.toLowerCase().equals("htc");
	
		        	// The dialog is dismissed if its text contains any ";"-separated token of
		        	// app.closeWindow, or if a close is pending and the trimmed text equals the
		        	// MMI error text. This needs a single button and API 16 or later for
		        	// ACTION_CLICK.
		        	if (((!app.closeWindow.equals("") && FileUtils.containsAnyToken(str, app.closeWindow, ";"))
	        			|| (closeWindowPending && str!=null && str.trim().equals(mmiErrorText)))  
	        			&& buttons.size()==1 && Build.VERSION.SDK_INT >= 16)
		        	{
	        			app.log(app.debugLog,"CloseWindow!");
		        		((AccessibilityNodeInfo)buttons.get(0)).performAction(AccessibilityNodeInfo.ACTION_CLICK);
		        		closeWindowPending = false;
		        	} else if (codeToSend.contains("/") && DataService.subcodeIndex < codeToSend.split("/").length-1) {
		        		if (mEditTexts.size()>0 && buttons.size()==2 && Build.VERSION.SDK_INT >= 18) {
	        				int sim=app.getSimSlotForQuery(DataService.currentQueryId);
	        				app.log(app.debugLog,"Send subcode "+sim);
		        			String subcode;
		        			// The index is raised before it is read, so it points at the part that
		        			// is being sent.
		        			DataService.subcodeIndex++;
		        			subcode=codeToSend.split("/")[DataService.subcodeIndex];
		        			AccessibilityNodeInfo editText=((AccessibilityNodeInfo)mEditTexts.get(0));
		        			// Below API 21 the subcode is pasted through the clipboard. The
		        			// current clip text is saved first and written back afterwards as
		        			// plain text.
		        			if (Build.VERSION.SDK_INT < 21) {
		        				try {
		    						ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		    						String clipStr="";
		    						try {
		    							// If there is no clip, or it cannot be read, clipStr stays
		    							// "" and "" is what gets written back.
		    							clipStr = clipboard.getPrimaryClip().getItemAt(0).coerceToText(app.getInstance().getApplicationContext()).toString();
		    						} catch (Exception e) {
		    							
		    						}
		    					    ClipData clip = ClipData.newPlainText("subcode", subcode);
		    					    clipboard.setPrimaryClip(clip);
		    					    editText.performAction(AccessibilityNodeInfo.ACTION_PASTE);
		    					    clip = ClipData.newPlainText("", clipStr);
		    					    clipboard.setPrimaryClip(clip);
								} catch (Exception e) {
								}
		        			} else {
		        				try {
			        				Bundle arguments = new Bundle();
			        				arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, subcode);
			        				// ACTION_SET_TEXT is performed through
			        				// reflection, and any failure leaves the field unchanged.
			        				AccessibilityNodeInfo.class.getMethod("performAction",int.class,Bundle.class).invoke(editText, 
			        						AccessibilityNodeInfo.ACTION_SET_TEXT,arguments);
								} catch (Exception e) {
								}
		        			}
			    			// When the buttons are in Send, Cancel order, the first one is
			    			// clicked. In any other order, the second one is clicked.
			    			if (buttons.size()==2) {
			    				if (((AccessibilityNodeInfo)buttons.get(0)).getText().toString().equals(sendButtonText) && 
			    						((AccessibilityNodeInfo)buttons.get(1)).getText().toString().equals(cancelText))
			    					((AccessibilityNodeInfo)buttons.get(0)).performAction(AccessibilityNodeInfo.ACTION_CLICK);
			    				else
			    					((AccessibilityNodeInfo)buttons.get(1)).performAction(AccessibilityNodeInfo.ACTION_CLICK);
			    			}
		    			}
		        	} else {
	    			
		    			// The final dialog is closed by a click. A single button is clicked. With
		    			// a Send, Cancel pair, Cancel is clicked; otherwise the first button is
		    			// clicked.
		    			if (Build.VERSION.SDK_INT >= 16) {
		    				if (app.debugLogging) {
		    					app.log(app.debugLog, "Click button:"+((AccessibilityNodeInfo)buttons.get(0)).getText());
		    				}
		    				if (buttons.size()==1)
		    					((AccessibilityNodeInfo)buttons.get(0)).performAction(AccessibilityNodeInfo.ACTION_CLICK);
		    				else if (buttons.size()==2) {
	    						if (((AccessibilityNodeInfo)buttons.get(0)).getText().toString().equals(
	    								sendButtonText) && 
	    			    			((AccessibilityNodeInfo)buttons.get(1)).getText().toString().equals(cancelText))
	    						((AccessibilityNodeInfo)buttons.get(1)).performAction(AccessibilityNodeInfo.ACTION_CLICK);
	    						else
	    						((AccessibilityNodeInfo)buttons.get(0)).performAction(AccessibilityNodeInfo.ACTION_CLICK);	    					
	    				}
		    			}
		            	
		    			// Only non-empty text is broadcast. The broadcast is limited to this
		    			// package.
		    			if (awaitingAnswer && str!=null && !str.equals("")) {
		    					awaitingAnswer=false;
				            	Intent dialogIntent=new Intent("com.welrifen.ussd.USSD_RECEIEVE");
				            	dialogIntent.setPackage(getPackageName());
				            	dialogIntent.putExtra("USSDReader", true);
				            	dialogIntent.putExtra("answer", str);
				            	sendBroadcast(dialogIntent);
		    			} else if (!awaitingAnswer && 
				            		app.lockJob && lockJobs.size()>0) {
				            	
	    					app.log(app.debugLog,"Process LockJob,LockJob="+Arrays.toString(lockJobs.toArray()));
	    					
	    					// On API 19 and later, text split by "----------" is handed out from
	    					// the newest job backwards: part 0 goes to the last entry, part 1 to
	    					// the one before it. The count is capped at the number of jobs, so 3
	    					// parts with 2 jobs give 2 broadcasts. Newlines are removed from each
	    					// part.
	    					if (Build.VERSION.SDK_INT >= 19 && str.contains("----------")) {
	    						int len = str.split("----------").length;
	    						if (len > lockJobs.size())
	    							len = lockJobs.size();
	    						for (int i=0;i<len;i++) {
	    							Intent dialogIntent=new Intent("com.welrifen.ussd.USSD_RECEIEVE");
	    							dialogIntent.setPackage(getPackageName());
					            	dialogIntent.putExtra("USSDReader", true);
					            	dialogIntent.putExtra("LockJob", true);
					            	dialogIntent.putExtra("answer", str.split("----------")[i].replace("\n", ""));
					            	dialogIntent.putExtra("q_id",((LockJobEntry)lockJobs.get(lockJobs.size()-i-1)).queryId);
					            	dialogIntent.putExtra("q_time",((LockJobEntry)lockJobs.get(lockJobs.size()-i-1)).timestamp);
					            	sendBroadcast(dialogIntent);
	    						}
	    					} else {
						            	// Without separators, the whole text goes to the newest
						            	// job.
						            	Intent dialogIntent=new Intent("com.welrifen.ussd.USSD_RECEIEVE");
						            	dialogIntent.setPackage(getPackageName());
						            	dialogIntent.putExtra("USSDReader", true);
						            	dialogIntent.putExtra("LockJob", true);
						            	dialogIntent.putExtra("answer", str);
						            	dialogIntent.putExtra("q_id",((LockJobEntry)lockJobs.get(lockJobs.size()-1)).queryId);
						            	dialogIntent.putExtra("q_time",((LockJobEntry)lockJobs.get(lockJobs.size()-1)).timestamp);
						            	sendBroadcast(dialogIntent);
						            	// On HTC only the newest job is removed. If jobs remain,
						            	// an alarm 5 s later broadcasts ClearLockJob, and
						            	// FLAG_CANCEL_CURRENT replaces any earlier pending one.
						            	if (isHTC) {
						            		lockJobs.remove(lockJobs.size()-1);
						            		if (lockJobs.size()>0) {
									            Intent clearLockIntent=new Intent("com.welrifen.ussddualwidgetpro.ClearLockJob");
								        		PendingIntent pClearLockIntent = PendingIntent.getBroadcast(app.getInstance().getApplicationContext(), 0, clearLockIntent, PendingIntent.FLAG_CANCEL_CURRENT);
								        		app.alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+5*1000, pClearLockIntent);
						
						            		}
						            	}
	    					}
				            	
				        }
		    			
		    			// On other brands every job is dropped after one dialog, even if fewer
		    			// parts were sent than there were jobs.
		    			if (!isHTC)
			            	lockJobs.clear();
		    			
			            awaitingAnswer=false;
		        	}
        		}
        	
        	// The nodes kept by collectNodes are recycled only here, after all clicks and text
        	// actions on them are done.
        	for (AccessibilityNodeInfo node:(ArrayList<AccessibilityNodeInfo>)buttons) {
        		if (node!=null)
        			node.recycle();
        	}
        	for (AccessibilityNodeInfo editText:(ArrayList<AccessibilityNodeInfo>)mEditTexts) {
        		if (editText!=null)
        			editText.recycle();
        	}
        	progressBarVisible=false;
        	buttons.clear();
        	texts.clear();
        	mEditTexts.clear();
        	
        	app.log(app.debugLog, "onAccessibilityEventEnd");
        	} catch (Exception e) {
        		// Any exception ends handling of this event and is only logged.
        		app.log(app.debugLog, "USSDAccessibility get Error:"+e.getMessage());        		
        	};
    }
    
    /**
     * A queued lock job: the query id and the time it was added, sent back with its answer.
     */
    public static final class LockJobEntry {
    	/**
    	 * Formatted by toString for the lock-job log and sent as q_time with the answer.
    	 */
    	long timestamp;
    	int queryId;
    	public LockJobEntry(long ts,int q) {
    		timestamp=ts;
    		queryId=q;
    	}
    	
    	@Override
    	public final String toString() {
    		return "["+queryId+","+app.formatDate(timestamp)+"]";
    	}
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        try {
			// Button and dialog labels are read from the phone app so matching follows the device
			// language. If a lookup throws, the remaining strings stay "" (the running text falls
			// back to the app's own below).
			Resources mRes=getPackageManager().getResourcesForApplication("com.android.phone");
			cancelText=mRes.getString(mRes.getIdentifier("cancel", "string", "com.android.phone"));
			sendButtonText=mRes.getString(mRes.getIdentifier("send_button", "string", "com.android.phone"));
			ussdRunningText=mRes.getString(mRes.getIdentifier("ussdRunning", "string", "com.android.phone"));
			okText=mRes.getString(mRes.getIdentifier("ok", "string", "com.android.phone"));
			
			// The MMI error text comes from the framework's own "android" resources, not from the
			// phone app.
			mRes=Resources.getSystem();
			mmiErrorText=Resources.getSystem().getString(mRes.getIdentifier("mmiError", "string", "android"));
			
		} catch (Exception e) {
		}
		// Only the running text has a fallback. The other labels keep "" and then act as wildcards
		// in hasButtonWithText.
		if (ussdRunningText==null || ussdRunningText.equals(""))
			ussdRunningText=getString(R.string.ussdRunning);
        app.log(app.debugLog, "ok="+okText);
        app.log(app.debugLog, "cancel="+cancelText);
        app.log(app.debugLog, "send_button="+sendButtonText);
        app.log(app.debugLog, "ussdRunning="+ussdRunningText);

		// Listens for the action that the HTC lock-job alarm broadcasts. It is unregistered in
		// onDestroy.
		registerReceiver(clearLockJobReceiver,new IntentFilter("com.welrifen.ussddualwidgetpro.ClearLockJob"));
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	app.log(app.debugLog, "USSDAccessibility:onStartCommand");
    	// START_STICKY asks the system to recreate the service if it is killed.
    	return START_STICKY;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	app.log(app.debugLog, "USSDAccessibility:onUnbind");
        return super.onUnbind(intent);
        }

    @Override
	public void onDestroy()
	{
		unregisterReceiver(clearLockJobReceiver);
		super.onDestroy();
	}
    
    @Override
    public void onInterrupt() {
    	app.log(app.debugLog, "USSDAccessibility:onInterrupt");
    }

    @Override 
    protected void onServiceConnected() {
    	app.log(app.debugLog, "USSDAccessibility:onServiceConnected");
    	// When the service is connected while the preference screen is shown and the reader is
    	// off, pUSSDReader is saved as true. commit writes it synchronously.
    	if (PrefAct.sPrefVisible && !app.ussdReader) {
    		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(app.getInstance().getApplicationContext());
        	SharedPreferences.Editor editor=prefs.edit();
        	editor.putBoolean("pUSSDReader", true);
        	editor.commit();
    	}
    	
    	super.onServiceConnected();
    	
    	// Below API 14 the service is configured in code to receive only window-state changes from
    	// com.android.phone.
    	if (Build.VERSION.SDK_INT < 14) {
	        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
	        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
	        info.packageNames = new String[]
	        {"com.android.phone"};
	        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
	        info.notificationTimeout = 0;
	        setServiceInfo(info);
    	}
    }
}
