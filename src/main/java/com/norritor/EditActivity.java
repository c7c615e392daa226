/*
 * Single text editor: it shows "title" and "edt_text" from the intent and, on confirm, returns the
 * edited text as "edt_text" with RESULT_OK.
 */
package com.norritor;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Edits one text: "edt_text" and "title" in, the edited "edt_text" back with RESULT_OK on
 * confirm; back returns no data.
 */
public class EditActivity extends BaseActivity implements View.OnClickListener {

	private EditText	mEdit;
	private TextView	mTitle;
	private View		mConfirm;

	@Override
	protected void doBeforeInit() {
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_edit);
		mTitle = (TextView) findViewById(R.id.title_text);
		mEdit = (EditText) findViewById(R.id.aedit_edt);
		mConfirm = findViewById(R.id.aedit_text_comfirm);
	}

	@Override
	protected void setListener() {
		mConfirm.setOnClickListener(this);
	}

	@Override
	protected void doAfaterInit() {
		mTitle.setText(getIntent().getStringExtra("title"));
		String text = getIntent().getStringExtra("edt_text");
		if (text != null) {
			mEdit.setText(text);
			// The cursor is placed after the given text.
			mEdit.setSelection(text.length());
		}
	}

	@Override
	public void onClick(View v) {
		// The text is returned as it stands, even when empty; confirm is the only way to get a
		// result.
		setResult(RESULT_OK, new Intent().putExtra("edt_text", mEdit.getText().toString()));
		finish();
	}
}
