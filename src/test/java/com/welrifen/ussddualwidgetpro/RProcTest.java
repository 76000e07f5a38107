/*
 * Checks RProc.UpdateThread on an in-memory database shaped like the phone's SMS store, with a
 * plain Application so the app's own startup is not run.
 */
package com.welrifen.ussddualwidgetpro;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RProcTest {

	/** After an answer SMS is deleted (root command 100), the thread's count, snippet and read flag follow the remaining messages (an unread SMS keeps it unread). */
	@Test
	public void updateThreadRecountsAfterDelete() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("create table threads(_id integer primary key, message_count int, read int, snippet text, snippet_cs int, date long, has_attachment int)");
		db.execSQL("create table sms(_id integer primary key, thread_id int, type int, body text, date long, read int)");
		db.execSQL("create table pdu(_id integer primary key, thread_id int, m_type int, msg_box int, read int, sub text, sub_cs int, date long)");
		db.execSQL("create table part(_id integer primary key, mid int, ct text)");
		db.execSQL("insert into threads values(7, 2, 0, 'Balance 5.00', 0, 2000, 0)");
		db.execSQL("insert into sms values(1, 7, 1, 'hello', 1000, 0)");
		db.execSQL("insert into sms values(2, 7, 1, 'Balance 5.00', 2000, 1)");
		// The delete leaves thread 7 stale: two messages and the deleted message's snippet.
		db.execSQL("delete from sms where _id=2");

		RProc.UpdateThread(7, db);

		Cursor c = db.rawQuery("select message_count, snippet, date, read from threads where _id=7", null);
		c.moveToFirst();
		// Recounted from sms alone: one message, and the snippet, date and unread flag of SMS 1.
		assertEquals(1, c.getInt(0));
		assertEquals("hello", c.getString(1));
		assertEquals(1000, c.getLong(2));
		assertEquals(0, c.getInt(3));
		c.close();
	}
}
