/*
 * Starts with only a module id; ForumDataStore fills config and user later, and a new load
 * replaces them. Every flag check is false until config is loaded, and true only for the exact
 * text "1", so null or "true" reads as off.
 */
package com.wellaren.model.forum;

/** A forum module's account: the forum's config (flags "1" or "0") and the signed-in user. */
public class ForumAccount {
	public final long moduleId;
	public Config config;
	public User user;

	public static class Config {
		public String guestMembersAllowed;
		public String signUpEnabled;
		public String guestSearchEnabled;
		public String messagesEnabled;
		public String conversationsEnabled;
		public String restricted;
	}

	public static class User {
		public long userId;
		public String userName;
		public String avatarUrl;
	}

	public ForumAccount(long moduleId) {
		this.moduleId = moduleId;
	}

	/**
	 * Looks only at the loaded user, not at the data store's session.
	 */
	public boolean isSignedIn() {
		return user != null;
	}

	public boolean isGuestSearchEnabled() {
		return config != null && "1".equals(config.guestSearchEnabled);
	}

	public boolean isRestricted() {
		return config != null && "1".equals(config.restricted);
	}

	public boolean supportsMessages() {
		return config != null && "1".equals(config.messagesEnabled);
	}

	public boolean supportsConversations() {
		return config != null && "1".equals(config.conversationsEnabled);
	}
}
