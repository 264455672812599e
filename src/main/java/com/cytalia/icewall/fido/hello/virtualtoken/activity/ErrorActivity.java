/*
 * Shows the message passed by showError after a fixed label, and closes itself as soon as it is
 * paused.
 */
package com.cytalia.icewall.fido.hello.virtualtoken.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cytalia.icewall.fido.hello.virtualtoken.R;

public class ErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_error);

		Intent intent = getIntent();
		String errorMsg = intent.getStringExtra("ErrorMessage");
		int errorNo = intent.getIntExtra("ErrorNo", 0);

		TextView textView = findViewById(R.id.textViewError);
		textView.setVisibility(View.VISIBLE);
		textView.setText(getText(R.string.string_error_msg)+errorMsg);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means leaving the screen dismisses the error instead of keeping it in
		// the back stack.
		finish();
	}
}
