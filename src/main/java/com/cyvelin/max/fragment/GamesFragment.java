package com.cyvelin.max.fragment;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.widget.ListView;

import com.cyvelin.max.R;

import java.util.Iterator;

/**
 * AppsDialogFragment narrowed to the installed games.
 */
public class GamesFragment extends AppsDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// the adapter's list is the one the click handler reads
		AppsListAdapter adapter = (AppsListAdapter) ((ListView) dialog.findViewById(R.id.listView)).getAdapter();
		Iterator<ApplicationInfo> it = adapter.mList.iterator();
		while (it.hasNext()) {
			if (it.next().category != ApplicationInfo.CATEGORY_GAME) {
				it.remove();
			}
		}
		adapter.notifyDataSetChanged();
		return dialog;
	}
}
