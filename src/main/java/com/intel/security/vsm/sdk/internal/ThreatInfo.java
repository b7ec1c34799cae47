/*
 * Immutable threat record built through create, whose constructor rejects missing required parts
 * and precomputes the URI string and hash. Equality checks the hash first and then the fields the
 * hash is built from; flags take no part in either. A Parcel carries the fields in a fixed order,
 * followed by an optional metadata map stored as a Java-serialized HashMap after a length prefix.
 * restoreMetadata only accepts HashMap and String classes.
 */
package com.intel.security.vsm.sdk.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Parcelable record of one threat found in one item, identified by scheme, authority, threat type,
 * category, path, query and fragment.
 */
public final class ThreatInfo implements Parcelable {
	/**
	 * Constants are declared in descending weight order, from 100 down to 10.
	 */
	public enum ThreatType {
		Ransomware ("Ransom", 100),
		Exploit ("Exploit", 90),
		Malware ("Malware", 80),
		Phishing ("Phishing", 70),
		Trojan ("Trojan", 60),
		Virus ("Virus", 50),
		PUP_SPYWARE ("Spyware", 42),
		PUP_ADWARE ("Adware", 41),
		PUP ("PUP", 40),
		Spam ("Spam", 30),
		Suspicious ("Suspicious", 20),
		Other ("Other", 10);

		/**
		 * Cached once so fromLabel does not copy the values array on each call.
		 */
		private final static ThreatType[] ALL_TYPES = ThreatType.values();

		private final String label;
		private final int weight;

		private ThreatType(String label, int weight) {
			this.label = label;
			this.weight = weight;
		}

		public String getLabel(){
			return label;
		}

		/**
		 * Matches the exact label, not the constant name; for example "Ransom" gives Ransomware,
		 * and an unknown label gives null.
		 */
		static public ThreatType fromLabel(String label){
			for(ThreatType t: ALL_TYPES){
				if(t.getLabel().equals( label )){
					return t;
				}
			}
			return null;
		}
	}

	private final String scheme; // URI scheme
	private final String authority; // URI authority
	private final ThreatType threatType; // Identifier type from ThreatType - Virus, Malware, PUP, etc.
	private final String category;
	private final String path; // Empty when not given
	private final String query; // Empty when not given
	private final int flags;
	private final String fragment;

	private final String uri; // scheme://authority
	/**
	 * Hash of the fields joined without separators, so category "ab" with path "c" hashes the same
	 * as category "a" with path "bc". This is why equals also compares the fields.
	 */
	private final int hashValue;

	/**
	 * Null until restoreMetadata succeeds, and serialized as size 0 while still null.
	 */
	private HashMap<String,String> metadata = null;

	private ThreatInfo(String scheme, String authority, ThreatType threatType, String category, String path, String query, int flags, String fragment) {
		// All parts but path and query are required
		if (scheme == null || authority == null || threatType == null || category == null || fragment == null) {
			throw new IllegalArgumentException();
		}

		this.scheme = scheme;
		this.authority = authority;
		this.threatType = threatType;
		this.category = category;
		this.path = (null == path ? "" : path);
		this.query = (null == query ? "" : query);
		this.flags = flags;
		this.fragment = fragment;

		// The URI is built from scheme and authority
		this.uri = this.scheme + "://" + this.authority;

		// Compute the hash value once
		this.hashValue = new StringBuilder(512).
			append(uri).
			append(threatType.getLabel()).
			append(category).
			append(this.path).
			append(this.query).
			append(this.fragment).
			toString().
			hashCode();
	}

	public ThreatType getThreatType() {
		return this.threatType;
	}

	public String getCategory() {
		return this.category;
	}

	public String getPath() {
		return this.path;
	}

	public synchronized void restoreMetadata(byte[] input) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(input)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Any class other than HashMap or String, or any proxy class, fails the read.
					// The exception is swallowed and the previous metadata stays in place.
					if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
						throw new InvalidClassException(name);
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("proxy");
				}
			};
			metadata = (HashMap)in.readObject();
			in.close();
		} catch (Exception e) {
			// no content to read, ignore
		}
	}

	/**
	 * Returns null when there is no metadata or writing fails, and writeToParcel treats both as
	 * size 0.
	 */
	public synchronized byte[] serializeMetadata() {
		if (metadata == null) {
			return null;
		}

		byte[] ret = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(metadata);

			ret = bytes.toByteArray();
			out.close();
		} catch (Exception e) {
			// no content to write, ignore
		}

		return ret;
	}

	@Override
	public int hashCode() {
		return hashValue;
	}

	@Override
	public boolean equals(Object obj) {
		// Quickly check for the same reference
		if (this == obj) {
			return true;
		}

		// Fail on a null object
		if (obj == null) {
			return false;
		}

		// Fail if the class type is different
		if (obj.getClass() != getClass()) {
			return false;
		}

		// Compare by hash, then by the fields the hash is built from
		ThreatInfo other = (ThreatInfo)obj;
		return hashCode() == other.hashCode() && uri.equals(other.uri) && threatType == other.threatType
				&& category.equals(other.category) && path.equals(other.path) && query.equals(other.query)
				&& fragment.equals(other.fragment);
	}

	//-------------------------------------------------------------------------

	private ThreatInfo(Parcel in) {
		// Reads must follow writeToParcel's order exactly, and the required-field checks of the
		// other constructor are not applied here.
		this.scheme = in.readString();
		this.authority = in.readString();
		// An unrecognised label produces a null threatType.
		this.threatType = ThreatType.fromLabel( in.readString() );
		this.category = in.readString();
		this.path = in.readString();
		this.query = in.readString();
		this.flags = in.readInt();
		this.fragment = in.readString();
		this.uri = in.readString();
		// The stored hash is reused as written rather than recomputed from the fields.
		this.hashValue = in.readInt();

		// The explicit size lets the array be allocated before readByteArray fills it; 0 means no
		// metadata.
		int size = in.readInt();
		if (size > 0) {
			byte[] data = new byte[size];
			in.readByteArray(data);
			this.restoreMetadata(data);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeString(this.scheme);
		out.writeString(this.authority);
		out.writeString(this.threatType.getLabel());
		out.writeString(this.category);
		out.writeString(this.path);
		out.writeString(this.query);
		out.writeInt(this.flags);
		out.writeString(this.fragment);
		out.writeString(this.uri);
		out.writeInt(this.hashValue);

		byte[] data = this.serializeMetadata();
		if (null == data) {
			out.writeInt(0);
		}
		else {
			out.writeInt(data.length);
			out.writeByteArray(data);
		}
	}

	public static final Parcelable.Creator<ThreatInfo> CREATOR = new Parcelable.Creator<ThreatInfo>() {
		@Override
		public ThreatInfo createFromParcel(Parcel source) {
			return new ThreatInfo(source);
		}

		@Override
		public ThreatInfo[] newArray(int size) {
			return new ThreatInfo[size];
		}
	};

	//-------------------------------------------------------------------------

	public static ThreatInfo create(String scheme, String authority, ThreatType threatType, String category, String path, String query, int flags, String fragment) {
		return new ThreatInfo(scheme, authority, threatType, category, path, query, flags, fragment);
	}
}
