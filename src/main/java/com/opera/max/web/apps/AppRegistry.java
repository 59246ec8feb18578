package com.opera.max.web.apps;

/**
 * Owns the groups of packages that share a user id. A record asks its registry for its group while
 * it is built or updated.
 */
public abstract class AppRegistry {
	/** The group of the record's shared user id, made on first use; null for a record without one. */
	protected abstract AppGroup getOrCreateGroup(AppRecord record);
}
