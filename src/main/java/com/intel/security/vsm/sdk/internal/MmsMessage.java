package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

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
	public static final String MMS_SMS_URI = "content://mms/";

	private int attachmentCount = 0;

	public MmsMessage(Context context, Cursor cursor) {

		super(context, SourceType.MMS.getValue(), "content://mms/");

		if ((null == cursor) || (null == context)) {
			return;
		} else {

			// The id must be set first, because every later getter builds its part or addr URI
			// from messageId.
			this.messageId = getMessageId(cursor);
			this.displayName = getSubject(cursor);
			this.body = getBody(cursor);
			this.address = getAddress(cursor);
			this.date = getDate(cursor);
			// getData only queries attachments when this count is above zero, so it has to be
			// filled in here.
			this.attachmentCount = countAttachments(cursor);
			this.extra = getAttachmentNames(cursor);
			// just use the first part Id
			this.flags = getFirstPartId(cursor);
			this.box = getMsgBox(cursor);
			this.key = getTrId(cursor);
		}

	}

	/**
	 * Packs the message into a zip with a "subject" entry, a "body" entry, then one entry per part
	 * with stored data. Returns null if writing the zip fails.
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
				// This is reached only for a real subject. getSubject stores the placeholder for
				// an empty one, and that case is skipped.
				ze = new ZipEntry("subject");
				zos.putNextEntry(ze);
				zos.write(displayName.getBytes());
				zos.closeEntry();
			}

			if (null != this.body) {

				ze = new ZipEntry("body");
				zos.putNextEntry(ze);
				byte[] data = this.body.getBytes();
				zos.write(data);
				Logger2.debug(TAG, "body zip " + data);

				zos.closeEntry();
			}

			// add each attachment as its own zip entry
			if (attachmentCount > 0) {
				Cursor cur = null;
				Set<String> names = new HashSet<String>(Arrays.asList("subject", "body"));
				try {

					Uri uri = Uri.parse("content://mms/" + Integer.toString(messageId)
							+ "/part/");
					cur = context.getContentResolver().query(uri, null,
							"_data is not null", null, null);

					while (cur.moveToNext()) {
						byte[] datafile = readAttachmentData(cur);
						if (datafile != null) {
							// A part without a name is named after the message date.
							// ZipOutputStream rejects a repeated entry name, so a name already
							// taken gets the part's position in front.
							String czipFileName = getAttachmentName(cur);
							if (TextUtils.isEmpty(czipFileName)) {
								czipFileName = String.valueOf(this.date);
							}
							while (!names.add(czipFileName)) {
								czipFileName = cur.getPosition() + "_" + czipFileName;
							}
							ze = new ZipEntry(czipFileName);
							zos.putNextEntry(ze);
							zos.write(datafile);

							zos.closeEntry();
						} // end if
					} // end while
				} catch (Exception e) {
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
					// Closing the zip stream writes the central directory, so toByteArray must
					// come after this.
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
	 * Returns the number of parts with stored data (_data not null), or 0 if the query fails.
	 */
	private int countAttachments(Cursor cur) {
		int count = 0;
		Cursor mcur = null;
		try {
			Uri uri = Uri
					.parse(MMS_SMS_URI + Integer.toString(messageId) + "/part/");
			mcur = context.getContentResolver().query(uri, null,
					"_data is not null", null, null);
			count = mcur.getCount();

		} catch (Exception e) {
			Logger2.debug(TAG, "initAttachmentCount", e);
		} finally {
			if (mcur != null) {
				mcur.close();
			}
		}
		return count;
	}

	private int getMessageId(Cursor cur) {
		return cur.getInt(cur.getColumnIndex("_id"));
	}

	private String getSubject(Cursor cur) {
		String esub = null;
		try {
			esub = cur.getString(cur.getColumnIndex("sub"));
		} catch (Exception e) {
			Logger2.debug(TAG, "initSubject", e);
		}

		if (TextUtils.isEmpty(esub)) {
			esub = "$(VSMEMTPYSTR)";
		}
		return esub;
	}

	/**
	 * Returns the first text found in a non-SMIL part, since SMIL parts only hold layout. Null if
	 * no part has text.
	 */
	private String getBody(Cursor cur) {
		if (null == context) {
			return null;
		}

		String ebody = null;
		if (cur == null) {
			return null;
		}

		Uri mc = Uri.parse(MMS_SMS_URI + String.valueOf(messageId) + "/part/");
		Cursor mcur = context.getContentResolver().query(mc,
				new String[] { "ct", "text" }, null, null, null);
		if (mcur == null) {
			return null;
		}

		try {
			while (mcur.moveToNext()) {
				if (mcur.getString(mcur.getColumnIndex("ct")).equals(
						"application/smil")) {
					continue;
				}
				ebody = mcur.getString(mcur.getColumnIndex("text"));
				if (ebody != null) {
					break;
				}
			}
		} catch (Exception e) {
			Logger2.debug(TAG, "initBody", e);
		} finally {
			mcur.close();
		}

		return ebody;

	}

	/**
	 * Returns the first address row of the message, skipping insert-address-token rows. Falls back
	 * to the placeholder string when none is left.
	 */
	private String getAddress(Cursor cur) {
		if (null == context) {
			return null;
		}

		if (cur == null) {
			return null;
		}

		Uri mc = Uri.parse(MMS_SMS_URI + String.valueOf(messageId)
				+ "/addr");

		String address = null;
		Cursor fcur = context.getContentResolver().query(mc,
				new String[] { "address" }, null, null, null);

		try {
			while (fcur != null && fcur.moveToNext()) {
				address = fcur.getString(fcur.getColumnIndex("address"));

				if (address != null) {
					if (address.equals("insert-address-token")) {
						address = null;
					} else {
						break;
					}
				}
			}
		} catch (Exception e) {
			Logger2.debug(TAG, "initAddr", e);
		} finally {
			if (fcur != null) {
				fcur.close();
				fcur = null;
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
	 * Concatenates the cl names of all parts with data, with no separator; parts a.jpg and b.txt
	 * give a.jpgb.txt. Returns the names gathered so far if the query fails.
	 */
	private String getAttachmentNames(Cursor mailCur) {
		Cursor cur = null;

		StringBuilder binaryBuffer = new StringBuilder();
		try {
			Uri uri2 = Uri.parse("content://mms/" + Integer.toString(messageId)
					+ "/part/");
			cur = context.getContentResolver().query(uri2, null,
					"_data is not null", null, null);
			while (cur.moveToNext()) {
				binaryBuffer.append(getAttachmentName(cur));
				this.extra = binaryBuffer.toString();
			}
		} catch (Exception e) {
		} finally {
			if (null != cur) {
				cur.close();
			}
		}
		return binaryBuffer.toString();
	}

	/**
	 * Returns the _id of the first part with data, or 0 if there is none or the query fails.
	 */
	private int getFirstPartId(Cursor mailCur) {
		Cursor cur = null;
		try {
			Uri uri2 = Uri.parse("content://mms/" + Integer.toString(messageId)
					+ "/part/");
			cur = context.getContentResolver().query(uri2, null,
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
	 * Returns the cl value of the part row, or an empty string when context is null, the row is
	 * missing or the value is null.
	 */
	private String getAttachmentName(Cursor att) {
		String fileName = "";
		if (null == context) {
			return fileName;
		}

		int attId = att.getInt(att.getColumnIndex("_id"));
		Uri ouri = Uri.parse(MMS_SMS_URI + "part/" + attId);
		Cursor bcur = context.getContentResolver().query(ouri, null, null,
				null, null);
		if (bcur != null) {
			try {
				while (bcur.moveToNext()) {

					fileName = bcur.getString(bcur.getColumnIndex("cl"));
					if (null == fileName) {
						fileName = "";
					}
					break;
				}
			} catch (Exception e) {
				Logger2.debug(TAG, "initAttachName ", e);
			} finally {
				bcur.close();
			}
		}
		return fileName;

	}

	/**
	 * Returns the part's bytes, or null if the stream reports nothing available or reading fails.
	 * available() only gates the read and sizes the buffer; the loop reads until end of stream.
	 */
	private byte[] readAttachmentData(Cursor att) {
		// read in the attachment
		byte[] data = null;
		InputStream inputStream = null;

		ByteArrayOutputStream baos = null;
		try {
			int attId = att.getInt(att.getColumnIndex("_id"));

			inputStream = context.getContentResolver().openInputStream(
					Uri.parse(MMS_SMS_URI + "part/" + Integer.toString(attId)));
			int count = inputStream.available();
			if (count > 0) {
				if (Logger2.isLoggable(TAG, 3)) {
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
