/*
 * Shows a grid of the user's games backed by MyGameAdapter, which receives only this activity,
 * with a back button that closes the screen.
 */
package com.quatalio.gamehelp.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.MyGameAdapter;

public class MyGameActivity extends BaseActivity implements View.OnClickListener {

	protected static final String TAG = "MyGameActivity";

	private GridView gridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mygame);
		initView();
	}

	private void initView() {
		findViewById(R.id.my_game_back).setOnClickListener(this);
		// The adapter is built from the context alone; no list is passed in here, so its data
		// source lies inside the adapter.
		MyGameAdapter myGameAdapter = new MyGameAdapter(this);
		gridView = (GridView) findViewById(R.id.mygame_gridview);
		gridView.setAdapter(myGameAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back view is the only handled id; any other click does nothing.
		case R.id.my_game_back:
			back();
			break;
		default:
			break;
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected String getMobclickAgentDesc() {
		return "我的游戏";
	}
}
