/*
 * Splits a raw pscan server response into PsResponseCommand objects, which the constructor
 * collects in commandList_. ASCII responses are cut on the message delimiter text. XDR responses
 * are scanned for the command tag bytes, and each span between tags goes to parseCommand. For
 * publish and closing-volatility spans, parseCommand checks a declared byte count against the
 * binary payload, so tag bytes that occur inside a payload are not taken as a command start.
 */
package zentalix;

import com.ib.jolt.util.LogWriter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import calvarel.Directory;

import zenlavan.ByteArrayList;

public class PsResponseMessage {

	protected static byte[] COMMAND_TAG;
	protected static byte[] PUBLISH;
	protected static byte[] CLVOL;
	protected static byte[] MESSAGE_DELIMITER;
	protected static byte[] MESSAGE_DELIMITER_WITH_SUFFIX;
	protected static byte[] FIELD_DELIMITER;
	protected static byte[] FIELD_LENGTH;
	protected static byte[] SESSION_END;
	static {
		try {
			COMMAND_TAG = DynPsConstants.COMMAND_TAG.getBytes("ASCII");
			PUBLISH = DynPsConstants.COMMAND_PUBLISH.getBytes("ASCII");
			CLVOL = DynPsConstants.CLOSING_VOL_REQUEST_CMD.getBytes("ASCII");

			MESSAGE_DELIMITER = DynPsConstants.MESSAGE_DELIMITER.getBytes("ASCII");
			MESSAGE_DELIMITER_WITH_SUFFIX = (DynPsConstants.MESSAGE_DELIMITER + DynPsConstants.COMMAND_SUFFIX).getBytes("ASCII");
			FIELD_DELIMITER = DynPsConstants.FIELD_DELIMITER.getBytes("ASCII");
			FIELD_LENGTH = DynPsConstants.FIELD_LENGTH.getBytes("ASCII");
			SESSION_END = DynPsConstants.SESSION_END.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			Directory.getInstance().getIaAdapter()
					.logMessage("Error: " + e.getMessage());
		}
	}

	private List<PsResponseCommand> commandList_;

	public PsResponseMessage(byte[] response, DynPsConstants.PscanEncode encode) {
		commandList_ = new ArrayList<PsResponseCommand>();
		// An encode value matched by neither case leaves the list empty; a null one makes the
		// switch throw NullPointerException.
		switch (encode) {
		case ASCII:
			decodeASCII(response);
			break;
		case XDR:
			decodeXDR(response);
			break;
		}
	}

	private void decodeASCII(byte[] response){
		String fullMsg;
		try {
			fullMsg = new String(response, "ASCII");
		} catch (UnsupportedEncodingException e) {
			LogWriter.Warn(this, "Right pscan command parsing is not guaranteed", e);
			fullMsg = new String(response);
		}
		// Empty parts, such as the one after a trailing delimiter, are skipped. A part the command
		// constructor rejects is logged and dropped, so one bad command does not stop the rest.
		String[] parts = fullMsg.split(DynPsConstants.MESSAGE_DELIMITER);
		for (String part : parts) {
			if (part.length() > 0)
				try {
					commandList_.add(new PsResponseCommand(part));
				} catch (Exception e) {
					LogWriter.Error(this, "Unsupported response", part);
				}
		}
	}

	private void decodeXDR(byte[] response){
		// Holds the offset just past the last tag taken as a command start; zero means no tag has
		// been seen yet. E.g. a three-byte tag found at offset 0 sets it to 3, and the command
		// body starts at 4.
		int lastCommand = 0;
		int maxCT = COMMAND_TAG.length;
		int maxCTmin1 = maxCT-1;
		byte[] commandWindow = new byte[maxCT];
		for (int i = 0, length = response.length; i < length ;) {
			if (i + maxCTmin1 < length){
				for (int j = 0; j < maxCT; j++) {
					commandWindow[j] = response[i+j];
				}
				if (Arrays.equals(COMMAND_TAG, commandWindow)){
					if (lastCommand > 0){
						// Starts at lastCommand+1, skipping the '=' after the tag, as the final
						// command below does.
						byte[] command = ByteArrayList.subArray(response, lastCommand+1, i);
						boolean validCommand = parseCommand(command);
						if (validCommand){
							lastCommand = i += maxCT;
							continue;
						}
						// The span failed validation, so this tag is treated as payload bytes.
						// lastCommand stays put, and the next tag found yields a longer span.
						i++;
						continue;
					}
					lastCommand = i += maxCT;
					continue;
				}
				i++;
				continue;
			}
			// Fewer bytes than a tag remain, so the last span runs to the end of the response. A
			// response without any tag is only logged.
			if (lastCommand > 0){
				byte[] command = ByteArrayList.subArray(response, lastCommand+1, response.length);
				parseCommand(command);
			}else{
				LogWriter.Error(this, "Invalid msg arrived from pscansrv", new String(response));
			}
			break;
		}
	}

	private boolean parseCommand(byte[] command){
		// Publish and closing-volatility commands carry a binary payload whose size is declared in
		// a length field. Every other command is read as ASCII text and always counts as valid.
		if (ByteArrayList.startsWith(command, PUBLISH) || ByteArrayList.startsWith(command, CLVOL)){
			int suffixNo = 0;
			// suffixNo becomes the byte count of the trailing delimiter, with or without the
			// suffix. If neither ending is present the span is incomplete, and false is returned.
			if (ByteArrayList.endsWith(command, MESSAGE_DELIMITER_WITH_SUFFIX))
				suffixNo = MESSAGE_DELIMITER_WITH_SUFFIX.length;
			else if (ByteArrayList.endsWith(command, MESSAGE_DELIMITER))
				suffixNo = MESSAGE_DELIMITER.length;
			if (suffixNo > 0){
				int count = 0, index = 0;
				boolean meetFieldDelim = false, meetNumBytes = false;
				// State machine: find a field delimiter directly followed by the length field
				// name, then read the digits up to the next field delimiter. The digits end at i-1
				// because i has already moved past that delimiter. After the break, index is the
				// first payload byte and count the declared size. A non-numeric count makes
				// parseInt throw NumberFormatException, which is not caught here.
				for (int i = 0,  length = command.length; i < length;){
					if (!meetFieldDelim || meetNumBytes){
						if (meetNumBytes && meetFieldDelim){
							String numBytes = new String(ByteArrayList.subArray(command, index, i-1));
							count = Integer.parseInt(numBytes);
							index = i;
							break;
						}
						if (ByteArrayList.startsWith(command, FIELD_DELIMITER, i)){
							meetFieldDelim = true;
							i+=FIELD_DELIMITER.length;
							continue;
						}
						i++;
						continue;
					}
					if (ByteArrayList.startsWith(command, FIELD_LENGTH, i)){
						i+=FIELD_LENGTH.length;
						index = i;
						meetFieldDelim = false;
						meetNumBytes = true;
						continue;
					}
					meetFieldDelim=false;
					i++;
				}
				int endIndex = command.length-suffixNo;
				// The span is accepted only if exactly count bytes lie between index and the
				// trailing delimiter; e.g. count 12 with endIndex 40 needs index 28. A mismatch
				// returns false, so decodeXDR keeps looking for a later tag.
				if ((index > 0  && endIndex-index == count)){
					String prefix;
					try {
						prefix = new String(ByteArrayList.subArray(command, 0, index), "ASCII");
					} catch (UnsupportedEncodingException e) {
						prefix = new String(ByteArrayList.subArray(command, 0, index));
					}
					byte[] pscan = ByteArrayList.subArray(command, index, endIndex);
					try {
						commandList_.add(new PsResponseCommand(prefix, pscan));
					} catch (Exception e) {
						LogWriter.Error(this, "Unsupported response", prefix, e);
					}
					// True even when the command constructor threw, since the span itself was well
					// formed.
					return true;
				}
			}
			return false;		
		}
		String comm;
		try {
			comm = new String(command, "ASCII");
		} catch (UnsupportedEncodingException e) {
			LogWriter.Warn(this, "Right pscan command parsing is not guaranteed", e);
			comm = new String(command);
		}
		try {
			commandList_.add(new PsResponseCommand(comm));
		} catch (Exception e) {
			LogWriter.Error(this, "Unsupported response", comm);
		}
		return true;
	}

	/**
	 * Method returns List<PsResponseCommand> 
	 * object contains zero or 
	 * more command objects
	 */
	public List<PsResponseCommand> getCommandList() {
		// The internal list is returned, not a copy.
		return commandList_;
	}
}
