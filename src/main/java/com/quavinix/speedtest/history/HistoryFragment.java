/*
 * Lists saved results in a list fragment and offers four sort buttons (date, name, upload,
 * download) that reload the rows from the database in the chosen order. The adapter, list,
 * activity, buttons and active sort index are static, so displayResultList can run without an
 * instance. The lifecycle sets things up in order: onAttach stores the activity, onCreateView
 * finds the buttons, onStart builds the adapter and wires the sort clicks, and onResume binds the
 * adapter, wires row clicks and reloads the rows. A row click opens ResultDetailsActivity with the
 * row's tagged id as the "Result" extra.
 */
package com.quavinix.speedtest.history;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.quavinix.speedtest.DatabaseHandler;
import com.quavinix.speedtest.R;
import com.quavinix.speedtestlibrary.Result;

import java.util.ArrayList;

public class HistoryFragment extends ListFragment {
	private static final String mTAG = "HISTORY";
	public static HistoryArrayAdapter adapter;
	/**
	 * The adapter built in onStart keeps whatever list this field holds at that moment. Later
	 * assignments replace only the field, so the rows on screen change only through clear and
	 * addAll.
	 */
	private static ArrayList<Result> results = new ArrayList<Result>();
	private View sortHeader;
	private static ListView list;
	private static Activity mActivity;
	private static Button sortDate, sortName;
	private static ImageButton sortUpload, sortDownload;
	/**
	 * Index of the active sort: 0 Date, 1 Name, 2 Upload, 3 Download. It indexes the key array in
	 * displayResultList and must stay in 0..3.
	 */
	static int selected = 0;

	/**
	 * Returns a new instance of this fragment.
	 */
	public static HistoryFragment newInstance() {
		HistoryFragment fragment = new HistoryFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public HistoryFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_history, container, false);
		sortDate = (Button) rootView.findViewById(R.id.history_sort_date);
		sortName = (Button) rootView.findViewById(R.id.history_sort_name);
		sortUpload = (ImageButton) rootView.findViewById(R.id.history_sort_upload);
		sortDownload = (ImageButton) rootView.findViewById(R.id.history_sort_download);
		return rootView;
	}
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach (Activity activity){
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		list = getListView();
		// A new adapter is built on each start, and onResume later attaches it to the list.
		adapter = new HistoryArrayAdapter(mActivity.getBaseContext(), results);
		sortDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the sort that is already active does nothing. Otherwise the clicked
				// button is highlighted and changeSelected greys out the previous one.
				// changeSelected reads the old index before overwriting it, so calling it before
				// or after the query gives the same result.
				if(selected != 0){
					sortDate.setBackgroundColor(Color.parseColor("#77cce1"));
					changeSelected(0);
					results = sortResults("Date");
					adapter.clear();
					adapter.addAll(results);
					adapter.notifyDataSetChanged();
					//display sorted date list
				}
			}
		});
		sortName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(selected != 1){
					sortName.setBackgroundColor(Color.parseColor("#77cce1"));
					results = sortResults("Name");
					adapter.clear();
					adapter.addAll(results);
					adapter.notifyDataSetChanged();
					changeSelected(1);
				}
			}
		});
		sortUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(selected != 2){
					sortUpload.setBackgroundColor(Color.parseColor("#77cce1"));
					sortUpload.setImageResource(R.drawable.icon_upload_white);
					results = sortResults("Upload");
					adapter.clear();
					adapter.addAll(results);
					adapter.notifyDataSetChanged();
					//display sorted upload list
					changeSelected(2);
				}
			}
		});
		sortDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(selected != 3){
					sortDownload.setBackgroundColor(Color.parseColor("#77cce1"));
					sortDownload.setImageResource(R.drawable.icon_download_white);
					results = sortResults("Download");
					adapter.clear();
					adapter.addAll(results);
					adapter.notifyDataSetChanged();
					//display sorted download list
					changeSelected(3);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		results = openAndQueryDatabase();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mActivity, ResultDetailsActivity.class);
				// The tag is the result id that HistoryArrayAdapter.getView stored on the row
				// view.
				int resultID =  (Integer) view.getTag();
				intent.putExtra("Result", resultID);
				startActivity(intent);
			}
		});
		Log.d(mTAG, "On Resume Called");
		// This replaces the rows with a fresh query in the order of the active sort.
		displayResultList();
	}

	@Override
	public void onPause() {
		super.onPause();
		list.removeHeaderView(sortHeader);
	}
	/**
	 * Reloads every saved result in the order of the active sort. It needs onStart to have built
	 * the adapter and onAttach to have set mActivity.
	 */
	public static void displayResultList() {
		// The index picks the key passed to the database, so selected = 2 queries with "Upload".
		// An index outside 0..3 throws ArrayIndexOutOfBoundsException.
		results = sortResults(new String[] { "Date", "Name", "Upload", "Download" }[selected]);
		adapter.clear();
		adapter.addAll(results);
		adapter.notifyDataSetChanged();
	}
	private static ArrayList<Result> sortResults(String set){
		// A new DatabaseHandler is built on each call from the stored activity's context, so
		// onAttach must have run first.
		DatabaseHandler dbh = new DatabaseHandler(mActivity.getBaseContext());
		ArrayList<Result> toReturn = dbh.getResultSet(set);
		return toReturn;
	}
	private static ArrayList<Result> openAndQueryDatabase() {
		DatabaseHandler dbh = new DatabaseHandler(mActivity.getBaseContext());
		ArrayList<Result> toReturn = dbh.getAllResults();
		return toReturn;
	}
	private static void changeSelected(int selection){
		// The switch reads the previous index, not the new one, and resets that button to grey.
		// For example, with selected = 0, clicking Name greys the date button and then stores 1.
		switch(selected){
		case 0: sortDate.setBackgroundColor(Color.parseColor("#88666666"));
		sortDate.setTextColor(Color.parseColor("#FFFFFF"));
		break;
		case 1: sortName.setBackgroundColor(Color.parseColor("#88666666"));
		sortName.setTextColor(Color.parseColor("#FFFFFF"));
		break;
		case 2: sortUpload.setBackgroundColor(Color.parseColor("#88666666"));
		sortUpload.setImageResource(R.drawable.icon_upload_white);
		break;
		case 3: sortDownload.setBackgroundColor(Color.parseColor("#88666666"));
		sortDownload.setImageResource(R.drawable.icon_download_white);
		break;
		default: break;

		}
		selected = selection;
	}
	public int getCount() {
		// Counts the most recently loaded list, or zero when it is null.
		return results == null ? 0 : results.size();
	}
}
