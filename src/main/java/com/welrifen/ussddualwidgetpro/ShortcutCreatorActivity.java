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

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, items);
		shortcutList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		shortcutList.setAdapter(adapter);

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
		int checkedCount = 0;
		// getCheckedItemPositions can hold keys with false values, so only true entries are
		// counted.
		for (int i = 0; i < checked.size(); i++) {
			int key = checked.keyAt(i);
			if (checked.get(key))
				checkedCount++;
		}
		int[] indIds = new int[checkedCount];
		int n = 0;
		for (int i = 0; i < checked.size(); i++) {
			int key = checked.keyAt(i);
			if (checked.get(key)) {
				String s = items[key];
				// Takes the text between the leading "(" and the first ")". For example,
				// "(12)Balance" gives 12.
				indIds[n] = Integer.valueOf(s.substring(1, s.indexOf(")")));
				n++;
			}
		}
		// With nothing checked, the activity stays open and no result is set.
		if (indIds.length == 0)
			return;

		Intent shortcutIntent = new Intent(intentType);

		// The ids travel as one string, e.g. "[3, 12]".
		shortcutIntent.putExtra("saInd", Arrays.toString(indIds));

		Intent intent = new Intent();

		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.icon);

		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		Intent viewIntent = new Intent("android.intent.action.VIEW");

		viewIntent.addCategory("android.intent.category.DEFAULT");

		// The target intent is encoded as an intent: URI and wrapped in a VIEW intent for
		// BroadcasterActivity, so the launcher stores only a plain activity intent.
		viewIntent.setData(Uri.parse(shortcutIntent.toUri(Intent.URI_INTENT_SCHEME)));

		viewIntent.setComponent(new ComponentName(
				"com.welrifen.ussddualwidgetpro",
				"com.welrifen.ussddualwidgetpro.BroadcasterActivity"));

		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, viewIntent);

		setResult(RESULT_OK, intent);

		finish();
	}
}
