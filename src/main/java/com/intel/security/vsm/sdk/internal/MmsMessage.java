/*
 * Turns one row of an MMS cursor into a message item and can pack that message into a zip. The
 * constructor reads the row's own columns, then sends more content-resolver queries for the
 * message's parts and addresses. getData later writes the subject, the body and each attachment
 * part into a single in-memory zip. Every per-message query builds its URI from messageId, so
 * messageId has to be set before the other fields are filled.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MmsMessage extends MessageItem {

	private static final String TAG = "MmsMessageScanObj";
	public static final String MMS_URI = "content://mms/";

	private int attachmentCount = 0;

	public MmsMessage(Context context, Cursor cursor) {

		super(context, SourceType.MMS.getValue(), "content://mms/");

		// With a null cursor or context the constructor leaves every field at its default and
		// sends no queries.
		if ((null == cursor) || (null == context)) {
			return;
		} else {

			// This has to run first: getBody, getAddress, countAttachments, getAttachmentNames and
			// getFirstPartId all build their part or addr URIs from messageId.
			this.messageId = getMessageId(cursor);
			this.displayName = getSubject(cursor);
			this.body = getBody(cursor);
			this.address = getAddress(cursor);
			this.date = getDate(cursor);
			// Counts only parts whose _data is not null, which is the same filter getData uses;
			// when the count is 0, getData adds no attachment entries.
			this.attachmentCount = countAttachments(cursor);
			this.extra = getAttachmentNames(cursor);
			// just use the first part Id
			this.flags = getFirstPartId(cursor);
			this.box = getMsgBox(cursor);
			this.key = getTrId(cursor);
		}

	}

	/**
	 * Entries are written in this order: subject, body, then attachments. buf stays null only if
	 * an IOException escapes before toByteArray; a failure while reading attachments is caught
	 * further in, and the entries already written are kept.
	 */
	@Override
	public byte[] getData() {

		byte[] buf = null;

		try {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(bos);

			ZipEntry ze;

			// MMS has subject and body, in addition to the attachment files.
			if (null != displayName
					&& !displayName.equals("$(VSMEMTPYSTR)")) {
				// getSubject stores the literal compared above whenever the subject is empty, so
				// such a message gets no subject entry.
				ze = new ZipEntry("subject");
				zos.putNextEntry(ze);
				zos.write(displayName.getBytes());
				zos.closeEntry();
			}

			if (null != this.body) {

				ze = new ZipEntry("body");
				zos.putNextEntry(ze);
				// getBytes() with no argument encodes the body in the platform's default charset.
				byte[] data = this.body.getBytes();
				zos.write(data);
				Logger2.debug(TAG, "body zip " + data);

				zos.closeEntry();
			}

			// add each attachment as its own zip entry
			if (attachmentCount > 0) {
				Cursor cur = null;
				// The set starts with the two fixed entry names, so an attachment called "subject"
				// or "body" is renamed instead of repeating them.
				Set<String> names = new HashSet<String>(Arrays.asList("subject", "body"));
				try {

					Uri uri = Uri.parse("content://mms/" + Integer.toString(messageId)
							+ "/part/");
					cur = context.getContentResolver().query(uri, null,
							"_data is not null", null, null);

					while (cur.moveToNext()) {
						byte[] partData = readAttachmentData(cur);
						if (partData != null) {
							// A part without a name is named after the message date.
							// ZipOutputStream rejects a repeated entry name, so a name already
							// taken gets the part's position in front.
							String entryName = getAttachmentName(cur);
							if (TextUtils.isEmpty(entryName)) {
								entryName = String.valueOf(this.date);
							}
							while (!names.add(entryName)) {
								// For example, two parts both named a.jpg at positions 0 and 1
								// become entries a.jpg and 1_a.jpg; if 1_a.jpg is already taken,
								// the loop adds another prefix, giving 1_1_a.jpg.
								entryName = cur.getPosition() + "_" + entryName;
							}
							ze = new ZipEntry(entryName);
							zos.putNextEntry(ze);
							zos.write(partData);

							zos.closeEntry();
						} // end if
					} // end while
				} catch (Exception e) {
					// Any failure, such as a null cursor from the query, stops adding attachments,
					// but the zip is still closed below.
					Logger2.debug(TAG, "getData ", e);
				} finally {
					if (cur != null) {
						cur.close();
					}
				}// end finally
			}

			// close the zipped data
			if (null != zos) {
				try {
					// Closing the zip stream writes its trailing directory; it must happen before
					// toByteArray or the bytes would not form a complete archive.
					zos.close();
				} catch (IOException e) {
					Logger2.debug(TAG, "getData ", e);
				}
				zos = null;
			}
			if (null != bos) {
				try {
					bos.close();
				} catch (IOException e) {
					Logger2.debug(TAG, "getData ", e);
				}
			}

			buf = bos.toByteArray();
			bos = null;
		} catch (IOException ioe) {
			Logger2.debug(TAG, "getData ", ioe);
		}

		return buf;
	}

	/**
	 * Returns 0 when the query throws, including when it returns a null cursor.
	 */
	private int countAttachments(Cursor cur) {
		int count = 0;
		Cursor partCursor = null;
		try {
			Uri uri = Uri
					.parse(MMS_URI + Integer.toString(messageId) + "/part/");
			partCursor = context.getContentResolver().query(uri, null,
					"_data is not null", null, null);
			count = partCursor.getCount();

		} catch (Exception e) {
			Logger2.debug(TAG, "initAttachmentCount", e);
		} finally {
			if (partCursor != null) {
				partCursor.close();
			}
		}
		return count;
	}

	private int getMessageId(Cursor cur) {
		return cur.getInt(cur.getColumnIndex("_id"));
	}

	/**
	 * A null or empty sub column, or a read error, gives the literal $(VSMEMTPYSTR).
	 */
	private String getSubject(Cursor cur) {
		String subject = null;
		try {
			subject = cur.getString(cur.getColumnIndex("sub"));
		} catch (Exception e) {
			Logger2.debug(TAG, "initSubject", e);
		}

		if (TextUtils.isEmpty(subject)) {
			subject = "$(VSMEMTPYSTR)";
		}
		return subject;
	}

	/**
	 * Scans the message's parts in provider order, skips application/smil parts and returns the
	 * text of the first part whose text is not null. If the query returns null or no part has
	 * text, the result is null.
	 */
	private String getBody(Cursor cur) {
		if (null == context) {
			return null;
		}

		String text = null;
		if (cur == null) {
			return null;
		}

		Uri partsUri = Uri.parse(MMS_URI + String.valueOf(messageId) + "/part/");
		Cursor partCursor = context.getContentResolver().query(partsUri,
				new String[] { "ct", "text" }, null, null, null);
		if (partCursor == null) {
			return null;
		}

		try {
			while (partCursor.moveToNext()) {
				// A row whose ct is null throws here; the catch ends the scan and keeps the text
				// found so far.
				if (partCursor.getString(partCursor.getColumnIndex("ct")).equals(
						"application/smil")) {
					continue;
				}
				text = partCursor.getString(partCursor.getColumnIndex("text"));
				if (text != null) {
					break;
				}
			}
		} catch (Exception e) {
			Logger2.debug(TAG, "initBody", e);
		} finally {
			partCursor.close();
		}

		return text;

	}

	/**
	 * Returns the first address row that is not null and not insert-address-token, or the literal
	 * $(VSMEMTPYSTR) when there is none.
	 */
	private String getAddress(Cursor cur) {
		if (null == context) {
			return null;
		}

		if (cur == null) {
			return null;
		}

		Uri addrUri = Uri.parse(MMS_URI + String.valueOf(messageId)
				+ "/addr");

		String address = null;
		Cursor addrCursor = context.getContentResolver().query(addrUri,
				new String[] { "address" }, null, null, null);

		try {
			while (addrCursor != null && addrCursor.moveToNext()) {
				address = addrCursor.getString(addrCursor.getColumnIndex("address"));

				if (address != null) {
					if (address.equals("insert-address-token")) {
						// Resetting to null means a token in the last row is not returned as the
						// address.
						address = null;
					} else {
						break;
					}
				}
			}
		} catch (Exception e) {
			Logger2.debug(TAG, "initAddr", e);
		} finally {
			if (addrCursor != null) {
				addrCursor.close();
				addrCursor = null;
			}
		}

		if (address == null) {
			address = "$(VSMEMTPYSTR)";
		}

		return address;

	}

	private long getDate(Cursor cur) {
		return cur.getLong(cur.getColumnIndex("date"));
	}

	private int getMsgBox(Cursor cur) {
		return cur.getInt(cur.getColumnIndex("msg_box"));
	}

	private String getTrId(Cursor cur) {
		return cur.getString(cur.getColumnIndex("tr_id"));
	}

	/**
	 * Joins part names with no separator, so parts a.jpg and b.png give "a.jpgb.png". Errors are
	 * swallowed, and the names gathered up to that point are returned.
	 */
	private String getAttachmentNames(Cursor mailCur) {
		Cursor cur = null;

		StringBuilder names = new StringBuilder();
		try {
			Uri uri = Uri.parse("content://mms/" + Integer.toString(messageId)
					+ "/part/");
			cur = context.getContentResolver().query(uri, null,
					"_data is not null", null, null);
			while (cur.moveToNext()) {
				names.append(getAttachmentName(cur));
				this.extra = names.toString();
			}
		} catch (Exception e) {
		} finally {
			if (null != cur) {
				cur.close();
			}
		}
		return names.toString();
	}

	/**
	 * Returns the _id of the first part that has data, or 0 when there is no such part or the
	 * query fails.
	 */
	private int getFirstPartId(Cursor mailCur) {
		Cursor cur = null;
		try {
			Uri uri = Uri.parse("content://mms/" + Integer.toString(messageId)
					+ "/part/");
			cur = context.getContentResolver().query(uri, null,
					"_data is not null", null, null);
			if (cur.moveToNext()) {
				int partId = cur.getInt(cur.getColumnIndex("_id"));
				cur.close();
				cur = null;
				return partId;
			}
		} catch (Exception e) {
		} finally {
			if (null != cur) {
				cur.close();
			}
		}
		return 0;
	}

	/**
	 * Looks up the part by its _id and returns the cl column of the first row. It returns "" when
	 * the context is null, there is no row, or cl is null; getData then names the entry after the
	 * message date.
	 */
	private String getAttachmentName(Cursor att) {
		String fileName = "";
		if (null == context) {
			return fileName;
		}

		int attId = att.getInt(att.getColumnIndex("_id"));
		Uri partUri = Uri.parse(MMS_URI + "part/" + attId);
		Cursor partCursor = context.getContentResolver().query(partUri, null, null,
				null, null);
		if (partCursor != null) {
			try {
				while (partCursor.moveToNext()) {

					fileName = partCursor.getString(partCursor.getColumnIndex("cl"));
					if (null == fileName) {
						fileName = "";
					}
					break;
				}
			} catch (Exception e) {
				Logger2.debug(TAG, "initAttachName ", e);
			} finally {
				partCursor.close();
			}
		}
		return fileName;

	}

	/**
	 * Returns null when available() reports 0 bytes, even if the stream could still deliver data.
	 * Otherwise it reads in 256-byte chunks until read returns 0 or -1.
	 */
	private byte[] readAttachmentData(Cursor att) {
		// read in the attachment
		byte[] data = null;
		InputStream inputStream = null;

		ByteArrayOutputStream baos = null;
		try {
			int attId = att.getInt(att.getColumnIndex("_id"));

			inputStream = context.getContentResolver().openInputStream(
					Uri.parse(MMS_URI + "part/" + Integer.toString(attId)));
			int count = inputStream.available();
			if (count > 0) {
				if (Logger2.isLoggable(TAG, Log.DEBUG)) {
					Logger2.debug(TAG, "file size " + count);
				}

				int c;
				baos = new ByteArrayOutputStream(count);
				byte[] buf = new byte[256];
				while ((c = inputStream.read(buf)) > 0) {
					baos.write(buf, 0, c);
				}

				data = baos.toByteArray();
			}
		} catch (Exception e) {
			Logger2.debug(TAG, "retrieveAttachmentData ", e);
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Logger2.debug(TAG, "retrieveAttachmentData ", e);
				}
				inputStream = null;
			}

			if (null != baos) {
				try {
					baos.close();
				} catch (IOException e) {
					Logger2.debug(TAG, "retrieveAttachmentData ", e);
				}
				baos = null;
			}
		}

		return data;
	}

}
