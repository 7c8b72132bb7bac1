/*
 * Signs in on one forum module. The button reads both fields and runs the work on BaseAsyncTask's
 * queue, where the credentials are saved only once the forum has accepted them, and then the user
 * is loaded. True sets RESULT_OK and closes the screen; any exception is logged and gives false,
 * which keeps the screen open with a toast.
 */
package com.wellaren.activity.forum;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.task.BaseAsyncTask;
import com.wellaren.util.ErrorLogger;
import com.zzz.design.R;

/** Signs in on the module's forum and stores the credentials; says so when the forum refuses. */
public class ForumSignInActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_sign_in);
		findViewById(R.id.sign_in_button).setOnClickListener(view -> signIn());
	}

	private void signIn() {
		final ApplicationContext context = (ApplicationContext) getApplication();
		// A missing extra gives 0; an unconfigured id makes getAccount return null, and the
		// sign-in then fails.
		final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		final String userName = ((EditText) findViewById(R.id.user_name)).getText().toString();
		final String password = ((EditText) findViewById(R.id.password)).getText().toString();
		new BaseAsyncTask() {
			@Override
			protected Object doInBackground() {
				try {
					// Needed before signIn, which signs in whatever account getAccount last made
					// current.
					ForumAccount account = context.forumDataStore.getAccount(moduleId);
					context.forumDataStore.signIn(userName, password);
					context.credentialStore.setUserName(account, userName);
					context.credentialStore.setPassword(account, password);
					context.forumDataStore.loadUser(moduleId);
					return true;
				} catch (Exception ex) {
					ErrorLogger.log(ex);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Object signedIn) {
				if ((Boolean) signedIn) {
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(ForumSignInActivity.this, R.string.sign_in_failed, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
}
