/*
 * Lists the user's friends from request 41 and filters them as the search box changes. The full
 * response is kept in mFriends, and afterTextChanged builds a fresh filtered list for the adapter,
 * so the filter and the data can arrive in either order.
 */
package com.norritor;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.norritor.adapters.SearchListAdapter;
import com.norritor.bean.json.FriendListBean;
import com.norritor.bean.json.UserBean;
import com.norritor.utils.HttpUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * My friends, the members who follow me and whom I follow (request 41); the search box keeps
 * the rows whose nickname holds its text. A row opens the chat with that member.
 */
public class ContactsActivity extends BaseActivity implements HttpUtils.ResponseListener, TextWatcher {

	private EditText			mSearch;
	private ListView			mListView;
	private SearchListAdapter	mAdapter;
	private ArrayList<UserBean>	mFriends	= new ArrayList<UserBean>();

	@Override
	protected void doBeforeInit() {
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_contacts);
		mSearch = (EditText) findViewById(R.id.search_news);
		mListView = (ListView) findViewById(R.id.friend_list);
	}

	@Override
	protected void setListener() {
		mSearch.addTextChangedListener(this);
	}

	@Override
	protected void doAfaterInit() {
		mAdapter = new SearchListAdapter(this);
		mAdapter.setData(mFriends);
		mListView.setAdapter(mAdapter);
		// No parameters are sent; the last argument is passed to HttpUtils with the value true.
		HttpUtils.post(this, 41, new ArrayList<NameValuePair>(), this, true);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType, String body, Object responseBean) {
		if (isSuccess && resCode == 0) {
			// After the list is replaced, the current search text is applied again, so text typed
			// before the reply still filters it.
			mFriends = new ArrayList<UserBean>(((FriendListBean) responseBean).list);
			afterTextChanged(mSearch.getText());
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		String key = s.toString().trim();
		ArrayList<UserBean> shown = new ArrayList<UserBean>();
		for (UserBean user : mFriends) {
			// An empty or blank search shows every friend; otherwise a friend with a null nickname
			// is left out.
			if (key.isEmpty() || (user.nickname != null && user.nickname.contains(key))) {
				shown.add(user);
			}
		}
		mAdapter.setData(shown);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
