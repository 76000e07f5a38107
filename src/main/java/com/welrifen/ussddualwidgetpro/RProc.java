package com.welrifen.ussddualwidgetpro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Helpers for a separate process entered through main(). Hidden telephony APIs are reached by
 * reflection, and every failure is swallowed, so callers get -1, null or no effect instead of an
 * exception.
 */
public class RProc {
	public static Context mContext = null;
	public static PrintWriter flog=null;

	/**
	 * Writes one timestamped line and flushes at once, so the line survives if the process ends
	 * right after. A null writer makes this a no-op.
	 */
	public static void Log(PrintWriter out,String s){
		if (out != null)
			try {
				out.println(timestamp() + " :" + s);
				out.flush();
			} catch (Exception e) {
			}
		
	}
	
	/**
	 * Builds a new formatter on each call. SimpleDateFormat is not thread-safe, so a shared
	 * instance would need locking.
	 */
	public static String timestamp(){
		SimpleDateFormat fm=new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return fm.format(System.currentTimeMillis());
	}
	
	/**
	 * Recomputes the message count, read flag, snippet, date and attachment flag of one thread
	 * from the sms and pdu tables. Ids of 0 or less are ignored. id is a long, so it enters the
	 * SQL as digits only.
	 */
	public static void UpdateThread(long id,SQLiteDatabase db) {
		if (id > 0)
			try {
				// pdu dates are multiplied by 1000 before the union with sms, so rows from both
				// tables sort on one scale for snippet and date.
				db.execSQL("UPDATE threads SET  message_count = (SELECT COUNT(sms._id) FROM sms LEFT JOIN threads       ON threads._id = thread_id      WHERE thread_id ="
						+ id
						+ "  AND sms.type != 3) +      (SELECT COUNT(pdu._id) FROM pdu LEFT JOIN threads ON threads._id = thread_id  WHERE thread_id ="
						+ id
						+ " AND (m_type=132 OR m_type=130 OR m_type=128)  AND msg_box != 3) ,read =     CASE (SELECT COUNT(*) FROM sms WHERE read = 0 AND thread_id = "
						+ id
						+ ") + (SELECT COUNT(*)          FROM pdu          WHERE read = 0            AND thread_id = "
						+ id
						+ "    AND (m_type=132 OR m_type=130 OR m_type=128))       WHEN 0 THEN 1      ELSE 0    END   ,snippet =    (SELECT snippet FROM     (SELECT date * 1000 AS date, sub AS snippet, thread_id FROM pdu WHERE m_type=132 OR m_type=130 OR m_type=128      UNION SELECT date, body AS snippet, thread_id FROM sms)    WHERE thread_id ="
						+ id
						+ " ORDER BY date DESC LIMIT 1)  ,snippet_cs =    (SELECT snippet_cs FROM     (SELECT date * 1000 AS date, sub_cs AS snippet_cs, thread_id FROM pdu WHERE m_type=132 OR m_type=130 OR m_type=128      UNION SELECT date, 0 AS snippet_cs, thread_id FROM sms)    WHERE thread_id="
						+ id
						+ " ORDER BY date DESC LIMIT 1) ,date =    (SELECT date FROM        (SELECT date * 1000 AS date, thread_id FROM pdu          WHERE  (thread_id = "
						+ id
						+ ")          UNION SELECT date, thread_id FROM sms          WHERE thread_id = "
						+ id
						+ ")      WHERE thread_id = "
						+ id
						+ " ORDER BY date DESC LIMIT 1) ,has_attachment=case when exists (SELECT pdu.thread_id FROM part JOIN pdu      WHERE  pdu.thread_id="
						+ id
						+ "  and part.ct != 'text/plain' AND part.ct != 'application/smil'      AND part.mid = pdu._id)then 1 else 0 end WHERE threads._id ="
						+ id);
			} catch (Exception e) {
			}
	}

	/**
	 * API 21 declares these hidden methods with a long id and later levels with an int. Below 21 m
	 * stays null, and the call ends in the catch with no effect.
	 */
	public static void activateSubId(int sub) {
		try {
			Class<?> subscriptionManager = Class
					.forName("android.telephony.SubscriptionManager");
			Method m = null;
			if (Build.VERSION.SDK_INT == 21)
				m = subscriptionManager.getMethod("activateSubId", long.class);
			else if (Build.VERSION.SDK_INT > 21)
				m = subscriptionManager.getMethod("activateSubId", int.class);

			m.invoke(null, sub);
		} catch (Exception e) {
		}
	}

	public static void deactivateSubId(int sub) {
		try {
			Class<?> subscriptionManager = Class
					.forName("android.telephony.SubscriptionManager");
			Method m = null;
			if (Build.VERSION.SDK_INT == 21)
				m = subscriptionManager.getMethod("deactivateSubId",
						long.class);
			else if (Build.VERSION.SDK_INT > 21)
				m = subscriptionManager.getMethod("deactivateSubId",
						int.class);

			m.invoke(null, sub);
		} catch (Exception e) {
		}
	}

	/**
	 * Tries the older method name first, then the later one. On API 21 the result is a Long
	 * narrowed to int. Returns -1 when neither method exists or the call fails.
	 */
	public static int getDefaultDataSubId() {
		try {
			Class<?> subscriptionManager = Class
					.forName("android.telephony.SubscriptionManager");
			Method m = null;
			try {
				m = subscriptionManager.getMethod("getDefaultDataSubId");
			} catch (Exception e4) {
				try {
					m = subscriptionManager
							.getMethod("getDefaultDataSubscriptionId");
				} catch (Exception e3) {

				}
			}
			if (Build.VERSION.SDK_INT == 21)
				return (int) (long) ((Long) m.invoke(null));
			else if (Build.VERSION.SDK_INT > 21)
				return (int) ((Integer) m.invoke(null));
		} catch (Exception e) {
		}

		return -1;
	}

	/**
	 * Uses the same lookup order and -1 fallback as getDefaultDataSubId().
	 */
	public static int getDefaultVoiceSubId() {
		try {
			Class<?> subscriptionManager = Class
					.forName("android.telephony.SubscriptionManager");
			Method m = null;
			try {
				m = subscriptionManager.getMethod("getDefaultVoiceSubId");
			} catch (Exception e6) {
				try {
					m = subscriptionManager
							.getMethod("getDefaultVoiceSubscriptionId");
				} catch (Exception e5) {

				}
			}
			if (Build.VERSION.SDK_INT == 21)
				return (int) (long) ((Long) m.invoke(null));
			else if (Build.VERSION.SDK_INT > 21)
				return (int) ((Integer) m.invoke(null));
		} catch (Exception e) {
		}

		return -1;
	}

	/**
	 * Returns -1 below API 21 or when the slot has no active subscription.
	 */
	static int getSubBySlot(int slot) {
		int sub = -1;
		if (Build.VERSION.SDK_INT == 21)
			sub = getSubBySlot_21(slot);
		else if (Build.VERSION.SDK_INT > 21)
			sub = getSubBySlot_22(slot);

		
		return sub;
	}

	/**
	 * On API 21 the list entries expose subId and slotId as fields. The first entry whose slot
	 * matches wins.
	 */
	static int getSubBySlot_21(int slot) {
		try {
			Class<?> subscriptionManager = Class
					.forName("android.telephony.SubscriptionManager");

			Method m = subscriptionManager.getMethod("getActiveSubInfoList");

			Object o = m.invoke(null);
			int count = (int) (Integer) o.getClass().getMethod("size")
					.invoke(o);
			for (int i = 0; i < count; i++) {

				Object si = o.getClass().getMethod("get", int.class)
						.invoke(o, i);

				long mSubId = si.getClass().getField("subId")
						.getLong(si);
				int mSlotId = si.getClass().getField("slotId")
						.getInt(si);
				if (mSlotId == slot)
					return (int) mSubId;

			}
		} catch (Exception e) {
		}

		return -1;

	}

	/**
	 * Needs mContext to be set first. With it null, or with no active SIM in the slot, the result
	 * stays -1.
	 */
	static int getSubBySlot_22(int slot) {
		int sub = -1;
		try {
			Class<?> subscriptionManager = Class
					.forName("android.telephony.SubscriptionManager");
			Method m = subscriptionManager.getMethod("from", Context.class);

			Object sm = m.invoke(null, mContext);
			m = subscriptionManager.getMethod("getActiveSubscriptionInfoForSimSlotIndex",
					int.class);
			Object sri = m.invoke(sm, slot);
			sub = (Integer) sri.getClass().getMethod("getSubscriptionId").invoke(sri);
		} catch (Exception e) {
		}
		return sub;
	}

	/**
	 * Binds the "phone" system service through ITelephony.Stub.asInterface. Returns null if the
	 * service or the Stub class is not found.
	 */
	static Object getTeleService() {
		Object iTel = null;
		try {
			Object ss = Class.forName("android.os.ServiceManager")
					.getMethod("getService", String.class)
					.invoke(null, "phone");

			Class<?> itclass = Class
					.forName("com.android.internal.telephony.ITelephony");
			
			Class<?>[] classes = itclass.getDeclaredClasses();
			Class<?> stub = null;
			for (Class<?> s : classes) {
				
				if (s.getSimpleName().equals("Stub")) {
					stub = s;
					break;
				}
			}
			if (stub != null) {
				Method m = stub.getDeclaredMethod("asInterface",
						Class.forName("android.os.IBinder"));
				iTel = m.invoke(null, ss);
			}
		} catch (Exception e) {
		}

		return iTel;
	}

	/**
	 * args[1] holds the command code; args[0] is not read. 51 sets mobile data (args[2] is the sub
	 * id, args[3] 1 means on). 52 restarts the SIM subscriptions. 53 chooses the outgoing call
	 * account. 100 deletes one SMS and refreshes its thread.
	 */
	public static void main(String[] args) {

		int com = Integer.parseInt(args[1]);

		if (com == 51)
			setDataEnabled(Integer.parseInt(args[2]), Integer.parseInt(args[3]) == 1);

		if (com == 52) {

			// The defaults are captured before the restart so they can be restored after it.
			int sub = getDefaultVoiceSubId();
			int subd =getDefaultDataSubId();

			// A main looper is prepared before ActivityThread.systemMain() creates the system
			// context that is stored in mContext.
			Looper.prepareMainLooper();
			try {
				Class<?> clazz = Class.forName("android.app.ActivityThread");
				Method m = clazz.getMethod("systemMain");
				Object o = m.invoke(null);
				m = o.getClass().getMethod("getSystemContext");
				mContext = (Context) m.invoke(o);
			} catch (Exception e3) {

			}
			// Slot 0 stays off for 10 s before it is reactivated.
			deactivateSubId(getSubBySlot(0));
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e2) {}

			activateSubId(getSubBySlot(0));
			int s = getSubBySlot(1);
			// Slot 1 is only cycled when its sub id is above 0, and the saved defaults are
			// restored only in that case.
			if (s > 0) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e2) {}
				deactivateSubId(getSubBySlot(1));
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e2) {}
				activateSubId(getSubBySlot(1));
				
				if (sub != -1)setDefaultVoiceSubId (sub);
				if (subd != -1)setDefaultDataSubId (subd);
			}

		}

		if (com == 53) {
			Looper.prepareMainLooper();
			try {
				Class<?> clazz = Class.forName("android.app.ActivityThread");
				Method m = clazz.getMethod("systemMain");
				Object o = m.invoke(null);
				m = o.getClass().getMethod("getSystemContext");
				mContext = (Context) m.invoke(o);
			} catch (Exception e3) {

			}
			setUserSelectedOutgoingPhoneAccount(Integer.parseInt(args[2]));

		}


		if (com == 100) {
			try {
				// The ids are parsed as int, so larger values throw NumberFormatException and end
				// in the logging catch.
				long id = Integer.parseInt(args[2]);
				long tid = Integer.parseInt(args[3]);
				SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user_de/0/com.android.providers.telephony/databases/mmssms.db", null, SQLiteDatabase.OPEN_READWRITE);

				db.execSQL("update sms set read=1, seen=1 where _id=" + String.valueOf(id));
				db.execSQL("delete from sms where _id=" + String.valueOf(id));
				// The thread row is refreshed after the delete so its counts and snippet no longer
				// include the removed message.
				UpdateThread(tid, db);

				if (db != null)
					db.close();

			} catch (Exception e) {
				// The log file is opened, in append mode, only on failure.
				try {
					flog = new PrintWriter(new OutputStreamWriter( new FileOutputStream("/data/data/com.welrifen.ussddualwidgetpro/files/RSQL.txt", true)));
				} catch (Exception e1) {
				}
				Log(flog,"E:" + e.getMessage()+","+ e.getCause());
			}

		}
	}

	public static void setDataEnabled(int sub, boolean enabled) {

		try {
			Object tele = getTeleService();
			Method m = null;

			// API 21 takes the sub id as a long. Every other level, including those below 21, uses
			// int.
			if (Build.VERSION.SDK_INT == 21)
				m = tele.getClass().getMethod("setDataEnabled", long.class,
						boolean.class);
			else
				m = tele.getClass().getMethod("setDataEnabled", int.class,
						boolean.class);

			m.invoke(tele, sub, enabled);
		} catch (Exception e) {
		}
	}

	public static void setDefaultDataSubId(int sub) {
		try {

			Class<?> subscriptionManager = Class
					.forName("android.telephony.SubscriptionManager");
			Method m = null;

			// From API 22 on, this is an instance method on SubscriptionManager.from(mContext), so
			// mContext must be set. API 21 calls it statically. Below 21 nothing happens.
			if (Build.VERSION.SDK_INT == 21)
				m = subscriptionManager.getMethod("setDefaultDataSubId",
						long.class);
			else if (Build.VERSION.SDK_INT > 21) {
				m = subscriptionManager.getMethod("setDefaultDataSubId",
						int.class);

				Method ms = subscriptionManager.getMethod("from",
						Context.class);
				Object sm = ms.invoke(null, mContext);
				m.invoke(sm, sub);
				return;

			} else
				return;
			m.invoke(null, sub);
		} catch (Exception e) {
		}
	}

	public static void setDefaultVoiceSubId(int sub) {
		try {

			Class<?> subscriptionManager = Class
					.forName("android.telephony.SubscriptionManager");
			Method m = null;

			if (Build.VERSION.SDK_INT == 21)
				m = subscriptionManager.getMethod("setDefaultVoiceSubId",
						long.class);
			else if (Build.VERSION.SDK_INT > 21) {
				m = subscriptionManager.getMethod("setDefaultVoiceSubId",
						int.class);

				Method ms = subscriptionManager.getMethod("from",
						Context.class);
				Object sm = ms.invoke(null, mContext);
				m.invoke(sm, sub);
				return;

			} else
				return;
			m.invoke(null, sub);
		} catch (Exception e) {
		}
	}

	public static void setRadioForSubscriber(int sub, boolean enabled) {
		try {
			Object tele = getTeleService();
			Method m = null;

			if (Build.VERSION.SDK_INT == 21)
				m = tele.getClass().getMethod("setRadioForSubscriber",
						long.class, boolean.class);
			else
				m = tele.getClass().getMethod("setRadioForSubscriber",
						int.class, boolean.class);

			m.invoke(tele, sub, enabled);
		} catch (Exception e) {
		}
	}

	/**
	 * Walks the call-capable accounts and returns the handle whose sub id equals subId, or null.
	 * An account whose sub id lookup fails is treated as sub id -2.
	 */
	public static Object subscriptionIdToPhoneAccountHandle(int subId) {
		try {
			Object telecomManager = mContext.getSystemService("telecom");
			TelephonyManager telephonyManager = ((TelephonyManager) mContext
					.getSystemService("phone"));
			List<?> phoneAccounts = (List<?>) telecomManager
					.getClass().getMethod("getCallCapablePhoneAccounts")
					.invoke(telecomManager);
			for (Object phoneAccountHandle : phoneAccounts) {
				Object phoneAccount = telecomManager
						.getClass()
						.getMethod("getPhoneAccount",
								phoneAccountHandle.getClass())
						.invoke(telecomManager, phoneAccountHandle);
				int i = -2;
				try {
					i = (int) telephonyManager
							.getClass()
							.getMethod("getSubIdForPhoneAccount",
									phoneAccount.getClass())
							.invoke(telephonyManager, phoneAccount);
				} catch (Exception e) {

				}
				if (subId == i)
					return phoneAccountHandle;
			}
		} catch (Exception localException) {
		}

		return null;
	}

	/**
	 * A sub of 0 or less passes a null handle to setUserSelectedOutgoingPhoneAccount. mContext is
	 * used outside the try, so it must be set before this call.
	 */
	public static void setUserSelectedOutgoingPhoneAccount(int sub) {
		Object telecomMgr = mContext.getSystemService("telecom");
		Object phoneAccountHandle = null;
		if (sub > 0)
			phoneAccountHandle = subscriptionIdToPhoneAccountHandle(sub);
		try {

			telecomMgr
					.getClass()
					.getMethod("setUserSelectedOutgoingPhoneAccount",
							Class.forName("android.telecom.PhoneAccountHandle"))
					.invoke(telecomMgr, phoneAccountHandle);
		} catch (Exception localException2) {
		}
	}
}
