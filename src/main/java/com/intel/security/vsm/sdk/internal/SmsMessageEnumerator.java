package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class SmsMessageEnumerator extends MessageEnumerator {

	private static final String TAG = "SmsMessageEnumerator";

	private Cursor cursor = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context.
	 */
	public SmsMessageEnumerator(Context context) {

		super(context, "content://sms/");
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context.
	 * @param lastId
	 *            Only records with a greater ID are read.
	 */
	public SmsMessageEnumerator(Context context, int lastId) {
		super(context, "content://sms/");
		this.lastId = lastId;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context.
	 * @param boxes
	 *            A list of box types to read.
	 * @param ids
	 *            To read only specific ID. Use <code>null</code> to
	 *            enumerate all SMSs.
	 */
	public SmsMessageEnumerator(Context context, List<Integer> boxes,
			List<String> ids) {
		super(context, "content://sms/");
		this.ids = ids;
		this.boxes = boxes;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context.
	 * @param uri
	 *            Enumerate from which content provider.
	 * @param since
	 *            Only records with a later date are read.
	 */
	public SmsMessageEnumerator(Context context, String uri, long since) {
		super(context, uri);
		this.since = since;
	}

	/**
	 * Closes any earlier cursor, runs a fresh query and restarts counting from the first row.
	 * findNext returns null until this has run.
	 */
	@Override
	public void open() {

		if (null == context || null == uri) {
			return;
		}

		if (cursor != null) {
			cursor.close();
		}

		StringBuilder selection = new StringBuilder();
		List<String> args = new ArrayList<String>();
		StringBuilder sortBy = new StringBuilder();

		// lastId wins here: when it is positive, the ids list is ignored.
		if (lastId > 0) {
			selection.append("_id>? ");
			args.add(String.valueOf(lastId));

		} else if (null != ids && ids.size() > 0) {

			// Each id gets its own ? placeholder; two ids give (_id=? or _id=?) with both values
			// in args.
			selection.append("(");
			for (int i = 0; i < ids.size(); i++) {
				if (0 != i) {
					selection.append(" or ");
				}

				selection.append("_id").append("=?");
				args.add(ids.get(i));
			}

			selection.append(")");
		}

		// Boxes match the type column and are ANDed with any id condition.
		if (null != boxes && boxes.size() > 0) {
			if (selection.length() > 0) {
				selection.append(" and ");
			}

			selection.append("(");
			for (int i = 0; i < boxes.size(); i++) {
				if (0 != i) {
					selection.append(" or ");
				}

				selection.append("type").append("=?");
				args.add(String.valueOf(boxes.get(i)));
			}

			selection.append(")");
		}
		// A negative since adds no date filter.
		if (since >= 0) {
			if (selection.length() > 0) {
				selection.append(" and ");
			}

			selection.append("date").append(">?");
			args.add(String.valueOf(since));
		}

		sortBy.append("date");
		// -1000 is the only value that sorts newest first; every other value sorts oldest first.
		if (since == -1000L) {
			sortBy.append(" DESC");
		}

		try {
			cursor = context.getContentResolver().query(uri, null,
					selection.toString(), args.toArray(new String[] {}),
					sortBy.toString());
		} catch (Exception e) {
			Logger2.warn(TAG, "open exception:", e);
		}

		this.itemCount = 0;
	}

	/**
	 * Returns the scan type of the ScanObjects this enumerator gives.
	 * 
	 * @return the SMS source type name.
	 */
	@Override
	public String getName() {
		return SourceType.SMS.getValue();
	}

	/**
	 * Starts again at the first row of the current query.
	 */
	@Override
	public void rewind() {
		// Restarts from the first row without querying again; the open cursor is kept.
		this.itemCount = 0;
		this.progress = 0.0f;
	}

	@Override
	public String getDescription() {
		return this.getClass().getName();
	}

	/**
	 * Reads the row at itemCount, one per call, in query order. Progress is the fraction read, so
	 * 3 of 12 rows gives 0.25. Returns null when the rows are used up or no cursor is open.
	 */
	@Override
	protected ScanObject findNext() {

		if (null == context || null == uri || null == cursor) {
			return null;
		}

		SmsMessage message = null;
		try {
			int size = cursor.getCount();
			if (itemCount < size) {
				if (cursor.moveToPosition(itemCount)) {
					message = new SmsMessage(context, cursor);
					itemCount++;
					progress = (float) itemCount / (float) size;
				}
			}
		} catch (Exception e) {
			Logger2.debug(TAG, "findNext()", e);
		}

		return message;
	}

	@Override
	public void reset() {
		// Unlike rewind, this also drops the cursor, so open() must run again before findNext
		// returns anything.
		this.itemCount = 0;
		this.progress = 0.0f;
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}
}
