package com.intel.security.vsm.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.intel.security.vsm.sdk.internal.ScanFileEntry;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Represents single MMS message as content type to be passed into {@link VirusScan} instance via
 * {@link VirusScan#scan(ScanSource, ScanObserver)}
 *
 */
public class ScanMultimediaMessage implements ScanMessageBase
{
	/**
	 * MMS parts table. Rows are matched to a message by their mid column.
	 */
	private static final Uri partUri=Uri.parse("content://mms/part");
	private int msgId=-1;

	public ScanMultimediaMessage(int msgId) {
		this.msgId=msgId;
	}

	public int getMsgId() {
		return msgId;
	}

	/**
	 * Method returns MMS message attachments as the combination.
	 *
	 * @param ctx Application context
	 * @return the instance of {@code ScanCombination} with the list of MMS attachments
	 *
	 * @see ScanCombination
	 */
	public ScanCombination getAttachements(final Context ctx) {
		// Restricts the query to this message's parts. For example, msgId 42 gives "mid=42".
		String sel="mid=" + getMsgId();
		Cursor cur=ctx.getContentResolver().query(partUri,null,sel,null,null);

		final LinkedList<ScanSource> items=new LinkedList<ScanSource>();
		try {
			// A null cursor or no matching rows yields an empty combination.
			while (cur!=null && cur.moveToNext()) {
				String path=cur.getString(cur.getColumnIndex("_data"));
				// Parts without a _data path are skipped.
				if (path!=null) {
					items.add(new ScanFileEntry(this,path));
				}
			}
		} catch(Exception e) {
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}

		// The combination exposes this list directly. Each call queries again and builds a new
		// list.
		return new ScanCombination() {
			@Override
			public Collection<ScanSource> getSources() {
				return items;
			}
		};
	}

	@Override
	public String toString() {
		return "Multimedia message ("+msgId+")";
	}
}
