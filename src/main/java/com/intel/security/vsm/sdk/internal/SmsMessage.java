/*
 * Turns the current row of an SMS cursor into a message item, reading id, subject, body, address,
 * date and type. An empty subject falls back to the body. An empty address is looked up through
 * the conversation's recipients and then the canonical-address table. hashCode is derived from the
 * id, body, address and box.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class SmsMessage extends MessageItem {

	private static final String TAG = "SmsMessageScanObj";

	public SmsMessage(Context context, Cursor cursor) {

		super(context, SourceType.SMS.getValue(), "content://sms/");
		if ((null == cursor) || (null == context)) {
			return;
		} else {
			// getSubject may fill body from the cursor; getBody only reads the column while body
			// is null, so the column is read once whichever runs first.
			this.messageId = getId(cursor);
			this.displayName = getSubject(cursor);
			this.body = getBody(cursor);
			this.address = getAddress(cursor);
			this.date = getDate(cursor);
			this.box = getType(cursor);
			this.extra = "";
		}
	}

	@Override
	public int hashCode() {
		// For example, id 5, body "hi", address "+1" and box 1 give the key "5hi+11"; a null body
		// is added as the text "null".
		String key = String.valueOf(messageId) + body + address + box;
		return key.hashCode();
	}

	private int getId(Cursor cur) {
		return cur.getInt(cur.getColumnIndex("_id"));
	}

	/**
	 * If subject is empty the body is used; if both are empty the result is the literal
	 * $(VSMEMTPYSTR).
	 */
	private String getSubject(Cursor cur) {
		String subject = cur.getString(cur.getColumnIndex("subject"));
		if (TextUtils.isEmpty(subject)) {
			if (null == this.body) {
				this.body = getBody(cur);
			}

			subject = this.body;
		}

		if (TextUtils.isEmpty(subject)) {
			subject = "$(VSMEMTPYSTR)";
		}

		return subject;
	}

	private String getBody(Cursor cur) {
		if (null == this.body) {
			this.body = cur.getString(cur.getColumnIndex("body"));
		}

		return body;
	}

	private int getType(Cursor cur) {

		return cur.getInt(cur.getColumnIndex("type"));
	}

	/**
	 * Lookup order: the row's own address, then the thread's recipient ids, then the canonical
	 * address. Each step that finds nothing leaves $(VSMEMTPYSTR).
	 */
	private String getAddress(Cursor cur) {

		String address = cur.getString(cur.getColumnIndex("address"));
		if (!TextUtils.isEmpty(address)) {
			return address;
		}

		address = "$(VSMEMTPYSTR)";
		String threadId = cur.getString(cur.getColumnIndex("thread_id"));
		String rId = getRecipientIds(threadId);
		if (!TextUtils.isEmpty(rId)) {
			address = lookupAddress(rId);
		}

		return address;
	}

	private long getDate(Cursor cur) {

		return cur.getLong(cur.getColumnIndex("date"));
	}

	/**
	 * Returns recipient_ids from the first row only. The result is null when threadId is empty,
	 * the context is null, there are no rows, or the query fails.
	 */
	private String getRecipientIds(String threadId) {
		String recipientIds = null;

		if (TextUtils.isEmpty(threadId)) {
			return recipientIds;
		}

		String lookupTable = "content://mms-sms/conversations/" + threadId
				+ "/recipients";
		Uri lookupUri = Uri.parse(lookupTable);
		Cursor recipientCursor = null;
		try {
			if (null != context) {
				recipientCursor = context.getContentResolver().query(lookupUri, null,
						null, null, null);
			}

			while (null != recipientCursor && recipientCursor.moveToNext()) {
				recipientIds = recipientCursor.getString(recipientCursor
						.getColumnIndex("recipient_ids"));
				break;
			}
		} catch (Exception e) {
			Logger2.debug(TAG, "getRecipientId", e);
		} finally {
			if (recipientCursor != null) {
				recipientCursor.close();
				recipientCursor = null;
			}
		}

		return recipientIds;
	}

	/**
	 * rId is put into the URI unchanged. The first row's address is returned, and a missing row or
	 * a null address gives $(VSMEMTPYSTR).
	 */
	private String lookupAddress(String rId) {
		String recipientAddress = null;

		String addrTable = "content://mms-sms/canonical-address/" + rId;
		Uri addrUri = Uri.parse(addrTable);
		Cursor acur = null;
		try {
			if (null != context) {
				acur = context.getContentResolver().query(addrUri, null, null,
						null, null);
			}

			while (null != acur && acur.moveToNext()) {
				recipientAddress = acur.getString(acur
						.getColumnIndex("address"));
				break;
			}
		} catch (Exception e) {
			Logger2.debug(TAG, "getMessageAddr", e);
		} finally {
			if (acur != null) {
				acur.close();
				acur = null;
			}
		}

		if (recipientAddress == null) {
			recipientAddress = "$(VSMEMTPYSTR)";
		}

		return recipientAddress;
	}

}
