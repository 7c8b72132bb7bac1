/*
 * Robolectric tests of the account and forum cards that MainActivity shows. They run against a
 * ForumServer on a free loopback port, set up as forum module 1 with the user alice (password
 * wonderland). The server reads the shared Properties on each request, so a flag changed mid-test
 * changes its next reply, while the app keeps any flags it already loaded. Cards are compared as
 * text from Start.card. Loads run on BaseAsyncTask's queue, so the tests wait with Start.until or
 * hold that queue with a latch.
 */
package com.wellaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.task.BaseAsyncTask;
import com.zzz.design.R;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest {
	/**
	 * Expected card text for a guest and for alice under the flags set in startForum; both depend
	 * on those four flags being on.
	 */
	private static final String GUEST = "Account: Sign in, Sign up | Forum: People, Statistics";
	private static final String ALICE = "alice: Messages, Conversations, Profile, Sign out | Forum: People, Statistics";
	private final Properties forum = new Properties();
	private ForumServer server;
	private ApplicationContext app;
	private ForumAccount account;

	@Before
	public void startForum() throws Exception {
		for (String flag : "guestMembersAllowed signUpEnabled messagesEnabled conversationsEnabled".split(" ")) {
			forum.setProperty(flag, "1");
		}
		forum.setProperty("user.alice", "wonderland");
		server = new ForumServer(forum, 0);
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		app.configManager.config.forums.put(1L, server.url());
		// Creates module 1's account in the data store; store() needs only its module id as the
		// credential key.
		account = app.forumDataStore.getAccount(1);
	}

	@After
	public void stopForum() {
		server.stop();
	}

	private void store(String password) {
		app.credentialStore.setUserName(account, "alice");
		app.credentialStore.setPassword(account, password);
	}

	private Activity open() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The host shows no window until told, and an image view loads only while shown
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		Start.loaded(activity);
		return activity;
	}

	private static String cards(Activity activity) {
		return Start.card(activity, R.id.card_account) + " | " + Start.card(activity, R.id.card_forum);
	}

	/**
	 * Polls instead of asserting once, since the cards are refilled by background loads.
	 */
	private static void shows(Activity activity, String cards) throws InterruptedException {
		Start.until(() -> cards.equals(cards(activity)));
	}

	/**
	 * Requires both a shown image and that exact URI in Fresco's bitmap memory cache, so a
	 * placeholder or another image does not pass.
	 */
	private static boolean avatar(Activity activity, Uri image) {
		return ((SimpleDraweeView) activity.findViewById(R.id.card_header_ico)).getHierarchy().hasImage()
				&& Fresco.getImagePipeline().isInBitmapMemoryCache(image);
	}

	/**
	 * findViewsWithText matches views whose text contains the given text, ignoring case; the click
	 * goes to the parent of the first match.
	 */
	private static void click(Activity activity, String row) {
		ArrayList<View> found = new ArrayList<>();
		activity.findViewById(android.R.id.content).findViewsWithText(found, row, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
	}

	private Intent started(String screen) {
		// Started intents stay queued in the shadow application, so each call takes the next one;
		// the 0 default makes a missing module id fail.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.wellaren.activity.forum." + screen, intent.getComponent().getClassName());
		assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
		return intent;
	}

	/** Opens the screen while the task queue is held: no load has finished. */
	private static Activity openBeforeLoads(CountDownLatch loads) {
		// Occupies BaseAsyncTask's single thread until the latch is released or 10 seconds pass,
		// so the loads the screen queues wait behind it.
		new BaseAsyncTask() {
			@Override
			protected Object doInBackground() {
				try {
					return loads.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException ex) {
					return null;
				}
			}
		}.execute();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void cardsStayHiddenUnderTheProgressBarUntilLoaded() throws Exception {
		CountDownLatch loads = new CountDownLatch(1);
		Activity activity = openBeforeLoads(loads);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
		assertEquals("hidden | hidden", cards(activity));
		// Releasing the latch lets the queued loads run; loaded() then waits for them to finish.
		loads.countDown();
		Start.loaded(activity);
		assertEquals(GUEST, cards(activity));
	}

	@Test
	public void guestsSeeTheDefaultAvatarAndSignUpOpensForResult7() throws Exception {
		Activity activity = open();
		assertEquals(GUEST, cards(activity));
		// For a guest, the avatar is the bundled light default image.
		Start.until(() -> avatar(activity, UriUtil.getUriForResourceId(R.drawable.default_avatar_light)));
		click(activity, "Sign up");
		// Sign-up is started for result 7, and MainActivity rebuilds the screen when that result
		// is RESULT_OK.
		assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		started("ForumSignUpActivity");
	}

	@Test
	public void storedCredentialsSignInOnLoadAndShowTheUserWithAvatar() throws Exception {
		store("wonderland");
		Activity activity = open();
		assertEquals(ALICE, cards(activity));
		// The load signed in with the stored credentials on its own, without any sign-in screen.
		assertTrue(app.forumDataStore.hasSession());
		Start.until(() -> avatar(activity, Uri.parse(account.user.avatarUrl)));
	}

	@Test
	public void forumRulesHideRowsTheForumDoesNotAllow() throws Exception {
		forum.setProperty("signUpEnabled", "0");
		forum.setProperty("guestMembersAllowed", "0");
		Activity guest = open();
		// With sign-up and guest members off, the guest cards lose Sign up and People, and the
		// search item stays hidden because guestSearchEnabled is unset.
		assertEquals("Account: Sign in | Forum: Statistics", cards(guest));
		assertFalse(shadowOf(guest).getOptionsMenu().findItem(R.id.menu_search).isVisible());

		store("wonderland");
		forum.setProperty("messagesEnabled", "0");
		// Flags are cached in the account, so the account is replaced to make the next screen
		// fetch them again.
		app.forumDataStore.loadAccount(1);
		// Messages off removes only that row; People returns for the signed-in user although
		// guestMembersAllowed is still 0.
		assertEquals("alice: Conversations, Profile, Sign out | Forum: People, Statistics", cards(open()));

		forum.setProperty("restricted", "1");
		app.forumDataStore.loadAccount(1);
		assertEquals("alice: Conversations, Profile, Sign out | Forum: Statistics", cards(open()));
	}

	@Test
	public void refreshAndResult111ReloadTheCards() throws Exception {
		Activity activity = open();
		store("wonderland");
		// Credentials stored after the first load take effect only through the refresh item.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		shows(activity, ALICE);

		app.forumDataStore.loadAccount(1);
		// Result 111 is sent straight to the fragment, after the cached account has been replaced.
		activity.getFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, Activity.RESULT_OK, null);
		shows(activity, ALICE);
	}

	@Test
	public void searchOpensTheSearchScreenWithTheQuery() throws Exception {
		forum.setProperty("guestSearchEnabled", "1");
		CountDownLatch loads = new CountDownLatch(1);
		Activity activity = openBeforeLoads(loads);
		loads.countDown();
		Start.loaded(activity);
		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
		assertTrue(search.isVisible());
		assertEquals(R.drawable.ic_search_white_24dp, shadowOf(search.getIcon()).getCreatedFromResId());
		((SearchView) search.getActionView()).setQuery("cats", true);
		assertEquals("cats", started("ForumSearchActivity").getStringExtra("ARG_SEARCH_QUERY"));
	}

	@Test
	public void rowsOpenTheirScreens() throws Exception {
		store("wonderland");
		Activity activity = open();
		// Each entry is label:screen, or just the label when both match: "Messages:Message" clicks
		// Messages and expects ForumMessageActivity, and "Statistics" expects
		// ForumStatisticsActivity.
		for (String row : "Statistics People Messages:Message Conversations:Conversation".split(" ")) {
			click(activity, row.split(":")[0]);
			started("Forum" + row.replaceAll(".*:", "") + "Activity");
		}
		click(activity, "Profile");
		Intent profile = started("ForumProfileActivity");
		assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
		// The -1 default cannot match, since the ids this forum gives are never negative.
		assertEquals(account.user.userId, profile.getLongExtra("ARG_USER_ID", -1));
	}

	@Test
	public void signInScreenSaysWhenRefusedThenSignsInAndBringsBackTheSignedInCards() throws Exception {
		Activity activity = open();
		click(activity, "Sign in");
		assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		Intent intent = started("ForumSignInActivity");
		Activity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
		((TextView) signIn.findViewById(R.id.user_name)).setText("alice");
		signIn.findViewById(R.id.sign_in_button).performClick();
		Start.until(() -> signIn.getString(R.string.sign_in_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(signIn.isFinishing());
		assertFalse(app.forumDataStore.hasSession());

		((TextView) signIn.findViewById(R.id.password)).setText("wonderland");
		signIn.findViewById(R.id.sign_in_button).performClick();
		Start.until(signIn::isFinishing);
		assertEquals("wonderland", app.credentialStore.getPassword(account));
		// Hands the sign-in screen's result code to MainActivity for the intent started as request
		// 3, which rebuilds the screen for alice.
		shadowOf(activity).receiveResult(intent, shadowOf(signIn).getResultCode(), null);
		shows(activity, ALICE);
	}

	@Test
	public void signOutAsksAndOnYesForgetsTheUser() throws Exception {
		store("wonderland");
		Activity activity = open();
		click(activity, "Sign out");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Running the main looper once lets any work posted by the dismissal finish before the
		// check.
		Start.until(() -> true);
		assertEquals(ALICE, cards(activity));

		click(activity, "Sign out");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shows(activity, GUEST);
		assertNull(app.credentialStore.getPassword(account));
		assertFalse(app.forumDataStore.hasSession());
	}

	@Test
	public void darkThemeAndALightActionBar() throws Exception {
		app.configManager.config.PrimaryBgColor = "DARK";
		app.configManager.config.ActionBarBgColor = "#FFEB3B";
		forum.setProperty("guestSearchEnabled", "1");
		Activity activity = open();
		assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.row_label)).getCurrentTextColor());
		Start.until(() -> avatar(activity, UriUtil.getUriForResourceId(R.drawable.default_avatar_dark)));
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh);
		// #FFEB3B is light: by ColorUtils.getContrastColor's weights, (299·255 + 587·235 + 114·59)
		// / 1000 = 220, which is not under 128, so the black icon is expected.
		assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(refresh.getIcon()).getCreatedFromResId());
	}

	@Test
	public void unreachableForumLeavesOnlyWhatNeedsNoConfig() throws Exception {
		// Stopping the server first makes every request of the first load fail and be logged,
		// leaving only Sign in and Statistics.
		server.stop();
		assertEquals("Account: Sign in | Forum: Statistics", cards(open()));
		assertFalse(ShadowLog.getLogsForTag("ErrorLogger").isEmpty());
	}
}
