/*
 * Reassembles framed packets from a byte stream with a two-level state machine: parse matches six
 * header bytes, then reads a room byte, six MAC bytes, a two-byte command, two single bytes, a
 * two-byte length and that many data bytes. All progress lives in the public fields, so a frame
 * may arrive split across any number of parse calls. parse stops at the end of each frame, so
 * buildPacket can read it before the rest of the input is fed in from the returned offset.
 */
package app.network2;

import app.player.config.WifiMonitor;
import app.styles.ResourceConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class PacketParser {

	// Header is the byte sequence 'C', 'H', version, 'C', 'M', 'D'.
	public enum HeaderState {
		/**
		 * A byte that breaks the sequence sends matching back to C0 and is consumed, so it is not
		 * itself tested as a new 'C'; VER_PATCH accepts any byte.
		 */
		C0, H, VER_PATCH, C1, M, D
	}

	public enum State {
		/**
		 * COMMAND fills source, SOURCE fills target and TARGET fills extraByte, each from the next
		 * bytes of the frame.
		 */
		HEADER, ROOM, MAC, COMMAND, SOURCE, TARGET, LENGTH, DATA
	}

	public InetAddress address;
	public State state;
	public HeaderState headerState;
	public int deviceType;
	public int version;
	public int typeMask;
	public byte[] mac;
	public int source;
	public int target;
	public int extraByte;
	/**
	 * byteIndex counts bytes within the MAC, command and length fields; accumulator builds the
	 * two-byte big-endian values and is zeroed before each one.
	 */
	public int byteIndex, accumulator;
	public int dataLength;
	public ByteArrayOutputStream dataBuffer;

	public PacketParser(InetAddress address) {
		this.address = address;

		deviceType = -1;
		version = 32;
		typeMask = 0;
		mac = null;
		source = -1;
		target = -1;
		extraByte = -1;
		dataBuffer = null;
		dataLength = 0;

		state = State.HEADER;
		headerState = HeaderState.C0;

		byteIndex = accumulator = 0;
	}

	/**
	 * Builds the parsed packet, or returns null if its data is not complete.
	 */
	public Packet buildPacket() {
		String macString = WifiMonitor.formatMac(mac);
		// When DEFAULT_NAME is set, a packet carrying the one fixed MAC below gets its address
		// replaced by the host resolved from that name; a failed lookup keeps the sender address.
		if (ResourceConstants.DEFAULT_NAME != null) {
			try {
				if ("02-80-ad-23-00-fd".equalsIgnoreCase(macString)) {
					address = InetAddress.getByName(ResourceConstants.DEFAULT_NAME);
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}

		// A frame without data yields an empty payload; a data frame counts as complete only when
		// the buffer holds exactly dataLength bytes, so a frame still mid-data yields null.
		if (dataBuffer == null && dataLength == 0) {
			return new Packet(address, version, deviceType, typeMask, macString, source, target, extraByte,
					(new byte[] {}));
		} else if (dataBuffer != null && dataBuffer.size() == dataLength) {
			return new Packet(address, version, deviceType, typeMask, macString, source, target, extraByte,
					dataBuffer.toByteArray());

		}
		return null;
	}

	/**
	 * Feeds bytes to the parser.
	 *
	 * @return -2 for empty input, -1 if more bytes are needed, otherwise the
	 *         offset where the next packet starts or 0 when all input was used.
	 */
	public int parse(byte[] data) {
		if (data == null || data.length <= 0)
			return -2;
		// last stays -1 until a frame ends, and any other value ends the loop.
		int index = 0, last = -1;
		while (index < data.length && last == -1) {
			byte b = data[index];
			switch (state) {
			// HEADER, ROOM and default break to the shared index++ at the end of the loop; the
			// other states advance index themselves and continue.
			case HEADER:
				switch (headerState) {
				case C0:
					headerState = b == 'C' ? HeaderState.H : HeaderState.C0;
					if (b == 'C') {
						dataLength = 0;
						headerState = HeaderState.H;
					}
					break;
				case H:
					headerState = b == 'H' ? HeaderState.VER_PATCH : HeaderState.C0;
					break;
				case VER_PATCH:
					// The byte is sign-extended, so a version of 0x80 or above is stored as a
					// negative number.
					version = b;
					headerState = HeaderState.C1;
					break;
				case C1:
					headerState = b == 'C' ? HeaderState.M : HeaderState.C0;
					break;
				case M:
					headerState = b == 'M' ? HeaderState.D : HeaderState.C0;
					break;
				case D:
					// Only a full match enters ROOM; either way the header matcher restarts at C0
					// for the next frame.
					if (b == 'D') {
						state = State.ROOM;
					}
					headerState = HeaderState.C0;
					break;
				default:
					break;
				}
				break;
			case ROOM:
				// The low three bits give the device type and the upper five the mask: 0x2B gives
				// type 3 and mask 0x28.
				deviceType = b & 7;
				typeMask = b & 0xf8;
				state = State.MAC;
				byteIndex = 0;
				mac = new byte[6];
				break;
			case MAC:
				mac[byteIndex] = b;
				index++;
				byteIndex++;
				if (byteIndex >= 6) {
					byteIndex = accumulator = 0;
					state = State.COMMAND;
				}
				continue;
			case COMMAND:
				// Big-endian: bytes 0x01 then 0x02 give (0 << 8) + 1 = 1, then (1 << 8) + 2 = 258,
				// which is stored in source.
				accumulator = (accumulator << 8) + Packet.unsignedByte(b);
				index++;
				byteIndex++;
				if (byteIndex >= 2) {
					source = accumulator;
					state = State.SOURCE;
				}
				continue;
			case SOURCE:
				target = Packet.unsignedByte(b);
				index++;
				state = State.TARGET;
				continue;
			case TARGET:
				extraByte = Packet.unsignedByte(b);
				index++;
				byteIndex = accumulator = 0;
				state = State.LENGTH;
				continue;
			case LENGTH:
				// Built big-endian like the command, starting again from zero; the result is the
				// number of data bytes that follow.
				accumulator = (accumulator << 8) + Packet.unsignedByte(b);
				index++;
				byteIndex++;
				if (byteIndex >= 2) {
					dataLength = accumulator;
					try {
						if (dataBuffer != null) {
							dataBuffer.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A zero length ends the frame here: last becomes the offset of the next byte,
					// or 0 when the input is used up.
					if (dataLength == 0) {
						dataBuffer = null;
						last = data.length > index ? index : 0;
						state = State.HEADER;
						continue;
					} else {

						dataBuffer = new ByteArrayOutputStream(dataLength);
						state = State.DATA;
					}

				}
				continue;
			case DATA:
				// Copies as many bytes as are both needed and available: with 10 needed, 4
				// buffered and 3 left in the input, it copies 3 and the call returns -1.
				int length = Math.min(dataLength - dataBuffer.size(), data.length - index);
				dataBuffer.write(data, index, length);
				index += length;
				if (dataBuffer.size() == dataLength) {
					last = data.length > index ? index : 0;
					state = State.HEADER;
					continue;
				}

				continue;
			default:
				state = State.HEADER;
				break;
			}
			index++;
		}

		return last;
	}

}
