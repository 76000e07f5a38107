/*
 * Notification listener that reads the text of posted notifications for two purposes. Within five
 * seconds after lastPostTime, a notification from targetPackage whose flattened text matches
 * targetText, or any notification from it if targetText is empty, is cancelled. Independently, on
 * API 19 and up, every type-2 row of tbUSSDQuery whose per-query preferences name the posting
 * package gets its filter applied. Matching text is logged through DataService and stored as
 * parameters, and the notification is cancelled if any matching query has pDeletePush set. Text is
 * read from the notification extras, with a fallback that inflates the notification's RemoteViews
 * and collects their TextViews.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;

public class NLS extends NotificationListenerService {

	/**
	 * Window in ms after lastPostTime during which notifications from targetPackage are candidates
	 * for cancelling.
	 */
	private long timeoutMillis = 5000L;
	
    String targetPackage = "";
    String targetText = "";
	long lastPostTime = 0;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens only while the service
	 * exists.
	 */
	private BroadcastReceiver cancelReceiver = new CancelSmsReceiver(this);
	
    /**
     * Copies a Spanned into a SpannableStringBuilder so the caller's text is left unaltered, then
     * removes text-appearance, foreground-colour and background-colour spans. Null is returned
     * unchanged, and a plain String passes through as it is, since it is not Spannable.
     */
    private static CharSequence stripSpans(CharSequence cs){
	    if (cs == null)
	        return cs;

	    if (cs instanceof Spanned)
	        cs = new SpannableStringBuilder(cs);

	    if (cs instanceof Spannable){
	        Spannable span = (Spannable)cs;
	        CharacterStyle[] ss = span.getSpans(0, span.length(), TextAppearanceSpan.class);
	        for (CharacterStyle style : ss)
	            span.removeSpan(style);

	        ss = span.getSpans(0, span.length(), ForegroundColorSpan.class);
	        for (CharacterStyle style : ss)
	            span.removeSpan(style);

	        ss = span.getSpans(0, span.length(), BackgroundColorSpan.class);
	        for (CharacterStyle style : ss)
	            span.removeSpan(style);
	    }

	    return cs;
	}	
	
	/**
	 * Joins title, big title, info, sub and summary text, then body text, then big text only if it
	 * differs from the body, then inbox-style lines with blanks skipped, one per line. For
	 * example, title "Bank" and text "Balance 10" give "Bank\nBalance 10". An exception is logged
	 * and the text gathered so far is returned, so the result is never null.
	 */
	@SuppressWarnings("unchecked")
	public static String getNotificationText(Notification notification, Context context, String pkg) {
		String notText = "";
		try {
			Bundle extras = notification.extras;
			if (extras != null){
				// Every extra is dumped only when debug logging is on, since this walks the whole
				// bundle.
				if(app.debugLogging){
					String s = "";
					for (String key: extras.keySet())
					{
						s += key + ":" + (extras.get(key) != null ? extras.get(key).toString() : null) + "\n";
					}
					app.log(app.debugLog, "Extras:" + s);
				}
				CharSequence extraTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
				if(extraTitle != null) notText = notText + extraTitle + "\n";
				CharSequence extraTitleBig = extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
				if(extraTitleBig != null) notText = notText + extraTitleBig + "\n";
				CharSequence extraInfoText = extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
				if(extraInfoText != null) notText = notText + extraInfoText + "\n";
				CharSequence extraSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
				if(extraSubText != null) notText = notText + extraSubText + "\n";
				CharSequence extraSummaryText = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
				if(extraSummaryText != null) notText = notText + extraSummaryText + "\n";
				
				CharSequence text = NLS.stripSpans(extras.getCharSequence(Notification.EXTRA_TEXT));
				if (text != null) notText = notText + text + "\n";
					
				CharSequence bigtext = NLS.stripSpans(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
				// Comparing against the stripped body keeps the same message from appearing twice
				// when the big text repeats it.
				if (bigtext != null && !TextUtils.equals(bigtext, text)) notText = notText + bigtext+ "\n";
			
				CharSequence[] charTextArray = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
				if (charTextArray != null && charTextArray.length > 0) {
					StringBuilder b = new StringBuilder();
					for (CharSequence charSequence : charTextArray) {
						if (!TextUtils.isEmpty(charSequence)) {
							b.append(charSequence.toString());
							b.append('\n');
						}
					}
					// trim() drops the final newline of the inbox lines, and they follow directly
					// after the preceding text's newline.
					notText +=b.toString().trim();
				}
			}
			// Empty text means the extras held nothing usable, so the rendered views are tried
			// instead.
			if(notText.equals("")){
				try{
					notText = loadTextFromView(context, notification, pkg);
				}catch (Exception e){
					app.log(app.debugLog, "E loadFromView:"+e.getMessage() + "-" + e.getCause());
				}
			}
			// Only one trailing newline is removed; inner line breaks remain, and callers replace
			// them with spaces.
			if(notText.endsWith("\n"))
				notText = notText.substring(0,notText.length()-1);
		} catch (Exception e) {
			app.log(app.debugLog, "E getText:"+e.getMessage() + "-" + e.getCause());
		}
		return notText;
	}	
	
	/**
	 * Rebuilds the notification layout inside a restricted context of the posting package,
	 * preferring the big view over the normal one, and reads its TextViews. Returns an empty
	 * string if the package context cannot be created or the layout fails to inflate or apply.
	 */
	private static String loadTextFromView(Context context, Notification notification, String pkg) {
		Context pkgCWrapper = null;
		try {
			pkgCWrapper = context.createPackageContext(pkg, Context.CONTEXT_RESTRICTED);
		} catch (Exception e) {
		}
		String notText = "";
		if (pkgCWrapper != null) {
			RemoteViews views = (notification.bigContentView == null) ? notification.contentView: notification.bigContentView;			
			LayoutInflater localInflater = (LayoutInflater) pkgCWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// inflate the layout
			ViewGroup localView;
			try{
				localView = (ViewGroup)localInflater.inflate(views.getLayoutId(), null);
				views.reapply(pkgCWrapper, localView);			
			}catch (Exception e){
				return "";
			}
			// collect all views
			ViewCollector vc = new ViewCollector(TextView.class);
			ArrayList allViews = vc.collectViews(localView);
			
			// drop the last clickable or invisible view from the list
			for (int i = allViews.size() - 1; i >= 0; i--) {
				TextView itm = (TextView) allViews.get(i);
				if (itm.isClickable() || itm.getVisibility() != View.VISIBLE) {
					allViews.remove(i);
					break;
				}
			}
			// Views whose text size equals the app's notify_text_size dimension are discarded. So
			// are blank texts and clock-like texts such as "9:05" or "12:30 PM", which the second
			// pattern matches.
			float textSizePt = context.getResources().getDimension(R.dimen.notify_text_size);
			// Iterating from the end lets remove(i) run without skipping the element that shifts
			// into index i.
			for (int i = allViews.size() - 1; i >= 0; i--) {
				TextView itm = (TextView) allViews.get(i);
				String textView = itm.getText().toString();
				if (itm.getTextSize() != textSizePt && !textView.matches("^(\\s*|)$") && !textView.matches("^\\d{1,2}:\\d{1,2}(\\s?\\w{2}|)$")) {
				} else
					allViews.remove(i);
			}
			if (allViews.size() ==0) return "";
			CharSequence[] lines = new CharSequence[allViews.size()]; 
			for (int i = 0; i < allViews.size(); i++) {
				lines[i] = ((TextView)allViews.get(i)).getText();
			}
			if (lines != null && lines.length > 0) {
				StringBuilder b = new StringBuilder();
				for (CharSequence charSequence : lines) {
					if (!TextUtils.isEmpty(charSequence)) {
						b.append(charSequence.toString());
						b.append('\n');
					}
				}
				notText += b.toString().trim();	
			}
		}
		return notText;
	}	
	
	/**
	 * Depth-first collector of views whose class is viewClass or a subclass of it; a matching view
	 * group is added without descending into it. Results accumulate in one list across calls, so
	 * reusing an instance keeps earlier results.
	 */
	static final class ViewCollector {
		private final Class viewClass;
		private final ArrayList views;

		public ViewCollector(Class clazz) {
			views = new ArrayList();
			viewClass = clazz;
		}

		public final ArrayList collectViews(ViewGroup viewgroup) {
			int i = viewgroup.getChildCount();
			for (int j = 0; j < i; j++) {
				View view = viewgroup.getChildAt(j);
				if (view != null) {
					if (viewClass.isAssignableFrom(view.getClass())) {
						views.add(view);
					} else if (view instanceof ViewGroup) {
						collectViews((ViewGroup) view);
					}
				}
			}
			return views;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.cancelReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter cancelFilter = new IntentFilter();
		cancelFilter.addAction("com.welrifen.ussddualwidget.cancelSMSNotification");
		registerReceiver(this.cancelReceiver, cancelFilter);
		app.log(app.debugLog, "NLS onCreate");
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		app.log(app.debugLog, "onNotificationPosted:"+sbn.getId()+","+sbn.getPackageName()+","+sbn.getTag());
		
		// Cancelling is armed only for timeoutMillis after lastPostTime; while lastPostTime is
		// still 0, this branch never runs.
		if(System.currentTimeMillis() - lastPostTime < timeoutMillis){
			if(sbn.getPackageName().equals(targetPackage)){
					String notificationText = getNotificationText(sbn.getNotification(), getApplicationContext(), sbn.getPackageName());
					// Line breaks and non-breaking spaces become plain spaces so the filter sees a
					// single line.
					notificationText = notificationText.replace("\n", " ").replace("\r", " ").replace("\u00a0", " ");
				
					app.log(app.debugLog,sbn.getId()+","+notificationText);

					// Before API 21, cancellation uses package, tag and id; from API 21 on, it
					// uses the notification key.
					if (targetText.equals("") || FileUtils.matchesFilter(notificationText, targetText)) {
						if(Build.VERSION.SDK_INT < 21) {
							cancelNotification(targetPackage, sbn.getTag(), sbn.getId());
						}else{
							cancelNotification(sbn.getKey());
						}
						app.log(app.debugLog, "Canceled!");
					}
			}
		}
		if (Build.VERSION.SDK_INT >= 19) {
			boolean deletePush = false;
			// Each push-type query (type 2) whose pPushPkg equals the posting package is checked
			// against its own pFilter.
			Cursor qc = app.dataDb.rawQuery("select * from tbUSSDQuery where type=2", null);
			if (qc != null && qc.moveToFirst()) {
				do {
					int id = qc.getInt(0);
					String qPref = "q_" + String.valueOf(id);
					final SharedPreferences prefs = app.getInstance().getApplicationContext().getSharedPreferences(qPref, Context.MODE_PRIVATE);
					if(prefs.getString("pPushPkg", "").equals(sbn.getPackageName())){
						String notificationText = NLS.getNotificationText(sbn.getNotification(), getApplicationContext(), sbn.getPackageName());
						notificationText = notificationText.replace("\n", " ").replace("\r", " ").replace("\u00a0", " ");
						app.log(app.debugLog, "NotText="+notificationText);

						long insertedDate = System.currentTimeMillis();
						// aId is declared per row, so each matching query inserts its own
						// answer-log entry and links its parameters to that id.
						long aId = -1;
						String fltr = prefs.getString("pFilter", "");

						if (FileUtils.matchesFilter(notificationText, fltr)){
							// Update parameters
							app.log(app.debugLog, "Process NOT, q_id="+String.valueOf(id));
							app.log(app.debugLog, "before InsertParams");
							if(aId == -1) aId = DataService.insertAnswerLog(insertedDate, notificationText, 2);
							DataService.insertParams(id, notificationText, insertedDate, aId, 1);
							app.log(app.debugLog, "after InsertParams");
							// Once any matching query asks for deletion, deletePush stays true for
							// the rest of the loop; the cancel happens after the cursor is closed,
							// at most once per notification.
							if(deletePush || prefs.getBoolean("pDeletePush", false)) {
								deletePush=true;
							}
						}
					}
				} while (qc.moveToNext());
			}
			qc.close();
			if(deletePush){
				if(Build.VERSION.SDK_INT < 21) {
					cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
				}else{
					cancelNotification(sbn.getKey());
				}
			}
		}
	}	

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}
}
