/*
 * Splits a multipart byte array by scanning for '--' plus the boundary, reads each part's header
 * lines up to the blank line, and keeps the bytes up to the next delimiter. Each part found adds
 * one conid and one body at the same index, read back through getPartNo, getContractID and
 * getBinaryStream.
 */
package zenlavan;

import com.ib.jolt.ref.contract.ContractID;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The risk server's multipart answer, parsed on bytes: each part carries a
 * <code>Content-ID: &lt;conid&gt;</code> header and a binary body.
 */
public class ResponseMessage {

	private static final byte[] CRLF = {'\r', '\n'};
	private static final String CONTENT_ID = "content-id:";

	private final List<ContractID> conids_ = new ArrayList<ContractID>();
	private final List<byte[]> bodies_ = new ArrayList<byte[]>();

	public ResponseMessage(byte[] message, byte[] boundary) {
		final byte[] delimiter = new byte[boundary.length + 2];
		delimiter[0] = '-';
		delimiter[1] = '-';
		System.arraycopy(boundary, 0, delimiter, 2, boundary.length);

		int pos = indexOf(message, delimiter, 0);
		while (pos >= 0) {
			pos += delimiter.length;
			// "--boundary--" closes the message
			if (ByteArrayList.startsWith(message, new byte[]{'-', '-'}, pos))
				break;
			// Skips the rest of the delimiter line; a delimiter with no CRLF after it ends
			// parsing.
			pos = indexOf(message, CRLF, pos);
			if (pos < 0)
				break;
			pos += CRLF.length;
			// header lines up to an empty line
			ContractID conid = ContractID.INVALID_CONID;
			int eol;
			// Runs while the next line is not empty; a blank line stops it with eol equal to pos.
			while ((eol = indexOf(message, CRLF, pos)) > pos) {
				final String header = XDRUtil.getStringFromFullText(ByteArrayList.subArray(message, pos, eol)).trim();
				if (header.toLowerCase().startsWith(CONTENT_ID)) {
					// Matched case-insensitively; angle brackets become spaces and are trimmed, so
					// 'Content-ID: <42>' yields 42, and a part without the header or with a
					// non-numeric id keeps INVALID_CONID.
					final String id = header.substring(CONTENT_ID.length()).replace('<', ' ').replace('>', ' ').trim();
					try {
						conid = new ContractID(Integer.parseInt(id));
					} catch (NumberFormatException e) {
						conid = ContractID.INVALID_CONID;
					}
				}
				pos = eol + CRLF.length;
			}
			if (eol < 0)
				break;
			final int bodyStart = eol + CRLF.length;
			final int next = indexOf(message, delimiter, bodyStart);
			// A part with no delimiter after it is dropped.
			if (next < 0)
				break;
			// the body ends at the CRLF before the next delimiter
			int bodyEnd = next;
			// Example: '--b' CRLF 'Content-ID: <42>' CRLF CRLF 'XYZ' CRLF '--b--' gives bodyStart
			// 25 and next 30; the CRLF at 28 pulls bodyEnd back to 28, leaving body XYZ.
			if (bodyEnd - CRLF.length >= bodyStart && ByteArrayList.startsWith(message, CRLF, bodyEnd - CRLF.length))
				bodyEnd -= CRLF.length;
			conids_.add(conid);
			bodies_.add(ByteArrayList.subArray(message, bodyStart, bodyEnd));
			pos = next;
		}
	}

	/**
	 * Byte-by-byte search from a start clamped to zero; returns -1 when the pattern does not fit
	 * in the rest.
	 */
	private static int indexOf(byte[] message, byte[] what, int from) {
		for (int i = Math.max(from, 0); i <= message.length - what.length; i++) {
			if (ByteArrayList.startsWith(message, what, i))
				return i;
		}
		return -1;
	}

	public int getPartNo() {
		return conids_.size();
	}

	public ContractID getContractID(int part) {
		return conids_.get(part);
	}

	/**
	 * Null for an empty body.
	 */
	public InputStream getBinaryStream(int part) {
		final byte[] body = bodies_.get(part);
		return body.length == 0 ? null : new ByteArrayInputStream(body);
	}
}
