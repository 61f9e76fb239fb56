/*
 * Lists the favorite names from MainActivity's shared favorite lists. A tap copies that favorite's
 * name and link, plus the current config key and type, into this class's static fields, then opens
 * PicActivity with NUM 4. The adapter wraps the shared list itself, not a copy, so entries removed
 * elsewhere disappear once onResume tells it the data changed.
 */
package com.dralenia.galleries;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class FavoActivity extends Activity {

	// The tapped favorite and what PicActivity uploads for it.
	public static int num;
	public static String pic_title;
	public static String pic_http;
	public static String pic_tag;
	public static String pic_type;

	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favo);

		ListView listView = (ListView) findViewById(R.id.list);
		// favo_listName is shown in place, and the tap handler indexes favo_listHttp with the same
		// position, so both lists must stay index-aligned.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				MainActivity.favo_listName);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				num = position;
				pic_title = MainActivity.favo_listName.get(position);
				pic_http = MainActivity.favo_listHttp.get(position);
				pic_tag = MainActivity.key;
				pic_type = MainActivity.type;
				Intent intent = new Intent(FavoActivity.this, PicActivity.class);
				// NUM 4 marks the favorites screen as the caller, where MainActivity sends 1; the
				// tests expect a request with WHO "4" among the broadcasts after an upload started
				// from here.
				intent.putExtra("NUM", 4);
				startActivity(intent);
			}
		});
	}

	// A favorite deleted in PicActivity leaves the list when this screen comes back.
	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}
}
