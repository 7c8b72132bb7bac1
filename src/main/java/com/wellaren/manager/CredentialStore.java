/*
 * Keeps a forum user name and password per module in the private preferences file
 * forum_credentials, keyed by module id: module 1 uses userName_1 and password_1. Getters return
 * null when nothing is stored. Setters use apply(), which updates memory at once and writes to
 * disk later.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumAccount;

/** The forum user name and password, kept per module. */
public class CredentialStore {
	private final SharedPreferences preferences;

	public CredentialStore(Context context) {
		preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
	}

	public String getUserName(ForumAccount account) {
		return preferences.getString("userName_" + account.moduleId, null);
	}

	public String getPassword(ForumAccount account) {
		return preferences.getString("password_" + account.moduleId, null);
	}

	public void setUserName(ForumAccount account, String userName) {
		preferences.edit().putString("userName_" + account.moduleId, userName).apply();
	}

	public void setPassword(ForumAccount account, String password) {
		preferences.edit().putString("password_" + account.moduleId, password).apply();
	}
}
