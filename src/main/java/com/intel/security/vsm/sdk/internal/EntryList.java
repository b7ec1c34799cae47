package com.intel.security.vsm.sdk.internal;

/**
 * A list of <code>INTEGER</code> entry identities.
 */
public final class EntryList {

	/**
	 * An individual entry list item identity.
	 */
	public static final class EntryId {

		/**
		 * The constructor always overwrites this, so -1 is never seen on a built instance.
		 */
		private int id = -1;

		private EntryId(int id) {
			this.id = id;
		}

		/**
		 * Constructs an entry identity wrapper.
		 *
		 * @param id The entry's identity.
		 * @return The constructed <code>EntryId</code> object.
		 */
		public static EntryId fromId(int id) {
			return new EntryId(id);
		}
	}

	private EntryId[] entries = null;

	private EntryList(EntryId[] entries) {
		this.entries = entries;
	}

	/**
	 * Constructs an entry list.
	 *
	 * @param entries An <code>EntryId</code> array.
	 * @return The constructed <code>EntryList</code> object.
	 */
	public static EntryList wrap(EntryId[] entries) {
		// Keeps the caller's array itself, so later changes to it show through the list.
		return new EntryList(entries);
	}
}
