/*
 * Detail screen for one saved result: it reads the id from its intent, loads that row through
 * DatabaseHandler into a ResultDetailsAdapter, and deletes the row when the adapter's delete item
 * is tapped.
 */
package com.quavinix.speedtest.history;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quavinix.speedtest.DatabaseHandler;

/**
 * Shows the saved result whose id is in the "Result" extra. Its delete row deletes that result and
 * closes the screen.
 */
public class ResultDetailsActivity extends ListActivity {
	private int resultId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra the id is -1, which no autoincrement row has, so getResult returns
		// null.
		resultId = getIntent().getIntExtra("Result", -1);
		setListAdapter(new ResultDetailsAdapter(this, new DatabaseHandler(this).getResult(resultId)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only the delete row reacts; taps on any other item type do nothing.
		if (getListAdapter().getItemViewType(position) == ResultDetailsAdapter.TYPE_DELETE) {
			new DatabaseHandler(this).deleteResult(resultId);
			finish();
		}
	}
}
