/*
 * Start screen with a text field and a button. Each click turns the typed text into a URL with
 * URLUtil.guessUrl and starts WebActivity with that URL in the "ascetic" extra.
 */
package com.calvaro.asceticbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;

public class MainActivity extends AppCompatActivity {
	
	/**
	 * One Intent is reused for every click; setClass and putExtra overwrite the previous click's
	 * values each time.
	 */
	private Intent go = new Intent();
	
	private EditText edittext1;
	private Button button1;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.main);
		initialize();
		initializeLogic();
	}
	
	private void initialize() {
		edittext1 = findViewById(R.id.edittext1);
		button1 = findViewById(R.id.button1);
		
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// WebActivity opens the page it finds in the "ascetic" extra.
				go.setClass(getApplicationContext(), WebActivity.class);
				go.putExtra("ascetic", URLUtil.guessUrl(edittext1.getText().toString()));
				startActivity(go);
			}
		});
	}
	
	private void initializeLogic() {
	}
}
