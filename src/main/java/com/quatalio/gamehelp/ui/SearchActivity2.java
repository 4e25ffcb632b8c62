/*
 * Runs a game search screen: it reads the "content" extra, loads page 1 of results into a
 * pull-to-refresh list, shows name suggestions while the user types, and appends later pages when
 * the user pulls up. Visibility of the loading, failure and success panels and of the suggestion
 * list is switched by each network callback, so whichever reply lands last decides what is on
 * screen. The query in content, the page counter, the results list and the current adapter are
 * shared across the callbacks. Pull-up paging relies on AppDetailList and resultAdapter, which are
 * set by getData2's response. Search actions also send an extra request built by
 * RequestUrl.getGameSearch on a background thread, and nothing reads its result.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.FileDownloader;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.GameAdapter;
import com.quatalio.gamehelp.adapter.SearchContainKeyAdapter;
import com.quatalio.gamehelp.bean.AppDetailInfo;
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

/**
 * Acts as its own click listener for the back, retry, clear and search controls, all handled in
 * onClick.
 */
public class SearchActivity2 extends BaseActivity implements View.OnClickListener{

	protected static final String TAG = "SearchActivity";
	private LinearLayout search_back;
	private EditText search_edit;
	/**
	 * Panels for the request states; the failure panel is shown by a failed connectivity check or
	 * a getData2 error and hidden by a getData2 success.
	 */
	private LinearLayout loading, load_failure, success;
	private RelativeLayout soutext;
	/**
	 * Query used for full result pages, both the first page and every pull-up page; it is replaced
	 * as "%25" whenever the searched text is a lone "%".
	 */
	private String content;
	private List<AppDetailInfo> app_list; // 解析数据产生的列表
	private TextView numb; // 结果个数
	private ListView keylistview; // 关键字列表
	private PullToRefreshListView resultkeylist; // 包含关键字的游戏
	private LinearLayout layout_cancle;
	private GameAdapter resultAdapter;
	/**
	 * Full results for the current query: getData2 replaces it, and each non-empty pull-up page is
	 * appended to it.
	 */
	private List<AppDetailInfo> AppDetailList;
	private ImageView cancle;
	/**
	 * Latest trimmed text in the search box, written on every edit.
	 */
	private String currentKey;
	/**
	 * Page 1 is always loaded by getData2, so paging starts at 2. It only advances when a pull-up
	 * returns at least one item, and it is reset to 2 by every new search (getData2).
	 */
	private int page = 2;
	/**
	 * True after a pull-up returned an empty page and the pull-up spinner was removed; the search
	 * button reads it to put the spinner back.
	 */
	private boolean no_moreshow;
	/**
	 * One Bundle shared by all suggestion taps, so its "appinfo" entry is overwritten on each tap.
	 */
	private Bundle bundle = new Bundle();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search2);
		initView();
	}

	private void initView() {
		layout_cancle = (LinearLayout) findViewById(R.id.search_cancle);
		layout_cancle.setOnClickListener(this);
		cancle = (ImageView) findViewById(R.id.cancle);
		content = getIntent().getStringExtra("content");
		search_edit = (EditText) findViewById(R.id.search_edit);
		search_edit.setText(content);
		// The "content" extra must be present, since it is read without a null check. A lone "%"
		// is sent as "%25" because "%" is left unescaped in the query string, where a bare "%"
		// would start a broken percent escape.
		if(content.equals("%"))
		content = "%25";
 		// The watcher is added after setText, so the starting text does not fire a suggestion
 		// request; only edits made by the user do.
 		search_edit.addTextChangedListener(textWatcher);
		Editable ea = search_edit.getText();
		if (ea != null)
			search_edit.setSelection(ea.length());
		loading = (LinearLayout) findViewById(R.id.loading);
		load_failure = (LinearLayout) findViewById(R.id.faile);
		success = (LinearLayout) findViewById(R.id.search_success);
		// Connectivity decides the first panel: with a connection the loading panel shows until
		// getData2 answers, otherwise the failure panel with its retry button shows.
		if (NetUtils.isConnected(this)) {
			// 如果网络连接成功
			success.setVisibility(View.GONE);
			loading.setVisibility(View.VISIBLE);
			load_failure.setVisibility(View.GONE);
			getData2(1);
		} else {
			success.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			load_failure.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.search_update_again).setOnClickListener(this);
		search_back = (LinearLayout) findViewById(R.id.search_back);
		numb = (TextView) findViewById(R.id.search_result_numb);
		search_back.setOnClickListener(this);
		soutext = (RelativeLayout) findViewById(R.id.search_sou);
		soutext.setOnClickListener(this);
		search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is handled; returning false below leaves the
				// action to the default handling too.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Typed text wins; when the box is empty the hint text is searched instead.
					if (search_edit.getText() != null && search_edit.getText().toString().length() > 0) {
						MyLog.e("text", "" + search_edit.getText());
						content = search_edit.getText().toString().trim();
						if(content.equals("%"))
						content = "%25";
						KeyBoardUtils.closeKeybord(search_edit, SearchActivity2.this);						
						keylistview.setVisibility(View.GONE);
						loading.setVisibility(View.VISIBLE);
						success.setVisibility(View.GONE);
							getData2(1);
							// Sends RequestUrl.getGameSearch(content, 0) off the main thread; the
							// IOException that getAsyn declares is only printed.
							new Thread(){

								@Override
								public void run() {
									super.run();
									String url;
									
										url = RequestUrl.getGameSearch(content,0);
									
									MyLog.e("content", url);
									try {
										OkHttpClientManager.getAsyn(url);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								
							}.start();
						

					}else
						if (search_edit.getHint() != null && search_edit.getHint().toString().length() > 0) {
							MyLog.e("hint", "" + search_edit.getHint());
							content = search_edit.getHint().toString().trim();
							if(content.equals("%"))
							content = "%25";
								getData2(1);							
							KeyBoardUtils.closeKeybord(search_edit, SearchActivity2.this);
							
							keylistview.setVisibility(View.GONE);
							success.setVisibility(View.VISIBLE);
							new Thread(){

								@Override
								public void run() {
									super.run();
									String url;
								
										url = RequestUrl.getGameSearch(content,0);
									
									MyLog.e("content", url);
									try {
										OkHttpClientManager.getAsyn(url);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								
							}.start();
							}
				}
				return false;
			}
		});
		keylistview = (ListView) findViewById(R.id.search_containkey_list);
		keylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps before any suggestions have arrived do nothing. Rows map one to one onto
				// app_list, so position indexes it directly.
				if (app_list != null && app_list.size() > 0) {
					Intent intent = new Intent(SearchActivity2.this, GameDetailActivity.class);
					bundle.putSerializable("appinfo", app_list.get(position));
					intent.putExtras(bundle);
					intent.putExtra("source", "5");
					startActivity(intent);
					new Thread(){

						@Override
						public void run() {
							super.run();
							String url;
						
								// Unlike the search actions, this request uses the raw box text
								// rather than content, with flag 1 instead of 0.
								url = RequestUrl.getGameSearch(search_edit.getText().toString(),1);
							
							MyLog.e("content", url);
							try {
								OkHttpClientManager.getAsyn(url);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
					}.start();
				}
			}
		});
		resultkeylist = (PullToRefreshListView) findViewById(R.id.search_success_result_list);
		resultkeylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				Intent intent = new Intent(SearchActivity2.this, GameDetailActivity.class);
				// The pull-to-refresh list puts its loading header in front of the rows, so
				// positions are shifted by one: tapping the first game gives position 1, which
				// reads index 0.
				AppDetailInfo info = AppDetailList.get(position - 1);
				bundle.putSerializable("appinfo", info);
				intent.putExtras(bundle);
				intent.putExtra("source", "5");
				startActivity(intent);
				
			}
		});
		// 上拉加载下一页
		resultkeylist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Query is encoded with "%" left unescaped, so the "%25" form stays as it is: "a
				// b" is sent as "a%20b" while "%25" is still "%25". The page counter is only
				// advanced in onResponse, so a failed pull-up asks for the same page again next
				// time.
				OkHttpClientManager.getAsyn("http://api.gamehub.example/search?q=" + Uri.encode(content, "%") + "&p=" + page + "&soft=2.2.3.556",new OkHttpClientManager.ResultCallback<List<AppDetailInfo>>(){
					@Override
					public void onError(Request request, Exception e) {
						// On failure the results already shown stay visible and the list only
						// leaves its refreshing state.
						MyLog.e("NewGameFragmenterror", "" + request.toString());
						loading.setVisibility(View.GONE);
						success.setVisibility(View.VISIBLE);
						load_failure.setVisibility(View.GONE);
						resultkeylist.onRefreshComplete();
					}

					@Override
					public void onResponse(List<AppDetailInfo> refresh) {
						MyLog.e("NewGameFragment", "http://api.gamehub.example/search?q="+content+"&p="+page);
						loading.setVisibility(View.GONE);
						success.setVisibility(View.VISIBLE);
						load_failure.setVisibility(View.GONE);
						// Both non-empty branches do the same work. For example, with 10 results
						// loaded and page 2, a reply of 10 items shows a count of 20 and sets page
						// to 3.
						if (refresh != null&&refresh.size()>9) {
							AppDetailList.addAll(refresh);
							resultAdapter.notifyDataSetChanged();
							if (AppDetailList != null || AppDetailList.size() >0) {
								numb.setText(""
										+ AppDetailList.size());
							}
							page++;
							no_moreshow = false;
							resultkeylist.onRefreshComplete();
						}else 
							if(refresh != null&&refresh.size()>0) {
								AppDetailList.addAll(refresh);
								resultAdapter.notifyDataSetChanged();
								if (AppDetailList != null || AppDetailList.size() >0) {
									numb.setText(""
											+ AppDetailList.size());
								}
								page++;
								no_moreshow = false;
								resultkeylist.onRefreshComplete();
							}else{
								MyLog.e("size", ""+refresh);
								// An empty page marks the end. The list leaves its refreshing state,
								// the pull-up spinner is removed and no_moreshow is set; the search
								// button puts the spinner back before the next search.
								resultkeylist.getLoadingLayoutProxy(false, true)
								.setLoadingDrawable(null);
								no_moreshow = true;
								resultkeylist.onRefreshComplete();
						}
					}});
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back first closes an open suggestion list and returns to the results; only when no
		// suggestions are showing does it leave the screen through back(). Other keys go to the
		// base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (app_list != null && app_list.size() > 0 && keylistview.getVisibility() == View.VISIBLE) {
				keylistview.setVisibility(View.GONE);
				success.setVisibility(View.VISIBLE);
			} else {
				back();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Fetches page 1 for the typed key and turns the named results into NameGame rows for the
	 * suggestion list. The key comes in already changed to "%25" if it was a lone "%".
	 */
	public void getcontainKey(final String key) {
		OkHttpClientManager.getAsyn("http://api.gamehub.example/search?q=" + Uri.encode(key, "%") + "&p=1&soft=2.2.3.556",new OkHttpClientManager.ResultCallback<List<AppDetailInfo>>(){
			@Override
			public void onError(Request request, Exception e) {
				MyLog.e("error", "" + request.toString());
				keylistview.setVisibility(View.GONE);
				loading.setVisibility(View.GONE);
				success.setVisibility(View.VISIBLE);
			}

			@Override
			public void onResponse(List<AppDetailInfo> response) {
				MyLog.e("response_search2", "http://api.gamehub.example/search?q="+key+"&p=1");
				// Items without a name get no row, so they leave app_list too and a row's position
				// is its item's index.
				if (response != null) {
					for (int j = response.size() - 1; j >= 0; j--) {
						if (response.get(j).getGame_name() == null || response.get(j).getGame_name().length() == 0) {
							response.remove(j);
						}
					}
				}
				app_list = response;
				// Every item left in app_list has a name at this point, so list_Key ends up the
				// same length as app_list.
				List<NameGame> list_Key = new ArrayList<NameGame>();
				if (app_list != null && app_list.size() > 0) {
					for (int j = 0; j < app_list.size(); j++) {
						if (app_list.get(j).getGame_name() != null && app_list.get(j).getGame_name().length() > 0) {
							NameGame nameGame = new NameGame();
							nameGame.setId(String.valueOf(app_list.get(j).getId()));
							nameGame.setGame_name(app_list.get(j).getGame_name());
							list_Key.add(nameGame);
						}
					}
					if (list_Key != null && list_Key.size() > 0) {
						SearchContainKeyAdapter containKeyAdapter = new SearchContainKeyAdapter(SearchActivity2.this,key, list_Key);
						keylistview.setAdapter(containKeyAdapter);
					}
					loading.setVisibility(View.GONE);
					success.setVisibility(View.GONE);
					keylistview.setVisibility(View.VISIBLE);
				} else {
					keylistview.setVisibility(View.GONE);
					loading.setVisibility(View.GONE);
					success.setVisibility(View.VISIBLE);
					resultkeylist.onRefreshComplete();
					setPullToRefreshLabel();
					resultAdapter = new GameAdapter(SearchActivity2.this, null);
					resultkeylist.setAdapter(resultAdapter);
					numb.setText("0");
				}
				if (currentKey==null||currentKey.length()==0) {
					keylistview.setVisibility(View.GONE);
					loading.setVisibility(View.GONE);
					success.setVisibility(View.VISIBLE);
				}
			}});
		
	}
	/*
	 * 获取其自身对应的游戏列表
	 */
	public void getData2(int i){
		// A new search starts paging over, so the first pull-up after it requests page 2.
		page=2;
		OkHttpClientManager.getAsyn("http://api.gamehub.example/search?q=" + Uri.encode(content, "%") + "&p=" + i + "&soft=2.2.3.556",new OkHttpClientManager.ResultCallback<List<AppDetailInfo>>(){
			@Override
			public void onError(Request request, Exception e) {
				MyLog.e("error", "" + request.toString());
				success.setVisibility(View.GONE);
				loading.setVisibility(View.GONE);
				load_failure.setVisibility(View.VISIBLE);
			}
			@Override
			public void onResponse(List<AppDetailInfo> response) {
				MyLog.e("response_search3", ""+response);
				MyLog.e("response_search3", "http://api.gamehub.example/search?q="+content+"&p=1");
				// A null or empty reply takes the else branch, which shows a count of 0 and turns
				// paging off.
				AppDetailList = response;
				if (AppDetailList != null && AppDetailList.size() !=0) {
					// More than 9 results means a full first page, so pull-up paging is turned on;
					// 9 or fewer means there is nothing more to load. For example, 10 results set
					// PULL_FROM_END with a count of 10, while 7 results set DISABLED with a count
					// of 7.
					if (AppDetailList.size()>9) {
						MyLog.e("size", ""+AppDetailList.size());
						setPullToRefreshLabel();
						resultkeylist.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						setPullToRefreshLabel();
						numb.setText("" + AppDetailList.size());
					}else 
						if (AppDetailList.size()<=9) {
							setPullToRefreshLabel();	
							resultkeylist.setMode(PullToRefreshBase.Mode.DISABLED);
							setPullToRefreshLabel();
							numb.setText("" + AppDetailList.size());
					}
				}else {
					numb.setText("0");
					setPullToRefreshLabel();
					resultkeylist.setMode(PullToRefreshBase.Mode.DISABLED);
					setPullToRefreshLabel();
				}
				KeyBoardUtils.closeKeybord(search_edit, SearchActivity2.this);
				loading.setVisibility(View.GONE);
				load_failure.setVisibility(View.GONE);
				success.setVisibility(View.VISIBLE);
				// Each search builds a new adapter and registers it for download status; onDestroy
				// unregisters whichever adapter is current at that time.
				resultAdapter = new GameAdapter(SearchActivity2.this, AppDetailList);
				resultkeylist.setAdapter(resultAdapter);
				FileDownloader.registerDownloadStatusListener(resultAdapter);
			}});
	}
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			MyLog.e("onTextChanged", s.toString());
			String key = s.toString().trim();
			// currentKey always holds the latest trimmed text. getcontainKey checks it when a response
			// arrives, so a reply that lands after the box was cleared does not reopen the
			// suggestion list.
			currentKey=key;
			if (key != null && key.length() > 0) {
				if(key.equals("%"))
				key="%25";
				loading.setVisibility(View.VISIBLE);
				success.setVisibility(View.GONE);
				keylistview.setVisibility(View.GONE);
				getcontainKey(key);
				layout_cancle.setVisibility(View.VISIBLE);
			} else {
				// The panels are only switched back when the results panel is hidden, so clearing
				// the box while results show changes nothing on screen.
				if (success.getVisibility() == View.GONE) {
					loading.setVisibility(View.GONE);
					keylistview.setVisibility(View.GONE);
					success.setVisibility(View.VISIBLE);
				}
				layout_cancle.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Sets the texts for both ends of the list: the pull-down header and the pull-up footer. The
	 * callers call it before and after changing the list's mode.
	 */
	private void setPullToRefreshLabel() {
		// 下拉时的提示文字
		ILoadingLayout startLabels = resultkeylist.getLoadingLayoutProxy(true,false);
		startLabels.setPullLabel(getResources().getString(R.string.pull_to_refresh));// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel(getResources().getString(R.string.refreshing));// 刷新时
		startLabels.setReleaseLabel(getResources().getString(R.string.release_to_refresh));// 下来达到一定距离时，显示的提示
		// 上拉时的提示文字
		ILoadingLayout endLabels = resultkeylist.getLoadingLayoutProxy(false,true);
		endLabels.setPullLabel(getResources().getString(R.string.push_to_load));// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel(getResources().getString(R.string.loading));// 加载时
		endLabels.setReleaseLabel(getResources().getString(R.string.release_to_load));// 上拉达到一定距离时，显示的提示

	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Retry uses only the typed text, not the hint, and shows a toast asking for search input
		// when the box is empty.
		case R.id.search_update_again:
			if (search_edit.getText() != null && search_edit.getText().toString().length() > 0) {
				MyLog.e("text", "" + search_edit.getText());
				content = search_edit.getText().toString().trim();
				if(content.equals("%"))
				content = "%25";
				success.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				load_failure.setVisibility(View.GONE);
				getData2(1);
			}
			else {
				Toast.makeText(SearchActivity2.this, "请输入搜索内容！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.search_back:
			KeyBoardUtils.closeKeybord(search_edit, SearchActivity2.this);
			back();
			break;
		// Clearing the text fires afterTextChanged with an empty key, which hides this cancel
		// control and brings back the results panel.
		case R.id.search_cancle:
			search_edit.setText("");
			break;
		case R.id.search_sou:
			// Resets paging for the new search; getData2 resets it again.
			page=2;
			// After an empty final page the pull-up spinner was set to null, so it is put back
			// with the animation drawable before a new search can page again.
			if (no_moreshow) {
				setPullToRefreshLabel();
				ILoadingLayout endLabels = resultkeylist.getLoadingLayoutProxy(false,true);
				endLabels.setLoadingDrawable(getResources().getDrawable(R.drawable.zhen_animation));
				resultkeylist.onRefreshComplete();
				setPullToRefreshLabel();
			}
			// Same typed-text-then-hint order as the keyboard search action, including the extra
			// background request.
			if (search_edit.getText() != null && search_edit.getText().toString().length() > 0) {
				MyLog.e("text", "" + search_edit.getText());
				content = search_edit.getText().toString().trim();
				if(content.equals("%"))
				content = "%25";
					KeyBoardUtils.closeKeybord(search_edit, SearchActivity2.this);
					keylistview.setVisibility(View.GONE);
					loading.setVisibility(View.VISIBLE);
					success.setVisibility(View.GONE);
					getData2(1);
					new Thread(){

						@Override
						public void run() {
							super.run();
							String url;
								url = RequestUrl.getGameSearch(content,0);
							
							MyLog.e("content", url);
							try {
								OkHttpClientManager.getAsyn(url);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
					}.start();
				
				
				

			}else
				if (search_edit.getHint() != null && search_edit.getHint().toString().length() > 0) {
					MyLog.e("hint", "" + search_edit.getHint());
					content = search_edit.getHint().toString().trim();
					if(content.equals("%"))
					content = "%25";
						getData2(1);
					
					KeyBoardUtils.closeKeybord(search_edit, SearchActivity2.this);
					
					keylistview.setVisibility(View.GONE);
					success.setVisibility(View.VISIBLE);
					new Thread(){

						@Override
						public void run() {
							super.run();
							String url;
								url = RequestUrl.getGameSearch(content,0);
							
							MyLog.e("content", url);
							try {
								OkHttpClientManager.getAsyn(url);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
					}.start();
					
			}
			break;
		default:
			break;
		}
		
	}

	@Override
	protected void onDestroy() {
		// Unregisters only the current adapter; it is null if no search result ever arrived.
		FileDownloader.unregisterDownloadStatusListener(resultAdapter);
		super.onDestroy();
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the result rows when the screen comes back, for example on return from the
		// detail screen; before the first getData2 response there is no adapter yet.
		if(resultAdapter != null){
			resultAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected String getMobclickAgentDesc() {
		// Returns the label "搜索结果" (search results) for this screen.
		return "搜索结果";
	}
}
