/*
 * start() reads flags and users from stubs/forum.properties, serves them on the port of the first
 * configured forum address and prints both cards, stopping the server even if the screen fails.
 * ForumAccountTest reuses the static helpers, which all rest on until to drive the main looper.
 */
package com.wellaren;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.zzz.design.R;

import forumserver.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.io.Reader;
import java.net.URI;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The start: the forum server from stubs/ at the config's address, MainActivity, and the screen as a user reads it. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Properties forum = new Properties();
		try (Reader in = new FileReader("stubs/forum.properties")) {
			forum.load(in);
		}
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// Only the port of the first forum address is used; an address without a port gives -1,
		// which InetSocketAddress rejects.
		ForumServer server = new ForumServer(forum, URI.create(app.configManager.config.forums.values().iterator().next()).getPort());
		try {
			Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			loaded(activity);
			System.out.println(card(activity, R.id.card_account) + "\n" + card(activity, R.id.card_forum));
		} finally {
			server.stop();
		}
	}

	/** Runs the main thread until the condition holds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// Fails only after 2000 rounds, that is at least 2000 × 5 ms = 10 seconds of sleep, which
		// gives background tasks time to post.
		for (int i = 0; i < 2000; i++) {
			// Idling runs everything already posted to the main looper, including results posted
			// by BaseAsyncTask.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("the screen did not get there");
	}

	/** Waits until a load has filled both cards and hidden the progress bar. */
	public static void loaded(Activity activity) throws InterruptedException {
		until(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE
				&& activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
	}

	/** A card as "Title: row, row". */
	public static String card(Activity activity, int cardId) {
		ViewGroup card = activity.findViewById(cardId);
		// A card that is gone or invisible reads as hidden, whatever rows it holds.
		if (card.getVisibility() != View.VISIBLE) {
			return "hidden";
		}
		StringBuilder text = new StringBuilder(((TextView) card.findViewById(R.id.card_header_title)).getText() + ":");
		// Child 0 counts as the header; every later child must hold a row_label. For example,
		// title Account with rows Sign in and Sign up gives "Account: Sign in, Sign up".
		for (int i = 1; i < card.getChildCount(); i++) {
			text.append(i > 1 ? ", " : " ").append(((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText());
		}
		return text.toString();
	}
}
