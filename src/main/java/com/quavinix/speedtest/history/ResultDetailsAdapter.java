/*
 * Shows a single result's details as a fixed list of seven rows: connection, speeds, data amounts
 * and times, network addresses, server and location, a separator and a delete row. Each position
 * maps to the type with the same number, and the type count and row count both equal seven. Each
 * call to getView inflates that type's layout from scratch and fills it from the result. A null
 * field shows as "N/A" and a -1 value shows as dashes. Each row is tagged with its type constant.
 */
package com.quavinix.speedtest.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavinix.speedtest.R;
import com.quavinix.speedtestlibrary.Result;

public class ResultDetailsAdapter extends BaseAdapter{
private Result result;
private LayoutInflater mInflater;

/**
 * The type values double as row positions, so TYPE_MAX_COUNT (7) equals both getViewTypeCount and
 * getCount. Reordering the constants would reorder the rows.
 */
public static final int TYPE_CONNECTION = 0;
public static final int TYPE_RESULTS = 1;
public static final int TYPE_DATA_RESULTS = 2;
public static final int TYPE_NETWORK = 3;
public static final int TYPE_CLIENT = 4;
public static final int TYPE_SEP = 5;
public static final int TYPE_DELETE = 6;
public static final int TYPE_MAX_COUNT = TYPE_DELETE + 1;
	
public ResultDetailsAdapter(Context context, Result result){
	super();
	this.result = result;
	this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
}
@Override
public int getItemViewType(int position) {
	int type;
	switch(position){
	case 1:
		type = TYPE_RESULTS;
		break;
	case 2:
		type = TYPE_DATA_RESULTS;
		break;
	case 3:
		type = TYPE_NETWORK;
		break;
	case 4:
		type = TYPE_CLIENT;
		break;
	case 5:
		type = TYPE_SEP;
		break;
	case 6:
		type = TYPE_DELETE;
		break;
	default:
		// Position 0, and any position outside 1..6, gets the connection row.
		type = TYPE_CONNECTION;
		break;
	}
	return type;
}
@Override
public int getViewTypeCount() {
	return TYPE_MAX_COUNT;
}
@Override
public int getCount() {
	return 7;
}

@Override
public Object getItem(int position) {
	// Rows are not backed by item objects. Callers tell rows apart by position or by the type tag
	// on the view.
	return null;
}

@Override
public long getItemId(int position) {
	return 0;
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	TextView textView = null;
	int type = getItemViewType(position);
	System.out.println("getView " + position + " " + convertView + " type = " + type);
	switch(type){
	case TYPE_CONNECTION:
		// The layout is inflated anew on every call, so convertView is never reused. With a null
		// root, the layout params on the row's top-level element are not applied.
		convertView = mInflater.inflate(R.layout.details_connection_row, null);
		textView = (TextView) convertView.findViewById(R.id.details_network_name);
		if(result.getNetworkName() != null){
			textView.setText(result.getNetworkName());
		} else
		{
			textView.setText("N/A");
		}
		textView = (TextView) convertView.findViewById(R.id.details_dateTime);
		if(result.getDateTime() != null){
			textView.setText(result.getDateTime());
		} else
		{
			textView.setText("N/A");
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.details_connection);
		// Unlike the history list, a null network type shows the wifi icon here rather than no
		// icon.
		if(result.getNetworkType() != null){
			if(result.getNetworkType().equalsIgnoreCase("Wifi")){
				imageView.setImageResource(R.drawable.icon_wifi);
			}
			else{
				imageView.setImageResource(R.drawable.icon_4g);
			}
		} else
		{
			imageView.setImageResource(R.drawable.icon_wifi);
		}
		convertView.setTag(TYPE_CONNECTION);
		// Every row except the delete row is set non-clickable. The delete row keeps whatever
		// clickable state its layout gives it.
		convertView.setClickable(false);
		break;
	case TYPE_RESULTS:
		convertView = mInflater.inflate(R.layout.details_results_row, null);
		TextView pingSpeed = (TextView) convertView.findViewById(R.id.details_ping_speed);
		TextView uploadSpeed = (TextView) convertView.findViewById(R.id.details_up_speed);
		TextView downloadSpeed = (TextView) convertView.findViewById(R.id.details_download_speed);
		if(result.getPingTime() != -1){
			pingSpeed.setText(String.format("%.0f", result.getPingTime()) + " ms");
		} 
		else
		{
			pingSpeed.setText("-- ms");
		}
		if(result.getUpload() != -1){
			uploadSpeed.setText(String.format("%.2f", result.getUpload()) + " Mbps");
		}
		else{
			uploadSpeed.setText("--.-- Mbps");
		}
		if(result.getDownload() != -1){
			downloadSpeed.setText(String.format("%.2f", result.getDownload()) + " Mbps");
		} else{
			downloadSpeed.setText("--.-- Mbps");
		}
		convertView.setTag(TYPE_RESULTS);
		convertView.setClickable(false);
		break;
	case TYPE_DATA_RESULTS :
		convertView = mInflater.inflate(R.layout.details_data_results_row, null);
		TextView dataUp = (TextView) convertView.findViewById(R.id.details_data_sent);
		TextView upTime = (TextView) convertView.findViewById(R.id.details_send_time);
		TextView dataDown = (TextView) convertView.findViewById(R.id.details_rcvd_data);
		TextView downTime = (TextView) convertView.findViewById(R.id.details_rcvd_time);
		// Data amounts are shown in MB and times in seconds, both with two decimals, so 3.5 shows
		// as "3.50 MB". A value of -1 shows dashes.
		if(result.getDataUp() != -1){
			dataUp.setText(String.format("%.2f", result.getDataUp()) + " MB");
		} else {
			dataUp.setText("-- MB");
		}
		if (result.getTimeUp() != -1){
			upTime.setText(String.format("%.2f", result.getTimeUp()) + " s");
		} else {
			upTime.setText("-- s");
		}
		if (result.getTimeDown() != -1){
			downTime.setText(String.format("%.2f", result.getTimeDown()) + " s");
		} else {
			downTime.setText("-- s");
		}
		if(result.getDataDown() != -1){
			dataDown.setText(String.format("%.2f",result.getDataDown()) + " MB");
		} else {
			dataDown.setText("-- MB");
		}
		convertView.setTag(TYPE_DATA_RESULTS);
		convertView.setClickable(false);
		break;
	case TYPE_NETWORK :
		convertView = mInflater.inflate(R.layout.details_network_row, null);
		TextView serverIP = (TextView) convertView.findViewById(R.id.details_serverIP);
		TextView clientIP = (TextView) convertView.findViewById(R.id.details_clientIP);
		TextView clientExt = (TextView) convertView.findViewById(R.id.details_clientExt);
		if(result.getServerIP() != null){
			serverIP.setText(result.getServerIP());
		} else{
			serverIP.setText("N/A");
		}
		if(result.getClientIP() != null){
			clientIP.setText(result.getClientIP());
		} else {
			clientIP.setText("N/A");
		}
		if(result.getClientExt() != null){
			clientExt.setText(result.getClientExt());
		} else {
			clientExt.setText("N/A");
		}
		convertView.setTag(TYPE_NETWORK);
		convertView.setClickable(false);
		break;
	case TYPE_CLIENT : 
		convertView = mInflater.inflate(R.layout.details_client_row, null);
		TextView server = (TextView) convertView.findViewById(R.id.details_server);
		TextView client = (TextView) convertView.findViewById(R.id.details_client);
		if(result.getServer() != null){
			server.setText(result.getServer());
		} else {
			server.setText("N/A");
		}
		// -200 lies outside both the latitude range (±90) and the longitude range (±180), so it
		// marks a missing position. Both must be set, and 51.5074, -0.1278 shows as "51.51,
		// -0.13".
		if(result.getLatitude() != -200 && result.getLongitude() != -200){
			client.setText(String.format("%.2f", result.getLatitude()) + ", " + String.format("%.2f", result.getLongitude()));
		} else {
			client.setText("N/A");
		} 
		convertView.setTag(TYPE_CLIENT);
		convertView.setClickable(false);
		break;
	case TYPE_SEP :
		convertView = mInflater.inflate(R.layout.details_seperator_row, null);
		convertView.setTag(TYPE_SEP);
		convertView.setClickable(false);
		break;
	case TYPE_DELETE : 
		// The delete row has no fields to fill.
		convertView = mInflater.inflate(R.layout.details_delete_row, null);
		convertView.setTag(TYPE_DELETE);
		break;
	}
	return convertView;
}
}
