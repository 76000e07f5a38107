/*
 * Item-click handler for the journal list; its onItemClick body is empty, so tapping a row does
 * nothing.
 */
package com.welrifen.ussddualwidgetpro;

import android.view.View;
import android.widget.AdapterView;

final class JournalItemClickListener implements AdapterView.OnItemClickListener
{
	private JournalView view;

	JournalItemClickListener(JournalView view1)
	{
		view = view1;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
	}
}
