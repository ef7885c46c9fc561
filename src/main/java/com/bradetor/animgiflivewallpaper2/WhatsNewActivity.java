/*
 * Builds its screen in code: a scrolling text view holding the whatsnew resource, above a Close
 * button that finishes the activity.
 */
package com.bradetor.animgiflivewallpaper2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bradetor.util.BradetorCommon;

/**
 * Shows the latest changes of the application, read from the raw resource whatsnew.
 */
public class WhatsNewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("What's New");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView text = new TextView(this);
		// These padding values are pixels, not dp.
		text.setPadding(16, 16, 16, 16);
		text.setText(BradetorCommon.loadResToString(R.raw.whatsnew, this));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		// A height of 0 with weight 1 lets the scroll view take all the height the button leaves,
		// so the button stays visible below long text.
		layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(close);

		setContentView(layout);
	}
}
