/*
 * Shows one folder at a time as a list whose rows line up index for index with files, so a click
 * position maps straight to a File. A folder, including the parent row, is reopened in place by
 * showDir; a file ends the activity with its absolute path.
 */
package com.welrifen.custompref;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folder START_PATH: a folder opens, a file ending with one of FORMAT_FILTER is
 * returned as RESULT_PATH with RESULT_OK. Callers pass SELECTION_MODE 1 (open an existing file)
 * and CAN_SELECT_DIR false (a folder is never returned), which is all this dialog does.
 */
public class FileDialog extends ListActivity {
	private String[] formatFilter;
	private final List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String startPath = getIntent().getStringExtra("START_PATH");
		formatFilter = getIntent().getStringArrayExtra("FORMAT_FILTER");
		showDir(new File(startPath != null ? startPath : "/"));
	}

	private boolean accepts(File f) {
		// Folders always pass so they can be entered, and with no FORMAT_FILTER every file passes.
		// Matching ignores case, so a suffix ".TXT" accepts notes.txt.
		if (f.isDirectory() || formatFilter == null) return true;
		for (String suffix : formatFilter)
			if (f.getName().toLowerCase().endsWith(suffix.toLowerCase())) return true;
		return false;
	}

	/** Shows the parent ("..") first, then the folders, then the files that pass the filter, by name. */
	private void showDir(File dir) {
		setTitle(dir.getAbsolutePath());
		files.clear();
		List<String> names = new ArrayList<String>();
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			names.add("..");
		}
		// listFiles gives null for an unreadable folder, which leaves only the parent row; the
		// root has no parent, so its list has no "..".
		File[] list = dir.listFiles();
		if (list != null) {
			Arrays.sort(list);
			// Pass 0 takes folders and pass 1 takes files, each in the path order that Arrays.sort
			// gives.
			for (int pass = 0; pass < 2; pass++)
				for (File f : list)
					if (f.isDirectory() == (pass == 0) && accepts(f)) {
						files.add(f);
						names.add(f.getName() + (f.isDirectory() ? "/" : ""));
					}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = files.get(position);
		if (f.isDirectory()) showDir(f);
		else {
			setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", f.getAbsolutePath()));
			finish();
		}
	}
}
