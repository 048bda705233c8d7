/*
 * Shows a full-screen waiting screen: a white progress ring and text on a background in the
 * primary color. After one second it starts MainActivity and finishes itself. Because it extends
 * BaseActivity, the stored theme is applied before the layout is set.
 */
package com.brarelix.saveit.act.stock;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarelix.saveit.R;
import com.brarelix.saveit.utils.ui.CircularProgressBar;
import com.brarelix.saveit.utils.HelperMethods;

/**
 *A slight delay, meant to let the user know that App is performing change of Themes
 */

public class ChangingThemeActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseActivity calls setTheme here, before setContentView below inflates the views with
		// that theme.
		super.onCreate(savedInstanceState);
		
		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Setting Screen
		setContentView(R.layout.change_theme);
		
		// Finding Views
		CircularProgressBar wait = findViewById(R.id.wait);
		wait.setProgressBarColor(Color.WHITE);
		
		TextView exit = findViewById(R.id.exit_txt);
		exit.setTextColor(Color.WHITE);
		
		LinearLayout linear = findViewById(R.id.linear);
		// Background uses the primary color of the theme just applied.
		ColorDrawable drawable = new ColorDrawable(HelperMethods.getPrimaryColor(ChangingThemeActivity.this));
		linear.setBackground(drawable);
		
		// Runs once on this thread's Handler after 1000 ms.
		new Handler().postDelayed(() -> {
			Intent main = new Intent(this, MainActivity.class);
			// CLEAR_TOP removes any activities above an existing MainActivity in the task.
			main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(main);
			finish();
			// startActivity above already plays the slide through BaseActivity's override. This
			// call after finish() sets the same pair of animations for closing this screen.
			overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
		}, 1000);
		
	}
}
