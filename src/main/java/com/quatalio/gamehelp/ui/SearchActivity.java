/*
 * Runs the game search screen. On open it shows a loading layout and fetches one page of
 * recommended games into a grid. Each edit in the search box sends a suggestion request, and
 * currentKey lets responses for older text be dropped. The search key or the search button opens
 * SearchActivity2 with the typed text, or with the hint when the box is empty, and starts a
 * background getGameSearch request. State is shared across callbacks: app_list links suggestions
 * to list clicks and the back key, gamelist links the grid to its clicks, and content passes the
 * query to the request thread.
 */
package com.quatalio.gamehelp.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.SearchAdapter;
import com.quatalio.gamehelp.adapter.SearchContainKeyAdapter;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.HotSearch;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.contents.RequestUrl;
import com.quatalio.gamehelp.utils.KeyBoardUtils;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements
		View.OnClickListener {
	private LinearLayout search_homepage;
	private LinearLayout load_failure;
	private LinearLayout loading;
	private LinearLayout success;
	private LinearLayout search_back, layout_cancle;
	private ImageView search_update;
	private GridView gridView;
	private EditText search_edit;
	private RelativeLayout soutext;
	protected static final String TAG = "SearchActivity";
	private int page = 1;
	/**
	 * Rows of the suggestion list map by position to this list, so clicks and the back key depend
	 * on it matching the adapter that is shown.
	 */
	private List<AppDetailInfo> app_list;
	/**
	 * A single Bundle is reused for every detail launch, and its "appinfo" entry is overwritten on
	 * each click.
	 */
	private Bundle bundle = new Bundle();
	private ListView keylistview;
	private String currentKey;
	/**
	 * A single instance is reused for grid clicks, and its id is only overwritten when the clicked
	 * item has a non-empty id.
	 */
	private AppDetailInfo info = new AppDetailInfo();
	/**
	 * Stays 0 until a recommend response carries a total, and only the refresh button reads it.
	 */
	private int total_page;
	/**
	 * Written on the UI thread just before each request thread starts, and that thread reads it
	 * through SearchActivity.this.
	 */
	private String content;
	private List<NameGame> gamelist;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		initView();
	}

	/**
	 * Binds the views, shows either the loading or the failure layout depending on connectivity,
	 * and installs the grid, list and editor listeners.
	 */
	private void initView() {
		layout_cancle = (LinearLayout) findViewById(R.id.search_cancle);
		layout_cancle.setOnClickListener(this);
		// Stays hidden until afterTextChanged sees non-blank text.
		layout_cancle.setVisibility(View.GONE);
		/********************** 输入页面 *******************************/
		gridView = (GridView) findViewById(R.id.search_gridview);

		loading = (LinearLayout) findViewById(R.id.loading);
		load_failure = (LinearLayout) findViewById(R.id.faile);
		//搜索主要布局
		success = (LinearLayout) findViewById(R.id.search_homepage);

		findViewById(R.id.search_update_again).setOnClickListener(this);
		search_back = (LinearLayout) findViewById(R.id.search_back);
		search_back.setOnClickListener(this);

		search_update = (ImageView) findViewById(R.id.search_update);
		search_update.setOnClickListener(this);

		search_edit = (EditText) findViewById(R.id.search_edit);
		search_edit.addTextChangedListener(textWatcher);
		soutext = (RelativeLayout) findViewById(R.id.search_sou);
		soutext.setOnClickListener(this);

		search_homepage = (LinearLayout) findViewById(R.id.search_homepage);

		// The keyword extra becomes the hint, and the hint is the fallback query when the box is
		// empty; if the extra is absent the hint is null and that fallback is skipped.
		String keyword = getIntent().getStringExtra("keyword");
		MyLog.e("keyword", keyword + "");
		search_edit.setHint(keyword);
		// Offline, the failure layout is shown and its search_update_again button runs the same
		// loading sequence and calls getUpdate(1).
		if (NetUtils.isConnected(SearchActivity.this)) {

			success.setVisibility(View.GONE);
			loading.setVisibility(View.VISIBLE);
			load_failure.setVisibility(View.GONE);

			KeyBoardUtils.openKeybord(search_edit, SearchActivity.this);
			getUpdate(1);
		} else {
			success.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			load_failure.setVisibility(View.VISIBLE);
		}
		//匹配列表
		keylistview = (ListView) findViewById(R.id.search_containkey_list);
		keylistview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// A click is ignored while app_list is null or empty, for example after a null or
				// empty suggestion response.
				if (app_list != null && app_list.size() > 0) {
					Intent intent = new Intent(SearchActivity.this,GameDetailActivity.class);
					bundle.putSerializable("appinfo",app_list.get(position));
					intent.putExtras(bundle);
					intent.putExtra("source", "5");

					startActivity(intent);

					// After the detail screen opens, the box text is sent with getGameSearch with
					// 1 as the second argument; getAsyn is given no callback, so no response is
					// handled here.
					new Thread() {
						@Override
						public void run() {
							super.run();
							String content = RequestUrl.getGameSearch(	search_edit.getText().toString(), 1);
							MyLog.e("content", content);
							try {
								OkHttpClientManager.getAsyn(content);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
			}

		});

		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

				if (gamelist != null && gamelist.size() > 0) {
					Intent intent = new Intent(SearchActivity.this,GameDetailActivity.class);
					// Integer.parseInt throws NumberFormatException for a non-numeric id; an empty
					// or null id skips the parse.
					if (gamelist.get(position).getId() != null&& gamelist.get(position).getId().length() > 0) {
						info.setId(Integer.parseInt(gamelist.get(position).getId()));
					}
					info.setGame_name(gamelist.get(position).getGame_name());
					bundle.putSerializable("appinfo", info);
					intent.putExtras(bundle);
					intent.putExtra("source", "5");
					startActivity(intent);

				}
			}

		});

		search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
						// Only the search action is handled, and any other editor action falls
						// through to return false.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							Intent intent = new Intent(SearchActivity.this,SearchActivity2.class);
							// The typed text is used untrimmed here, while the search button trims
							// it.
							if (search_edit.getText() != null && search_edit.getText().toString().length() > 0) {
								MyLog.e("text", "" + search_edit.getText());
								content = search_edit.getText().toString();
								intent.putExtra("content", content);
								startActivity(intent);
								keylistview.setVisibility(View.GONE);
								search_homepage.setVisibility(View.VISIBLE);
								KeyBoardUtils.closeKeybord(search_edit,SearchActivity.this);
								new Thread() {
									@Override
									public void run() {
										super.run();
										String content = RequestUrl.getGameSearch(SearchActivity.this.content,0);
										MyLog.e("content", content);
										try {
											OkHttpClientManager
													.getAsyn(content);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}.start();
							} else {
								// With an empty box the hint is searched instead; with no hint
								// nothing happens.
								if (search_edit.getHint() != null && search_edit.getHint().toString().length() > 0) {
									MyLog.e("hint",""+ search_edit.getHint());
									content = search_edit.getHint().toString();
									intent.putExtra("content", content);
									startActivity(intent);
									keylistview.setVisibility(View.GONE);
									search_homepage.setVisibility(View.VISIBLE);
									KeyBoardUtils.closeKeybord(search_edit,SearchActivity.this);
									new Thread() {
										@Override
										public void run() {
											super.run();
											String content = RequestUrl.getGameSearch(SearchActivity.this.content,0);
											MyLog.e("content", content);
											try {
												OkHttpClientManager.getAsyn(content);
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}.start();
								}
							}

						}
						// Returning false leaves the event unconsumed, so the editor's default
						// handling still runs.
						return false;
					}
				});
	}

	/**
	 * Fetches suggestions for one keyword and shows them in keylistview, or shows the home layout
	 * when there are none or the request fails. Uri.encode escapes the keyword, so "a b" is sent
	 * as "a%20b".
	 */
	public void getcontainKey(final String keyword) {

		String key_url = "http://api.appstore.example/search?q=" + Uri.encode(keyword)
				+ "&p=1&soft=2.2.3.556";
		// Built fresh for each call, so the adapter only ever holds rows from one response.
		final List<NameGame> list_Key = new ArrayList<NameGame>();

		OkHttpClientManager.getAsyn(key_url,
				new OkHttpClientManager.ResultCallback<List<AppDetailInfo>>() {
					@Override
					public void onError(Request request, Exception e) {
						MyLog.e("serror", request.toString() + "");
						// A failure for an older keyword leaves the current suggestions alone.
						if (!keyword.equals(currentKey)) {
							return;
						}
						keylistview.setVisibility(View.GONE);
						search_homepage.setVisibility(View.VISIBLE);
					}

					@Override
					public void onResponse(List<AppDetailInfo> list) {
						MyLog.e("slist", list + "");
						// A response for an older keyword than the text now in the box is dropped.
						if (!keyword.equals(currentKey)) {
							return;
						}
						// Entries without a name get no row, so they are dropped here too and each
						// row's position is its entry's index; a response of only such entries
						// counts as empty.
						if (list != null) {
							for (int j = list.size() - 1; j >= 0; j--) {
								if (list.get(j).getGame_name() == null || list.get(j).getGame_name().length() == 0) {
									list.remove(j);
								}
							}
						}
						// Replaced by every suggestion response for the current text, including null or
						// empty ones. The list click handler and the back key read it.
						app_list = list;
						if (list != null && list.size() > 0) {
							MyLog.e("asdadadadad", list.size() + "");
							search_homepage.setVisibility(View.GONE);
							keylistview.setVisibility(View.VISIBLE);

							for (int j = 0; j < list.size(); j++) {
								if (list.get(j).getGame_name() != null && list.get(j).getGame_name().length() > 0) {
									NameGame nameGame = new NameGame();
									nameGame.setId(String.valueOf(list.get(j).getId()));
									nameGame.setGame_name(list.get(j).getGame_name());
									list_Key.add(nameGame);
									MyLog.e("list_Key", list_Key.size() + "");
								}
							}
							// After the filtering above, every entry left has a name, so list_Key
							// has the same size as list and is non-empty here.
							if (list_Key != null && list_Key.size() > 0) {
								MyLog.e("asdadadadad", list_Key.size() + "");
								SearchContainKeyAdapter containKeyAdapter = new SearchContainKeyAdapter(	SearchActivity.this, keyword,
										list_Key);
								keylistview.setAdapter(containKeyAdapter);
							}
						} else {
							search_homepage.setVisibility(View.VISIBLE);
							keylistview.setVisibility(View.GONE);
						}
						// currentKey holds the latest trimmed text from afterTextChanged; a response that
						// arrives after the box was cleared is already dropped above, and an empty
						// currentKey here would also end with the suggestions hidden and the home layout
						// shown.
						if (currentKey == null || currentKey.length() == 0) {
							search_homepage.setVisibility(View.VISIBLE);
							keylistview.setVisibility(View.GONE);
						}
					}
				});

	}

	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			MyLog.e("22222222", "33333333");
			MyLog.e("onTextChanged", s.toString() + "");

			// Trimming makes text of only spaces count as empty, so "  " hides the suggestions and
			// the cancel button.
			String key = s.toString().trim();
			currentKey = key;
			if (key==null || key.length() <= 0) {
				MyLog.e("ppppppppp", "ppppppp");
				keylistview.setVisibility(View.GONE);
				search_homepage.setVisibility(View.VISIBLE);
				layout_cancle.setVisibility(View.GONE);
			} else {
				// Each edit sends a new suggestion request. At response time currentKey tells whether
				// the text is still this keyword.
				getcontainKey(key);
				layout_cancle.setVisibility(View.VISIBLE);
				MyLog.e("asdadadadad", "asdadadadad");
			}

		}
	};

	/*** 响应查询游戏的请求 */
	public void getUpdate(final int i) {
		// Requests page i of the recommend list and, on success, swaps the grid to it.
		String url = "http://api.appstore.example/search/recommend?p=" + i
				+ "&version_code=6";

		OkHttpClientManager.getAsyn(url,
				new OkHttpClientManager.ResultCallback<HotSearch>() {
					@Override
					public void onError(Request request, Exception e) {
						MyLog.e("error", request.toString() + "");
						// A failure on any page, including a refresh, replaces the success layout
						// with the failure layout.
						success.setVisibility(View.GONE);
						loading.setVisibility(View.GONE);
						load_failure.setVisibility(View.VISIBLE);
					}

					@Override
					public void onResponse(HotSearch hotSearch) {
						MyLog.e("response_search", "" + i);

						// The success layout is shown even when hotSearch is null or its list is
						// empty.
						loading.setVisibility(View.GONE);
						load_failure.setVisibility(View.GONE);
						success.setVisibility(View.VISIBLE);

						if (hotSearch != null) {

							if (hotSearch.getTotal() != null) {
								// A non-numeric total throws NumberFormatException from parseInt.
								total_page = Integer.parseInt(hotSearch.getTotal());
							}
							List<NameGame> list = hotSearch.getList();
							// An empty list keeps the previous grid and gamelist, so the grid and
							// its clicks stay in step.
							if (list != null && list.size() > 0) {
								gamelist = list;
								SearchAdapter searchAdapter = new SearchAdapter(
										SearchActivity.this, gamelist);
								gridView.setAdapter(searchAdapter);
							}
						}

					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key returns false here, whether it only
		// hides the suggestion list or calls back().
		boolean flag = false;
		// Back first hides a visible, non-empty suggestion list, and only the next back press
		// reaches back().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (app_list != null && app_list.size() > 0
					&& keylistview.getVisibility() == View.VISIBLE) {
				keylistview.setVisibility(View.GONE);
				search_homepage.setVisibility(View.VISIBLE);
			} else {

				back();
			}

		} else {
			// Every key other than back gets the default handling.
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.search_update_again:
				success.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				load_failure.setVisibility(View.GONE);
				getUpdate(1);
				break;
			case R.id.search_back:
				KeyBoardUtils.closeKeybord(search_edit, SearchActivity.this);
				back();
				break;
			case R.id.search_cancle:
				// Clearing the text fires afterTextChanged with an empty string, which hides the
				// suggestions and this button.
				search_edit.setText("");
				break;
			case R.id.search_sou:
				Intent intent = new Intent(SearchActivity.this,SearchActivity2.class);
				// Unlike the search-key path, this one trims the text, so "  zelda " is sent as
				// "zelda" and text of only spaces falls back to the hint.
				if (search_edit.getText() != null && search_edit.getText().toString().trim().length()>0) {
					MyLog.e("text", "" + search_edit.getText());
					content = search_edit.getText().toString().trim();
					intent.putExtra("content", content);
					startActivity(intent);
					search_homepage.setVisibility(View.VISIBLE);
					keylistview.setVisibility(View.GONE);
					KeyBoardUtils.closeKeybord(search_edit, SearchActivity.this);
					new Thread() {
						@Override
						public void run() {
							super.run();
							String content = RequestUrl.getGameSearch(	SearchActivity.this.content, 0);
							MyLog.e("content", content);
							try {
								OkHttpClientManager.getAsyn(content);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}.start();
				} else {
					if (search_edit.getHint() != null && search_edit.getHint().toString().length() > 0) {
						MyLog.e("hint", "" + search_edit.getHint());
						content = search_edit.getHint().toString().trim();
						intent.putExtra("content", content);
						startActivity(intent);
						keylistview.setVisibility(View.GONE);
						search_homepage.setVisibility(View.VISIBLE);
						KeyBoardUtils.closeKeybord(search_edit,SearchActivity.this);
						new Thread() {
							@Override
							public void run() {
								super.run();
								String content = RequestUrl.getGameSearch(	SearchActivity.this.content, 0);
								MyLog.e("content", content);
								try {
									OkHttpClientManager.getAsyn(content);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				}
				break;
			case R.id.search_update:

				// 随机加载一页推荐
				int page = (int) (Math.random() * total_page + 1);
				getUpdate(page);
				MyLog.e("page", "" + page);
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
		return "搜索首页";
	}

}
