/*
 * Holds the app's shared state in static lists and fields and shows the gallery of template names.
 * welcomeActivity fills the template lists and the config before this screen opens. A tap copies
 * the row's name and link, plus key and type, into the pic_ fields and opens PicActivity with NUM
 * 1; the favorites button opens FavoActivity. onCreate also starts UploadFileService, whose
 * receiver must exist for PicActivity's upload requests to be answered.
 */
package com.dralenia.galleries;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class MainActivity extends Activity {

	// The templates, filled by welcomeActivity from the feeds: image link, name and template
	// link. The three lists stay index-aligned.
	public static ArrayList<String> list = new ArrayList<String>();
	public static ArrayList<String> listName = new ArrayList<String>();
	public static ArrayList<String> listHttp = new ArrayList<String>();
	// The favorites, filled by PicActivity: saved file, name and template link.
	public static ArrayList<String> favo_list = new ArrayList<String>();
	public static ArrayList<String> favo_listName = new ArrayList<String>();
	public static ArrayList<String> favo_listHttp = new ArrayList<String>();
	// The config read from kv.php.
	public static String type;
	public static String key;
	public static String URL_MARKET;
	// The tapped template and what PicActivity uploads for it.
	public static int num;
	public static String pic_title;
	public static String pic_http;
	public static String pic_tag;
	public static String pic_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Starting the service creates it, and its onCreate registers the NEW_FILE receiver; no
		// upload request is answered before that.
		startService(new Intent(this, UploadFileService.class));

		findViewById(R.id.favorites).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, FavoActivity.class));
			}
		});

		ListView listView = (ListView) findViewById(R.id.list);
		// listName is wrapped in place and the tap handler indexes listHttp with the same
		// position, which relies on the two lists staying aligned.
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, listName));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				num = position;
				pic_title = listName.get(position);
				pic_http = listHttp.get(position);
				// key and type are copied when the row is tapped, so PicActivity sees the config
				// values current at that moment.
				pic_tag = key;
				pic_type = type;
				Intent intent = new Intent(MainActivity.this, PicActivity.class);
				// NUM 1 marks the gallery as the caller.
				intent.putExtra("NUM", 1);
				startActivity(intent);
			}
		});
	}
}
