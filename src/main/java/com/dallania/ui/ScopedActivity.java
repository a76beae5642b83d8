/*
 * Base activity that gets a GroupNode scope from its launch extras under the key "scope" and also
 * writes it to saved state. startWithScope packs the scope under that same key.
 */
package com.dallania.ui;

import android.os.Bundle;

import com.dallania.config.GroupNode;
import com.dallania.loader.CookieHelper;

public abstract class ScopedActivity extends BaseAppCompatActivity {
	protected GroupNode		scope;

	public void startWithScope(BaseAppCompatActivity activity, GroupNode scope) {
		Bundle params = new Bundle();
		
		params.putSerializable("scope", scope);
		launchFor(activity, 2, params);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	

		Bundle b = this.getIntent().getExtras();
		// The extras must exist and hold the scope. The scope is read from the launch intent on
		// every creation, including re-creation.
		scope = (GroupNode)b.getSerializable("scope");
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		prepareSavedState(outstate);
		outstate.putSerializable("scope", scope);
		
		super.onSaveInstanceState(outstate);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		CookieHelper.getInstance(this);
	}
}
