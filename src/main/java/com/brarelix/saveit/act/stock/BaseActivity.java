/*
 * Shared base for screens. On creation it sends the user to the splash screen when HelperMethods
 * reports missing permissions. It then applies the theme stored in default shared preferences and
 * sets a task description tinted by the primary color. Finally it checks the signing certificate
 * against a fixed hash; a failed check shows a dialog that cannot be dismissed by cancelling.
 * getAppropriateIcon maps the same "theme" preference to a colored icon resource. Launches through
 * startActivity(Intent) play a slide transition.
 */
package com.brarelix.saveit.act.stock;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.brarelix.saveit.R;
import com.brarelix.saveit.utils.HelperMethods;
import com.brarelix.saveit.utils.security.PiracyChecker;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Permission check runs first; the theme and signature steps below still run after
		// navigateToSplash returns.
		HelperMethods methods = new HelperMethods(BaseActivity.this);
		if (!methods.arePermsGranted()){
			methods.navigateToSplash();
		}
		
		setThemeAndTaskDescription();
		
		/*Piracy check*/
		String expectedHash = "VXwj7AxbB2GOJ1pI5Tm0X4eV3iY=";

		// On a failed check, the dialog's two buttons both end by finishing this activity.
		if (!PiracyChecker.verifySigningCertificate(BaseActivity.this, expectedHash)){
			// Held in a local so the button lambdas can start activities and finish this one.
			BaseActivity activity = BaseActivity.this;
			new AlertDialog.Builder(BaseActivity.this)
					.setCancelable(false)
					.setTitle("Piracy Detected")
					.setMessage("It seems that this App was Tampered with & therefore can no longer be used.. \n\nPlease Support the Developer & Download the Genuine Version from PlayStore.")
					.setPositiveButton("Go to PlayStore", (dialog, which) -> {
				dialog.dismiss();
				// The market: URI opens the store app. If no app handles that scheme,
				// ActivityNotFoundException falls back to the web listing.
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
				} catch (ActivityNotFoundException playError) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brarelix.saveit")));
				}
				activity.finish();
			}).setNegativeButton("Exit", (dialog, which) -> {
				dialog.dismiss();
				activity.finish();
			}).show();
		}
	}
	
	/*Get appropriate Resource based on accent color*/
	@DrawableRes
	int getAppropriateIcon(){
		String appTheme = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this)
				.getString("theme", "0");
		// "1" through "6" each pick a colored icon, and any other value keeps ic_ss_icon,
		// including the default "0". Example: "4" gives ic_ss_icon at first, is replaced by
		// ic_ss_icon_blue at the "4" step, and stays unchanged after that.
		int ICON = appTheme.equals("1") ? R.drawable.ic_ss_icon_orange : R.drawable.ic_ss_icon;
		ICON = appTheme.equals("2") ? R.drawable.ic_ss_icon_pink : ICON;
		ICON = appTheme.equals("3") ? R.drawable.ic_ss_icon_purple : ICON;
		ICON = appTheme.equals("4") ? R.drawable.ic_ss_icon_blue : ICON;
		ICON = appTheme.equals("5") ? R.drawable.ic_ss_icon_brown : ICON;
		ICON = appTheme.equals("6") ? R.drawable.ic_ss_icon_gray : ICON;
		return ICON;
	}
	
	/**
	 * "dark" chooses between the light and dark style families, and "theme" chooses the accent
	 * within the family. A value outside "0" to "6" matches no branch and leaves the current theme
	 * in place.
	 */
	private void setThemeAndTaskDescription(){
		String ACCENT = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this)
				.getString("theme", "0");
		boolean IS_DARK = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).getBoolean("dark", false);
		if (!IS_DARK) {
			if (ACCENT.equals("1")) this.setTheme(R.style.Orange);
			if (ACCENT.equals("2")) this.setTheme(R.style.Pink);
			if (ACCENT.equals("3")) this.setTheme(R.style.Purple);
			if (ACCENT.equals("4")) this.setTheme(R.style.Blue);
			if (ACCENT.equals("5")) this.setTheme(R.style.Brown);
			if (ACCENT.equals("6")) this.setTheme(R.style.Gray);
			if (ACCENT.equals("0")) this.setTheme(R.style.AppTheme);
		} else {
			if (ACCENT.equals("1")) this.setTheme(R.style.OrangeDark);
			if (ACCENT.equals("2")) this.setTheme(R.style.PinkDark);
			if (ACCENT.equals("3")) this.setTheme(R.style.PurpleDark);
			if (ACCENT.equals("4")) this.setTheme(R.style.BlueDark);
			if (ACCENT.equals("5")) this.setTheme(R.style.BrownDark);
			if (ACCENT.equals("6")) this.setTheme(R.style.GrayDark);
			if (ACCENT.equals("0")) this.setTheme(R.style.AppThemeDark);
		}
		
		@ColorInt int primaryColor = HelperMethods.getPrimaryColor(BaseActivity.this);

		/*Task description with the app icon tinted by the primary color*/
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
				Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			// From Lollipop up to but not including P, TaskDescription takes a decoded Bitmap.
			// Below Lollipop no task description is set at all.
			Bitmap ICON = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
			setTaskDescription(new ActivityManager.TaskDescription("Status Saver", ICON, primaryColor));
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// From P on, the icon is passed as a resource id instead.
			setTaskDescription(new ActivityManager.TaskDescription("Status Saver", R.drawable.icon, primaryColor));
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Runs after super.startActivity so the slide animation applies to this launch.
		overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
	}
}
