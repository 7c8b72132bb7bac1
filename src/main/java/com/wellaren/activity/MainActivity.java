/*
 * Starts the app: paints the action bar from the config colour and fills the content area with a
 * forum account fragment for the first configured module. A successful sign-in or sign-up result
 * builds a fresh fragment, so the screen loads again from scratch.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forumaccount.ForumAccountFragment;
import com.wellaren.manager.ConfigManager;

/** The launcher: shows the account screen of the app config's forum module. */
public class MainActivity extends Activity {
	private ConfigManager.Config config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = ((ApplicationContext) getApplication()).configManager.config;
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(config.ActionBarBgColor)));
		// Skipped on recreation, when the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			refreshNavigation();
		}
	}

	public void refreshNavigation() {
		Bundle arguments = new Bundle();
		// The first key the LinkedHashMap holds, in the order JSONObject.keys() gave them; an
		// empty map throws NoSuchElementException here.
		arguments.putLong("ARG_MODULE_ID", config.forums.keySet().iterator().next());
		ForumAccountFragment fragment = new ForumAccountFragment();
		fragment.setArguments(arguments);
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 3: sign-in, 7: sign-up
		if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
			refreshNavigation();
		}
	}
}
