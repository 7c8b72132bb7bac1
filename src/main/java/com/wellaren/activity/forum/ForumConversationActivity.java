/*
 * Adds nothing to Activity; the Conversations row starts it with the module id.
 */
package com.wellaren.activity.forum;

import android.app.Activity;

public class ForumConversationActivity extends Activity {
}
