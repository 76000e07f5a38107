package com.welrifen.ussddualwidgetpro;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;

public class ShortcutCreatorActivity extends BaseActivity {

	private ListView shortcutList;
	private String items[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shortcutcreator);

		this.setTitle(R.string.select_indicators);

		shortcutList = (ListView) this.findViewById(R.id.listShortcut);

		// Each item reads "(ind_id)Name". onbuttonOkClick parses the id back out of the
		// parentheses, so both places must keep this format.
		Cursor c = app.dataDb.rawQuery(
				"select ind_id, Name from tbIndicator order by N,ind_id", null);
		items = new String[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {

			items[i] = "(" + c.getString(0) + ")" + c.getString(1);
			i++;
		}
		c.close();

		ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, items);
		shortcutList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		shortcutList.setAdapter(aa);

	}

	public void onbuttonCancelClick(View v) {
		finish();
	}

	public void onbuttonOkClick(View v) {
		String intentType = "com.welrifen.ussddualwidgetpro.ShowStat";
		Spinner sp = (Spinner) findViewById(R.id.spinnerClickAction);
		switch (sp.getSelectedItemPosition()) {
		case 0:
			intentType = "com.welrifen.ussddualwidgetpro.ShowStat";
			break;
			
		case 1:
			intentType = "com.welrifen.ussd.QUERY_DATA_MULTI1";
			break;
		case 2:
			intentType = "com.welrifen.ussddualwidgetpro.ShowJournal";
			break;
		default:
			intentType = "com.welrifen.ussddualwidgetpro.ShowStat";
		}
		
		SparseBooleanArray checked = shortcutList.getCheckedItemPositions();
		int scount = 0;
		// getCheckedItemPositions can hold keys with false values, so only true entries are
		// counted.
		for (int i = 0; i < checked.size(); i++) {
			int key = checked.keyAt(i);
			boolean value = checked.get(key);
			if (value)
				scount++;
		}
		int[] ind = new int[scount];
		int scn = 0;
		for (int i = 0; i < checked.size(); i++) {
			int key = checked.keyAt(i);
			boolean value = checked.get(key);
			if (value) {
				String s = items[key];
				// Takes the text between the leading "(" and the first ")". For example,
				// "(12)Balance" gives 12.
				ind[scn] = Integer.valueOf(s.substring(1, s.indexOf(")")));
				scn++;
			}
		}
		// With nothing checked, the activity stays open and no result is set.
		if (ind.length == 0)
			return;

		Intent shortcutIntent = new Intent(intentType);

		// The ids travel as one string, e.g. "[3, 12]".
		shortcutIntent.putExtra("saInd", Arrays.toString(ind));

		Intent intent = new Intent();

		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.icon);

		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		Intent bintent = new Intent("android.intent.action.VIEW");

		bintent.addCategory("android.intent.category.DEFAULT");

		// The target intent is encoded as an intent: URI and wrapped in a VIEW intent for
		// BroadcasterActivity, so the launcher stores only a plain activity intent.
		bintent.setData(Uri.parse(shortcutIntent.toUri(Intent.URI_INTENT_SCHEME)));

		bintent.setComponent(new ComponentName(
				"com.welrifen.ussddualwidgetpro",
				"com.welrifen.ussddualwidgetpro.BroadcasterActivity"));

		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, bintent);

		setResult(RESULT_OK, intent);

		finish();
	}
}
