/*
 * Shows a list of recommended apps from a serialized list passed in the intent, and lets the user
 * either leave at once or download the apps the adapter reports as chosen. The one-key button
 * walks the adapter's download list and starts a download for each app. For apps without an
 * existing download record it also stores a database row and sends a start statistic, and then the
 * screen finishes. getOneKeyData can replace the adapter with a list fetched from the
 * recommendation endpoint.
 */
package com.quatalio.gamehelp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarano.FileDownloader;
import com.brarano.bean.DownloadFileInfo;
import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.OneKeyAdapter;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.defines.TaskSource;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.StatUtils;
import com.squareup.okhttp.Request;

import java.util.List;

public class OneKeyInstallationActivity extends BaseActivity implements
		View.OnClickListener {

	protected static final String TAG = "OneKeyInstallationActivity";
	private ListView listView;
	private TextView installation, into_homepage;
	private ImageView code;
	private List<AppDetailInfo> list;
	private RelativeLayout ll_update, linear;
	private OneKeyAdapter oneKeyAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_key_installation);

		initView();

	}

	private void initView() {
		listView = (ListView) findViewById(R.id.onekey_list);
		installation = (TextView) findViewById(R.id.installation);
		into_homepage = (TextView) findViewById(R.id.into_homepage);

		installation.setOnClickListener(this);
		into_homepage.setOnClickListener(this);

		// The list is read only when the "onekey" extra exists, and the adapter is created either
		// way.
		if (getIntent().getSerializableExtra("onekey") != null) {

			list = (List<AppDetailInfo>) getIntent().getSerializableExtra(
					"onekey");
			MyLog.e("onekey_list", list.size()+"");
		}

		oneKeyAdapter = new OneKeyAdapter(this, list);
		listView.setAdapter(oneKeyAdapter);
	}

	public void getOneKeyData() {

		// On a successful fetch the adapter is swapped only for a non-empty list, so an empty or
		// null result keeps the current rows.
		OkHttpClientManager.getAsyn("http://api.appstore.example/recommend/first",
                new OkHttpClientManager.ResultCallback<List<AppDetailInfo>>() {
                    @Override
                    public void onError(Request request, Exception e) {

                    }

                    @Override
                    public void onResponse(List<AppDetailInfo> response) {
                        try {
							if(response != null && response.size() > 0){
								oneKeyAdapter = new OneKeyAdapter(OneKeyInstallationActivity.this, response);
								listView.setAdapter(oneKeyAdapter);
							}
                        } catch (Exception e) {

                        }
                    }
                });
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		switch (v.getId()) {
		case R.id.installation:
			// 一键安装
			if (oneKeyAdapter != null) {
				// getDownList gives the apps to fetch; with none, the loop is skipped and the
				// screen still finishes.
				List<AppDetailInfo> list = oneKeyAdapter.getDownList();
				if (list != null && list.size() > 0) {
					for (AppDetailInfo appDetailInfo : list) {

						// An existing download record for the app id decides whether this is a
						// resumed task or a new one.
						DownloadFileInfo downloadFileInfo = FileDownloader
                                .getDownloadFile(appDetailInfo.getId());
						if (downloadFileInfo != null) {
							// Known download: it is only restarted, with no new database row or
							// statistic.
							FileDownloader
									.start(appDetailInfo.getDownload_address(),
											appDetailInfo.getId(), TaskSource.TASK_SOURCE_FIRST_RECOMMEND);

						} else {
							FileDownloader
									.start(appDetailInfo.getDownload_address(),
											appDetailInfo.getId(), TaskSource.TASK_SOURCE_FIRST_RECOMMEND);

							// New download: it is recorded in the database and a start event is
							// sent, both tagged as a first-recommend source.
							DBOperate.getInstance().insertDownData(
									appDetailInfo);
							StatUtils.sendStart(1,
									appDetailInfo.getId()+"", TaskSource.TASK_SOURCE_FIRST_RECOMMEND, "0", "0");


						}
					}
				}
				// This finish sits inside the adapter check, so the install button does nothing
				// while oneKeyAdapter is null.
				finish();
			}
			break;
		case R.id.into_homepage:
			// 进入主页
			finish();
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
		return "一键安装";
	}
}
