/*
 * Binds a list of saved speed test results to rows of the history layout, one row per result.
 * Upload and download show as Mbps with two decimals and ping as whole milliseconds, while a value
 * of -1 shows as dashes and a null name or date shows as empty text. Each row's tag is set to the
 * result's id, which HistoryFragment's item click reads to open the details screen.
 */
package com.quavinix.speedtest.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavinix.speedtest.R;
import com.quavinix.speedtestlibrary.Result;

import java.util.ArrayList;

public class HistoryArrayAdapter extends ArrayAdapter<Result>{
	private final Context context;
	private int layoutId;
	/**
	 * The same list is handed to the superclass, so getCount and getItem read the list that the
	 * adapter's clear and addAll change.
	 */
	private final ArrayList<Result> values;

	public HistoryArrayAdapter(Context context, ArrayList<Result> results){
		super(context, R.layout.history_row, results);
		this.context = context;
		layoutId = R.layout.history_row;
		values = results;

	}

	@Override
	public int getCount(){
		return values.size();
	}

	@Override
	public Result getItem(int position){
		return values.get(position);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A recycled row arrives holding another result's text. Every field below is overwritten.
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutId, parent, false);
		}
		TextView uploadSpeed = (TextView) convertView.findViewById(R.id.upload_speed_history);
		TextView downloadSpeed = (TextView) convertView.findViewById(R.id.download_speed_history);
		TextView pingTime = (TextView) convertView.findViewById(R.id.ping_history_text);
		TextView networkName = (TextView) convertView.findViewById(R.id.history_network_name);
		TextView dateTime = (TextView) convertView.findViewById(R.id.history_dateTime);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.history_connection);
		Result row = values.get(position);
		// A value of -1 marks a missing measurement. String.format uses the default locale, so
		// 12.3456 shows as "12.35 Mbps", or with a comma in some locales.
		if(row.getUpload() != -1){
			uploadSpeed.setText(String.format("%.2f", row.getUpload()) + " Mbps");
		} else {
			uploadSpeed.setText("--.--");
		}
		if(row.getDownload() != -1){
			downloadSpeed.setText(String.format("%.2f", row.getDownload()) + " Mbps" );
		} else {
			downloadSpeed.setText("--.--");
		}
		if(row.getPingTime() != -1){
			// "%.0f" rounds to a whole number, so a ping of 23.6 shows as "24 ms".
			pingTime.setText(String.format("%.0f", row.getPingTime()) + " ms");
		}  else {
			pingTime.setText("--");
		}
		if(row.getNetworkName() != null){
			networkName.setText(row.getNetworkName());
		}
		else {
			networkName.setText("");
		}
		if(row.getDateTime() != null){
			dateTime.setText(row.getDateTime());
		}
		else{
			dateTime.setText("");
		}
		// Any type other than "Wifi", in any letter case, gets the 4G icon. A null type shows no
		// icon.
		if(row.getNetworkType() != null){
			if(row.getNetworkType().equalsIgnoreCase("Wifi")){
				imageView.setImageResource(R.drawable.icon_wifi);
			}
			else{
				imageView.setImageResource(R.drawable.icon_4g);
			}
		}
		else{
			imageView.setImageDrawable(null);
		}
		// HistoryFragment's item click casts this tag to Integer, so the id boxed here has to be
		// an int.
		convertView.setTag(row.getId());
		return convertView;
	}

}
