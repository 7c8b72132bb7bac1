/*
 * Shows a forum module's account screen as two cards: one with the user's account actions and one
 * with forum-wide links, plus a search action in the options menu. After the view is created, the
 * module id from the arguments selects the account in the application's forum data store. A
 * LoadCardsTask then fills in missing config and user data on a background thread, builds both
 * cards and swaps them into their views. Clicking a card row opens another forum activity with the
 * module id as an extra; signing out clears the stored credentials and reloads the account. The
 * config, data store and credential store are shared through the ApplicationContext, and every
 * card reads the fragment's account field, so that field must be set before any load runs.
 */
package com.wellaren.fragment.forumaccount;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.wellaren.task.BaseAsyncTask;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zzz.design.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own SearchView listener, so the search box in the menu reports submits and closes
 * back to this fragment.
 */
public final class ForumAccountFragment extends BaseFragment
		implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
	/**
	 * Account for the current module, looked up in onActivityCreated; cards and menu read it
	 * directly, and sign-out clears its user.
	 */
	private ForumAccount account;
	/**
	 * Most recent load, kept so a refresh press can tell whether a load is still running.
	 */
	private LoadCardsTask loadTask;
	/**
	 * Holds the config, forum data store and credential store; set in onCreate, before any later
	 * callback here reads it.
	 */
	protected ApplicationContext context;
	/**
	 * Read from the fragment arguments and passed as ARG_MODULE_ID to every activity opened from
	 * this screen.
	 */
	protected long moduleId;
	/**
	 * Null until the menu is created; onQueryTextSubmit collapses it, so search can only be
	 * submitted once the menu exists.
	 */
	protected MenuItem searchMenuItem = null;
	private SearchView searchView;
	/**
	 * Both card views stay hidden until the first load finishes, and each reload gives them new
	 * cards.
	 */
	private CardViewNative accountCardView;
	private CardViewNative forumCardView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and neither the search item nor the
		// refresh item appears.
		setHasOptionsMenu(true);
		// The cast only succeeds when the application object is an ApplicationContext.
		context = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Picks the dark layout only when the config value is exactly "DARK"; any other value
		// gives the light one. The same test later chooses row layouts, title colors and default
		// avatars, so all of them match the theme.
		if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
			return inflater.inflate(R.layout.forum_account_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_account_light, null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments must carry ARG_MODULE_ID; that value is the key for the account lookup.
		this.moduleId = getArguments().getLong("ARG_MODULE_ID");
		account = context.forumDataStore.getAccount(moduleId);

		// Cards
		accountCardView = getView().findViewById(
				R.id.card_account);
		// Hidden so that empty card shells are not shown while the first load runs.
		accountCardView.setVisibility(View.GONE);
		forumCardView = getView().findViewById(
				R.id.card_forum);
		forumCardView.setVisibility(View.GONE);

		// Load Cards
		loadTask = new LoadCardsTask();
		// Runs in the background; the cards only appear in its onPostExecute.
		loadTask.execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);
		try {
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			searchMenuItem = menu.findItem(R.id.menu_search);
			// search
			if ((account.isGuestSearchEnabled() || account.isSignedIn())
					&& getActivity() instanceof MainActivity) {
				// The first pass may run before the user has loaded, so LoadCardsTask invalidates
				// the menu to run this check again once data arrives.
				searchMenuItem.setVisible(true);
				searchView = (SearchView) searchMenuItem.getActionView();
				try {
					searchView.setIconifiedByDefault(true);
					searchView.setQueryHint(getString(R.string.search_hint));
					// The searchable info comes from the host activity's component; if no
					// SearchManager is returned, the view is set up without it.
					SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
					if (null != searchManager) {
						SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
						searchView.setSearchableInfo(searchableInfo);
					}
					// Submitting opens ForumSearchActivity; closing adds nothing to the default
					// behavior.
					searchView.setOnQueryTextListener(this);
					searchView.setOnCloseListener(this);
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

				// Icons follow the contrast against the action bar background: white icons when
				// the contrast color is white, black ones otherwise. The refresh icon is only
				// recolored here, inside the search branch.
				if (ColorUtils.getContrastColor(Color.parseColor(context.configManager.config.ActionBarBgColor)) == Color.WHITE) {
					refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
					searchMenuItem.setIcon(R.drawable.ic_search_white_24dp);
				} else {
					refreshMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
					searchMenuItem.setIcon(R.drawable.ic_search_black_24dp);
				}
			} else {
				// When search is hidden, the refresh icon keeps whatever the menu resource
				// defines.
				searchMenuItem.setVisible(false);
			}
		} catch (Exception ex) {
			// Any failure, such as a null account or a color string Color.parseColor rejects, is
			// only logged and leaves the menu as built so far.
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The refresh case has no break and falls into default, which only breaks, so every item
		// still reaches the superclass call.
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// only reload when no load is in progress
			if (loadTask == null
					|| loadTask.status == BaseAsyncTask.Status.FINISHED) {
				loadTask = new LoadCardsTask();
				loadTask.execute();
			}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 111 reloads the cards; other codes are ignored here.
		if (requestCode == 111) {
			// Unlike refresh, this starts a new load even if one is still running.
			loadTask = new LoadCardsTask();
			loadTask.execute();
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView's default handling; nothing is filtered
		// as the user types.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The query is handed to ForumSearchActivity together with the module id, rather than
		// searched in place.
		Intent intent = new Intent(context, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		context.startActivity(intent);
		// Collapsing closes the search box so it is not left open when the user comes back.
		searchMenuItem.collapseActionView();
		return true;
	}

	@Override
	public boolean onClose() {
		// False lets the SearchView close with its default behavior.
		return false;
	}

	/**
	 * Card listing forum-wide links; its rows are rebuilt from the current account each time a
	 * load finishes.
	 */
	public final class ForumListCard extends CardWithList {
		private List<ListObject> items;

		public ForumListCard(final Context context) {
			super(context);
		}

		@Override
		protected CardHeader initCardHeader() {
			// No imageUrl is set, so setupInnerViewElements hides the header icon and only the
			// title shows.
			ForumHeaderCard header = new ForumHeaderCard(mContext);

			header.mTitle = getString(R.string.forum);
			return header;
		}

		@Override
		protected void initCard() {
			// The list never needs an empty view, since the statistics row is always present.
			setUseEmptyView(false);
		}

		@Override
		protected List<ListObject> initChildren() {
			// Builds a fresh list on each call; the order of the adds is the order of the rows.
			items = new ArrayList<ListObject>();

			// People are listed when guests may see them or the user is signed in
			boolean hasMember = account.config != null && !account.isRestricted()
					&& (account.config.guestMembersAllowed != null && account.config.guestMembersAllowed.equals("1") || account.isSignedIn());
			// People
			if (hasMember) {
				// Example: a guest on a forum that is not restricted, with config loaded and
				// guestMembersAllowed set to "1", sees People then Statistics; if config is still
				// null, only Statistics shows.
				ForumListItem peopleItem = new ForumListItem(this);
				peopleItem.label = getString(R.string.people);
				peopleItem.action = "PEOPLE";
				peopleItem.iconRes = R.drawable.ic_group_grey600_48dp;
				items.add(peopleItem);
			}

			{
				// Added without any condition, so this card always has at least one row.
				ForumListItem statisticsItem = new ForumListItem(this);
				statisticsItem.label = getString(R.string.statistics);
				statisticsItem.action = "STATISTICS";
				statisticsItem.iconRes = R.drawable.ic_view_list_grey600_18dp;
				items.add(statisticsItem);
			}
			return items;
		}

		@Override
		public View setupChildView(ListObject object, View view) {
			// get the TextView
			TextView label = view.findViewById(R.id.row_label);
			TextView value = view.findViewById(R.id.row_value);
			ImageView icon = view.findViewById(R.id.icon);
			// The cast holds because initChildren adds only ForumListItem rows to this card.
			ForumListItem item = (ForumListItem) object;

			label.setText(item.label);
			value.setText(item.value);
			icon.setImageResource(item.iconRes);
			// Every icon gets the same partly transparent tint (alpha 200 of 255), whatever color
			// its drawable has.
			icon.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}

		@Override
		public int getChildLayoutId() {
			// Uses the same theme test as the fragment layout, so the rows match the screen around
			// them.
			if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

		/**
		 * Row model: the label and icon are shown, and action decides where a click goes.
		 */
		public final class ForumListItem extends DefaultListObject {
			public String label;
			public String value;
			public String action;
			public int iconRes;

			public ForumListItem(Card parent) {
				super(parent);

				// Clicks are routed by the action string, which must match the strings set in initChildren().
				// Any other action does nothing.
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(ListObject cardObject) {
						ForumListItem item = (ForumListItem) cardObject;
						// A null action would throw here; each row built in initChildren sets one.
						if (item.action.equals("STATISTICS")) {
							Intent intent = new Intent(context, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (item.action.equals("PEOPLE")) {
							Intent intent = new Intent(context, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						}
					}
				});
			}

		}

		public final class ForumHeaderCard extends CardHeader {
			public String imageUrl;

			public ForumHeaderCard(Context context) {
				// Both header classes use this header layout, which holds the icon and title ids
				// looked up below.
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(View view) {
				// Guards against a null view before any lookups.
				if (view == null)
					return;

				SimpleDraweeView headerIcon = view
						.findViewById(R.id.card_header_ico);
				if (headerIcon != null) {
					// A null or empty URL hides the icon entirely instead of showing a
					// placeholder.
					if (TextUtils.isEmpty(imageUrl)) {
						headerIcon.setVisibility(View.GONE);
					} else {
						try {
							// Passing the old controller lets Fresco reuse it rather than build a
							// new one on each bind.
							headerIcon.setController(Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
									.setTapToRetryEnabled(false)
									.setOldController(headerIcon.getController())
									.build());
						} catch (Exception ex) {
							// A malformed URL or an image pipeline error is logged, and the icon
							// is left as it was.
							ErrorLogger.log(ex);
						}
					}
				}

				TextView headerTitle = view.findViewById(R.id.card_header_title);
				if (headerTitle != null) {
					// mTitle is set in initCardHeader before the header is bound.
					headerTitle.setText(mTitle);

					if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
						headerTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
					} else {
						headerTitle.setTextColor(context.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}
	}

	/**
	 * Card with the user's account actions; which rows appear depends on whether the account has a
	 * signed-in user.
	 */
	public final class AccountCard extends CardWithList {
		private List<ListObject> items;

		public AccountCard(final Context context) {
			super(context);
		}

		@Override
		protected CardHeader initCardHeader() {
			AccountHeaderCard header = new AccountHeaderCard(mContext);

			// A signed-in user with a non-empty name gets that name and the avatar URL in the
			// header; otherwise the title is generic and imageUrl stays null, so the theme's
			// default avatar shows.
			if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
				header.mTitle = account.user.userName;
				header.imageUrl = account.user.avatarUrl;
			} else {
				header.mTitle = getString(R.string.account);
			}
			return header;
		}

		@Override
		protected void initCard() {
			setUseEmptyView(false);
		}

		@Override
		protected List<ListObject> initChildren() {
			// Example: signed out with signUpEnabled set to "1" gives Sign in, Sign up; signed in
			// on a forum that supports messages but not conversations gives Messages, Profile,
			// Sign out.
			items = new ArrayList<ListObject>();

			// Signin
			if (!account.isSignedIn()) {
				AccountListItem signinItem = new AccountListItem(this);
				signinItem.label = getString(R.string.sign_in);
				signinItem.action = "SIGNIN";
				signinItem.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(signinItem);
			}

			// Signup
			if (!account.isSignedIn() && account.config != null && account.config.signUpEnabled != null
					&& account.config.signUpEnabled.equals("1")) {
				// Sign up also needs config to be loaded, so if the sync failed before config
				// arrived, only Sign in is listed.
				AccountListItem signupItem = new AccountListItem(this);
				signupItem.label = getString(R.string.sign_up);
				signupItem.action = "SIGNUP";
				signupItem.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(signupItem);
			}

			// Message
			if (account.isSignedIn() && account.supportsMessages()) {
				AccountListItem msgItem = new AccountListItem(this);
				msgItem.label = getString(R.string.messages);
				msgItem.action = "MESSAGE";
				msgItem.iconRes = R.drawable.ic_message_grey600_18dp;
				items.add(msgItem);
			}

			// Conversations are checked separately from messages and share their icon, so both
			// rows can appear together.
			if (account.isSignedIn() && account.supportsConversations()) {
				AccountListItem msgItem = new AccountListItem(this);
				msgItem.label = getString(R.string.conversations);
				msgItem.action = "CONVERSATION";
				msgItem.iconRes = R.drawable.ic_message_grey600_18dp;
				items.add(msgItem);
			}

			// Profile
			if (account.isSignedIn()) {
				AccountListItem profileItem = new AccountListItem(this);
				profileItem.label = getString(R.string.profile);
				profileItem.action = "PROFILE";
				profileItem.iconRes = R.drawable.ic_account_circle_grey600_48dp;
				items.add(profileItem);
			}

			// Signout
			if (account.isSignedIn()) {
				AccountListItem signoutItem = new AccountListItem(this);
				signoutItem.label = getString(R.string.sign_out);
				signoutItem.action = "SIGNOUT";
				signoutItem.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(signoutItem);
			}

			return items;
		}

		@Override
		public View setupChildView(ListObject object, View view) {
			// get the TextView
			TextView label = view.findViewById(R.id.row_label);
			TextView value = view.findViewById(R.id.row_value);
			ImageView icon = view.findViewById(R.id.icon);
			// The cast holds because this card's list contains only AccountListItem rows.
			AccountListItem item = (AccountListItem) object;

			label.setText(item.label);
			value.setText(item.value);
			icon.setImageResource(item.iconRes);
			icon.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}

		@Override
		public int getChildLayoutId() {
			if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

		public final class AccountListItem extends DefaultListObject {
			public String label;
			public String value;
			public String action;
			public int iconRes;

			public AccountListItem(Card parent) {
				super(parent);

				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(ListObject cardObject) {
						AccountListItem item = (AccountListItem) cardObject;
						// Each branch opens its activity with the module id; an action that
						// matches no branch does nothing.
						if (item.action.equals("MESSAGE")) {
							Intent intent = new Intent(context, ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (item.action.equals("CONVERSATION")) {
							Intent intent = new Intent(context, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (item.action.equals("SETTINGS")) {
							Intent intent = new Intent(context, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (item.action.equals("PEOPLE")) {
							Intent intent = new Intent(context, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (item.action.equals("PROFILE")) {
							// Sign-in is checked again at click time, because the row can outlive
							// the state it was built from.
							if (account.isSignedIn()) {
								Intent intent = new Intent(context, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", account.user.userName);
								intent.putExtra("ARG_USER_ID", account.user.userId);
								context.startActivity(intent);
							}
						} else if (item.action.equals("SIGNIN")) {
							Intent intent = new Intent(context, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Started through the host activity with request code 3; sign-up below
							// uses 7.
							getActivity().startActivityForResult(intent, 3);
						} else if (item.action.equals("SIGNUP")) {
							Intent intent = new Intent(context, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						} else if (item.action.equals("SIGNOUT")) {
							// Sign-out asks for confirmation first; No only dismisses the dialog.
							new AlertDialog.Builder(getActivity())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(getString(R.string.sign_out_prompt))
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Clearing the user and the stored name and password
											// means the next syncAccount cannot sign in again with
											// the old credentials.
											account.user = null;
											context.credentialStore.setUserName(account, null);
											context.credentialStore.setPassword(account, null);
											// Reloads the account and drops the session in the
											// background; the cards are not rebuilt by this step.
											new LoadAccountTask().execute();
											((MainActivity) getActivity()).refreshNavigation();
										}
									})
									.setNegativeButton(
											getString(R.string.no), null)
									.show();
						}

					}
				});
			}

		}

		public final class AccountHeaderCard extends CardHeader {
			public String imageUrl;

			public AccountHeaderCard(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(View view) {
				if (view == null)
					return;

				SimpleDraweeView headerIcon = view
						.findViewById(R.id.card_header_ico);
				if (headerIcon != null) {
					try {
						// With no avatar URL, a bundled default avatar for the theme is shown,
						// unlike the forum header, which hides its icon.
						if (TextUtils.isEmpty(imageUrl)) {
							// no avatar: show the default one for the theme
							if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
								headerIcon.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
										.setTapToRetryEnabled(false)
										.setOldController(headerIcon.getController())
										.build());
							} else {
								headerIcon.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
										.setTapToRetryEnabled(false)
										.setOldController(headerIcon.getController())
										.build());
							}
						} else {
							headerIcon.setController(Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
									.setTapToRetryEnabled(false)
									.setOldController(headerIcon.getController())
									.build());
						}
					} catch (Exception ex) {
						// Image setup failures are logged and the header title is still filled in
						// below.
						ErrorLogger.log(ex);
					}
				}

				TextView headerTitle = view.findViewById(R.id.card_header_title);
				if (headerTitle != null) {
					headerTitle.setText(mTitle);

					if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
						headerTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
					} else {
						headerTitle.setTextColor(context.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}
	}

	/**
	 * Sets the progress bar to GONE when its fade-out ends; a view animation alone does not change
	 * visibility, so without this the bar would show again.
	 */
	final class ProgressHideListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs after sign-out: reloads the module's account in the background and ends the session.
	 */
	private final class LoadAccountTask extends BaseAsyncTask {
		private boolean loaded;

		@Override
		protected void onPostExecute(Object result) {
			try {
				isAdded();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground() {
			loaded = context.forumDataStore.loadAccount(moduleId);
			// Session token and cookies are cleared on the shared data store right after the
			// account reload.
			context.forumDataStore.sessionToken = null;
			context.forumDataStore.sessionCookies = null;
			return null;
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Fills in missing account data in the background, then rebuilds both cards on the main
	 * thread.
	 */
	private final class LoadCardsTask extends BaseAsyncTask {
		@Override
		protected void onPreExecute() {
			try {
				// If the view cannot be found, for example after the fragment has lost its view,
				// the error is only logged.
				getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected Object doInBackground() {
			// onPostExecute does not look at this true or false result, so the cards are rebuilt
			// even after a failed sync.
			return syncAccount();
		}

		@Override
		protected void onPostExecute(Object result) {
			// All view work is skipped if the fragment was detached while loading, since
			// getActivity returns null then.
			if (isAdded()) {
				AccountCard card = new AccountCard(context);
				// The rows are built from whatever account state syncAccount left behind.
				card.init();
				
				// setCard is used only when the view has no card yet; once a card is attached, replaceCard
				// is used instead.
				if (accountCardView.getCard() == null) {
					// A card view with no card yet gets setCard; after that, each reload uses
					// replaceCard.
					accountCardView.setCard(card);
				} else {
					accountCardView.replaceCard(card);
				}
				accountCardView.setVisibility(View.VISIBLE);
				
				ForumListCard forumCard = new ForumListCard(context);
				forumCard.init();
				
				if (forumCardView.getCard() == null) {
					forumCardView.setCard(forumCard);
				} else {
					forumCardView.replaceCard(forumCard);
				}
				forumCardView.setVisibility(View.VISIBLE);
				// Search shows by the config and user that this load brought
				getActivity().invalidateOptionsMenu();

				try {
					if (getView() != null) {
						ProgressBar loaderContainer = getView().findViewById(R.id.progress);
						Animation fadeOutAnimation = AnimationUtils.loadAnimation(
								getActivity(), R.anim.fade_out_fast);
						fadeOutAnimation.setAnimationListener(new ProgressHideListener(
								loaderContainer));
						// Fades the progress bar out; ProgressHideListener then sets it to GONE.
						loaderContainer.startAnimation(fadeOutAnimation);
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Fills in what the account lacks, config first and then the user. Example: a fresh start
		 * with no session reads the stored username and password, signs in, then loads the user;
		 * an account that already has config and a user skips both steps.
		 */
		private Boolean syncAccount() {
			try {
				if (account.config == null) {
					context.forumDataStore.loadConfig(moduleId);
				}
	            if (account.user == null) {
	            	// Signs in only when the data store has no session; otherwise loadUser runs on
	            	// the existing one. Stored credentials may be null after sign-out and are
	            	// passed on as they are.
	            	if (!context.forumDataStore.hasSession()) {
		                // check token
		            	String username = context.credentialStore.getUserName(account);
		            	String password = context.credentialStore.getPassword(account);
		            	context.forumDataStore.signIn(username, password);
	            	}
		            context.forumDataStore.loadUser(moduleId);
	            }
				// An exception from loading config, signing in or loading the user is logged and
				// turns the result into false.
				return true;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return false;
		}
	}
}
