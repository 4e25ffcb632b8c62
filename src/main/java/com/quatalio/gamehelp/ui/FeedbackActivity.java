/*
 * Collects a suggestion and a contact from two text fields and posts them asynchronously to a
 * feedback endpoint. Both the commit button and the GO action on the contact field run the same
 * check before anything is sent: neither field may be blank after trimming. When the check passes,
 * getContent builds the form map and sendparam sends it. On a response whose status is "true" the
 * soft keyboard is closed and the screen goes back, and a text watcher caps the suggestion at 500
 * characters.
 */
package com.quatalio.gamehelp.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.ResponseFeedback;
import com.quatalio.gamehelp.utils.KeyBoardUtils;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.util.LinkedHashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    protected static final String TAG = "FeedbackActivity";
    /**
     * Suggestion field; set in initView and read by both validation paths, getContent and the
     * length watcher.
     */
    private EditText suggest;
    /**
     * Contact field; its GO key action submits the form just like the commit button.
     */
    private EditText connaction;

    private void controlKeyboardLayout(final View root, final View scrollToView) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect rect = new Rect();
                        root.getWindowVisibleDisplayFrame(rect);
                        int rootInvisibleHeight = root.getRootView()
                                .getHeight() - rect.bottom;
                        if (rootInvisibleHeight > 100) {
                            int[] location = new int[2];
                            scrollToView.getLocationInWindow(location);
                            int srollHeight = (location[1] + scrollToView
                                    .getHeight()) - rect.bottom;
                            root.scrollTo(0, srollHeight);
                        } else {
                            root.scrollTo(0, 0);
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run after the layout is set, since every findViewById call in it needs the
        // inflated views.
        setContentView(R.layout.activity_feedback);
        initView();
    }

    private void initView() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.root);
        findViewById(R.id.suggest_back).setOnClickListener(this);
        suggest = (EditText) findViewById(R.id.suggest);
        connaction = (EditText) findViewById(R.id.suggest_contation);
        Button b = (Button) findViewById(R.id.suggest_commit);
        b.setOnClickListener(this);
        // Only the suggestion field gets the watcher, so only it is length-limited.
        suggest.addTextChangedListener(mTextWatcher);

        connaction.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only GO triggers a submit, but the method returns true for every action id, so
                // every action is consumed.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // A missing suggestion is reported before a missing contact, so at most one
                    // toast shows per attempt.
                    if (suggest.getText() != null
                            && suggest.getText().toString().trim().length() > 0
                            && connaction.getText() != null
                            && connaction.getText().toString().trim().length() > 0) {
                        getContent();

                    } else if (suggest.getText().toString().trim().length() == 0) {
                        Toast.makeText(FeedbackActivity.this, "请输入意见！", Toast.LENGTH_SHORT).show();
                    } else if (connaction.getText().toString().trim().length() == 0) {
                        Toast.makeText(FeedbackActivity.this, "请输入联系方式！", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });
    }


    /**
     * The map goes to OkHttpClientManager.postAsyn, and the result comes back through the
     * callback, which shows a toast for both errors and responses.
     */
    public void sendparam(Map map) {
        OkHttpClientManager.postAsyn("http://api.appstore.example/user/feedback", new OkHttpClientManager.ResultCallback<ResponseFeedback>() {

            @Override
            public void onError(Request request, Exception e) {
                Toast.makeText(FeedbackActivity.this, "网络错误，请检查网络", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(ResponseFeedback response) {
                // A null response is ignored without any message.
                if (response != null) {
                    Toast.makeText(FeedbackActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                    // The status is compared as the string "true"; any other value leaves the user
                    // on the form with the server message already shown.
                    if (response.getStatus().equals("true")) {
                        // Both fields are closed before back() so the soft keyboard does not stay
                        // open after the screen is left.
                        KeyBoardUtils.closeKeybord(suggest, FeedbackActivity.this);
                        KeyBoardUtils.closeKeybord(connaction, FeedbackActivity.this);
                        back();
                    }
                }
            }
        }, map);
    }

    /**
     * The values are sent untrimmed; only the checks trim, so a suggestion of "  hi " is sent with
     * its spaces.
     */
    public void getContent() {
        String content = suggest.getText().toString();
        String connact = connaction.getText().toString();
        // A LinkedHashMap keeps the parameters in insertion order, content before contact.
        Map<String, String> hashmap = new LinkedHashMap<String, String>();
        hashmap.put("content", content);
        hashmap.put("contact", connact);
        sendparam(hashmap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.suggest_back:
                KeyBoardUtils.closeKeybord(suggest, FeedbackActivity.this);
                KeyBoardUtils.closeKeybord(connaction, FeedbackActivity.this);
                back();
                break;
            case R.id.suggest_commit:
                // Like the GO path, lengths here are trimmed, so a field of only spaces counts as
                // empty.
                if (suggest.getText() != null
                        && suggest.getText().toString().trim().length() > 0
                        && connaction.getText() != null
                        && connaction.getText().toString().trim().length() > 0) {
                    // The suggestion is logged twice under two tags before the submit.
                    MyLog.e("back", suggest.getText().toString());
                    MyLog.e("suggest.getText", suggest.getText().toString());
                    getContent();
                } else if (suggest.getText().toString().trim().length() == 0) {
                    Toast.makeText(FeedbackActivity.this, "请输入意见！", Toast.LENGTH_SHORT).show();
                } else if (connaction.getText().toString().trim().length() == 0) {
                    Toast.makeText(FeedbackActivity.this, "请输入联系方式！", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }


    /**
     * onTextChanged saves the current text in temp, and afterTextChanged checks its length after
     * each edit.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence temp;
        private int editStart;//编辑开始位置
        private int editEnd;//编辑结束位置

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The selection is read before any deletion so the cursor can be put back afterwards.
            editStart = suggest.getSelectionStart();
            editEnd = suggest.getSelectionEnd();
            // Past 500 characters, one character just before the selection start is deleted and
            // the text is set again. Because setText fires this watcher again, the trim repeats
            // while the text stays over the limit.
            if (temp.length() > 500) {
                Toast.makeText(FeedbackActivity.this,
                        "你输入的字数已经超过了限制！",
                        Toast.LENGTH_SHORT).show();
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                suggest.setText(s);
                suggest.setSelection(tempSelection);
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Gives BaseActivity the Chinese page label for the feedback screen.
     */
    @Override
    protected String getMobclickAgentDesc() {
        return "意见反馈";
    }
}
