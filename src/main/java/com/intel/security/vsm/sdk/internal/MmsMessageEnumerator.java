package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MmsMessageEnumerator extends MessageEnumerator {

    public MmsMessageEnumerator(Context context, int id) {
        super(context, "content://mms/");
        // Rows with an _id greater than this are selected, and this filter takes precedence over
        // the id list in open().
        lastId = id;
    }

    public MmsMessageEnumerator(Context context) {
        super(context, "content://mms/");
    }

    public MmsMessageEnumerator(Context context, List<Integer> boxList, List<String> idList) {
        super(context, "content://mms/");

        ids = idList;

        boxes = boxList;
    }

    public MmsMessageEnumerator(Context context, String uriString, long sinceTime) {
        super(context, uriString);
        since = sinceTime;
    }

    // Builds the selection from the filters and queries the MMS provider
    @Override
    public void open() {
        // Closes the cursor from an earlier open() before the query replaces it.
        if (cursor != null) {
            cursor.close();
        }

        StringBuilder where = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder order = new StringBuilder();

        // use the id or select from params
        if (lastId > 0) {
            where.append("_id").append(">? ");
            args.add(String.valueOf(lastId));
        } else if (ids != null && ids.size() > 0) {
            where.append("(");

            // append conditions for ids
            int count = 0;
            // Each id adds one placeholder and one argument, e.g. ids [4, 9] give "(_id=? or
            // _id=?)" with arguments 4 and 9.
            for (int i = 0; i < ids.size(); i++) {
                if (0 != count) {
                    where.append(" or ");
                }
                where.append("_id").append("=?");
                args.add(ids.get(i));
                count++;
            }

            where.append(")");
        }

        // append box conditions
        if (boxes != null && boxes.size() > 0) {
            if (where.length() > 0) {
                where.append(" and ");
            }
            where.append("(");

            int count = 0;
            // Boxes are ORed within their group and ANDed with any id filter, each adding one
            // argument.
            for (int i = 0; i < boxes.size(); i++) {
                if (0 != count) {
                    where.append(" or ");
                }
                where.append("msg_box").append("=?");
                args.add(String.valueOf(boxes.get(i)));
                count++;
            }
            where.append(")");
        }

        // A value below 0 skips the date filter, so the default -1 selects all dates.
        if (since >= 0) {
            if (where.length() > 0) {
                where.append(" and ");
            }

            where.append("date").append(">?");
            args.add(String.valueOf(since));
        }

        order.append("date");

        // -1000 sorts newest first; because it is negative, it also skips the date filter.
        if (since == -1000L) {
            order.append(" DESC");
        }

        try {
            // With no filters set, an empty selection and an empty argument array are passed.
            cursor = context.getContentResolver().query(uri, null, where.toString(), args.toArray(new String[0]), order.toString());
        } catch (SecurityException e) {
            Logger2.warn(TAG, "[open]Permission Denial: android.permission.READ_SMS", e);
        }
    }

    @Override
    public void reset() {
        itemCount = 0;
        progress = 0;

        // Unlike rewind(), this also drops the cursor, so findNext() returns null until open()
        // queries again.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public String getName() {
        return SourceType.MMS.getValue();
    }

    @Override
    public void rewind() {
        itemCount = 0;
        progress = 0;
    }

    @Override
    protected ScanObject findNext() {
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debug(TAG,"find next mBodyCursor = " + cursor);
        }

        // Returns null before open() has produced a cursor, which ends the enumeration.
        if (context == null || uri == null || cursor == null) {
            return null;
        }

        ScanObject currItem = readCurrentItem();

        if (currItem != null) {
            MessageItem msgObj = (MessageItem) currItem;

            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.debug(TAG,"Msg Id = " + msgObj.getMessageId() + "\n" + "Subject = " + msgObj.getSubject() + "\n" + "Body = " + msgObj.getBody() + "\n" + "Address = " + msgObj.getAddress() + "\n"
                        + "Box = " + msgObj.getBox() + "\n" + "Date = " + msgObj.getDate() + "\n" + "Progress = " + progress);
            }
        }

        return currItem;
    }

    private ScanObject readCurrentItem() {
        ScanObject currItem = null;

        try {
            // The count is re-read on each call. For example, reading row index 2 of 4 sets
            // progress to 3/4 = 0.75.
            totalCount = cursor.getCount();

            if (itemCount < totalCount) {
                if (cursor.moveToPosition(itemCount)) {
                    currItem = new MmsMessage(context, cursor);
                    progress = (float) (itemCount + 1) / (float) totalCount;
                    itemCount++;
                }
            }
        } catch (Exception e) {
            // Any failure while reading a row leaves currItem null, which hasNext() treats as the
            // end.
            Logger2.debug(TAG,"doFindNextMessageBodyScanObj",e);
        }

        return currItem;
    }

    @Override
    public String getDescription() {
        return getClass().getName();
    }

    private int totalCount = 0;

    private Cursor cursor = null;

    private static final String TAG = "MmsMessageEnumerator";
}
