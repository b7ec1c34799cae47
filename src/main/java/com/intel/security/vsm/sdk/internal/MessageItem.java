/*
 * Base scan object for one message. The body is the scanned data, and the identifier, display
 * name, equality and hash are built from message fields that subclasses fill in.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

public abstract class MessageItem extends ScanObject {
    protected Context context;

    protected String contentUri;

    protected String body;

    protected String address;

    protected int messageId;

    protected int box = -1;

    protected int flags = 0;

    protected String displayName;

    protected String extra;

    protected String key;

    protected long date = 0;

    public MessageItem(Context context, String scanType, String contentUri) {
        super(scanType);
        if (context != null) {
            this.context = context.getApplicationContext();
        }
        this.contentUri = contentUri;
    }

    @Override
    public LocationType getType() {
        return LocationType.DATA;
    }

    @Override
    public String getLocation() {
        return null;
    }

    @Override
    public byte[] getData() {
        // Encodes with the platform default charset; a null body gives null data.
        return body != null ? body.getBytes() : null;
    }

    @Override
    public String getIdentifier() {
        // Box 3 yields "id:0:0:3", so date and flags play no part there. Other boxes yield
        // "id:date:flags:box", e.g. id 7, date 1000, flags 0 and box 1 give "7:1000:0:1".
        return box == 3 ? String.valueOf(messageId) + ":" + String.valueOf(0) + ":" + String.valueOf(0) + ":" + String.valueOf(box) : String.valueOf(messageId) + ":" + String.valueOf(date) + ":"
                + String.valueOf(flags) + ":" + String.valueOf(box);
    }

    @Override
    public String getDisplayName() {
    	return normalizeName();
    }

    /**
     * Null fields contribute the text "null". Key, date, flags and contentUri do not affect the hash.
     */
    @Override
    public int hashCode() {
        String values = String.valueOf(messageId) + displayName + body + address + box + extra;
        return values.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        MessageItem other = (MessageItem) obj;
        // Compares exactly the fields that hashCode uses, so equal items hash alike;
        // TextUtils.equals treats two nulls as equal.
        return other.messageId == messageId && other.box == box && TextUtils.equals(other.displayName, displayName)
                && TextUtils.equals(other.body, body) && TextUtils.equals(other.address, address)
                && TextUtils.equals(other.extra, extra);
    }

    /**
     * Falls back from the subject to the body, then to extra, treating "$(VSMEMTPYSTR)" like an
     * empty value. The result is never null; at worst it is empty.
     */
    private String normalizeName() {
        String name = displayName;

        // get msg body
        if (TextUtils.isEmpty(name) || "$(VSMEMTPYSTR)".equals(name)) {
            name = TextUtils.isEmpty(body) ? "" : body;
        }

        if (TextUtils.isEmpty(name) || "$(VSMEMTPYSTR)".equals(name)) {
            name = TextUtils.isEmpty(extra) ? "" : extra;
        }

        // Reinterpret text that survives an ISO-8859-1 round trip as UTF-8 bytes
        try {
            // The check passes only when every char fits in ISO-8859-1, and those chars are then
            // decoded as UTF-8 bytes; any other string is returned unchanged.
            if (name.equals(new String(name.getBytes("ISO-8859-1"), "ISO-8859-1"))) {
                name = new String(name.getBytes("ISO-8859-1"), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
        }

        return name;
    }

    public int getMessageId() {
        return messageId;
    }

    /**
     * Returns the raw subject, unlike getDisplayName, which applies the fallbacks.
     */
    public String getSubject() {
        return displayName;
    }

    public String getBody() {
        return body;
    }

    public long getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }

    public int getBox() {
        return box;
    }
}
