/*
 * Login host screen. It places a LoginFragment in a LinearLayout under a transparent, title-less
 * action bar overlaid on the content. Its WebWindowListener callbacks each end the screen with a
 * different result code and the launching intent; showPurchase also adds the chosen group, saved
 * into a bundle under "newconfig". openUrl instead hands the URL to MWCWebSubLogin in the "url"
 * extra. The options menu offers exit and a contact email filled in with device and app version
 * details.
 */
package com.dallania.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;

import com.norvivel.easacademy.R;
import com.dallania.config.AppConfig;
import com.dallania.config.GroupConfig;

public class MWCWebLogin extends BaseAppCompatActivity implements WebWindowListener {
	LinearLayout container;

	@Override
	public final void openUrl(final String url) {
        Uri uri = Uri.parse(url);

        Bundle args = new Bundle();
        args.putString("url", uri.toString());

        // run the verification in the child activity
        new MWCWebSubLogin().launchFor(this, 1, args);
	}

	@Override
	public final void showPurchase(GroupConfig group) {
		// pass the selected group back to the caller
		Intent holdParams = this.getIntent();
		Bundle childParams = new Bundle();
		group.saveToBundle(childParams);
		// The caller reads the group back from the "newconfig" bundle extra on the returned
		// intent.
		holdParams.putExtra("newconfig", childParams);
		this.setResult(327680, holdParams);
		this.finish();
	}

	@Override
	public final void hideLoading() {
		// Same result code as an allowed back press.
		this.setResult(262144, this.getIntent());
		this.finish();
	}
	
	@Override
	public final void closeWindow() {
		this.setResult(65537, this.getIntent());
		this.finish();
	}

	@Override
	protected final boolean requiresLogin() {
		// This screen opens without a prior login.
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// When prefs.backAllowed is false, back does nothing: no result is set and the screen
		// stays open.
		if(prefs.backAllowed) {
			this.setResult(262144, this.getIntent());
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// overlay the action bar on the content
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// Runs after requestFeature because window features must be requested before any content
		// is set; requesting one later throws.
		super.onCreate(savedInstanceState);
		
		// apply Action bar settings
		final ActionBar actionBar = getActionBar();
		actionBar.setTitle("");
		actionBar.setDisplayShowHomeEnabled(false);
		
		// Alpha 0 makes the bar fully transparent, so the overlaid content shows through it.
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));

		container = new LinearLayout(this);
		// The id lets findFragmentById find the fragment placed in this container.
		container.setId(R.id.loginActivityContainer);
		setContentView(container);
		
		final android.support.v4.app.FragmentManager fragmentManager = this.getSupportFragmentManager();
		// After recreation the fragment manager restores the existing fragment, so a new
		// LoginFragment is added only on first creation.
		if (fragmentManager.findFragmentById(R.id.loginActivityContainer) == null) {
			final android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			LoginFragment loginFragmentInstance = (LoginFragment) LoginFragment.create(LoginFragment.class, params);
			fragmentTransaction.add(R.id.loginActivityContainer, loginFragmentInstance);
			fragmentTransaction.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.login_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();

		if (itemId == R.id.exit) {
			this.setResult(131072, this.getIntent());	// request application to exit
			this.finish();
			return true;
		}
		else if(itemId == R.id.contact) {
			String version = "";
			try {
				// If the package lookup fails, version stays empty and the email is still sent.
				version = this.getPackageManager().getPackageInfo(
						this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// email the contact
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
					AppConfig.getInstance(this.getApplicationContext()).contactEmail});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					AppConfig.getInstance(this.getApplicationContext()).getDisplayName() + " Android");
			emailIntent.setType("plain/text");

			// The body starts with a "--" separator line, followed by model, SDK level, release
			// and app version, one per line.
			final String msgBody = "\n--\n" + "Model:"+ Build.MODEL + "\n" + "SDK:"
					+ Build.VERSION.SDK_INT + "\n" + "Release:" + Build.VERSION.RELEASE + "\n"
					+ "App Version:" + version + "\n" + "Android";

			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
			startActivity(emailIntent);
			return true;
		}

		// Any other item, including home, is left unhandled here and returns false.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
