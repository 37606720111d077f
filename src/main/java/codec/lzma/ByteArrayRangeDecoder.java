package codec.lzma;

import java.io.DataInputStream;
import java.io.IOException;

import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.CorruptedInputException;

public final class ByteArrayRangeDecoder extends RangeDecoderBase {

        public final byte[] buffer;
        public int bufferPos;

        /**
         * Instantiates a new byte array range decoder.
         * Takes the input buffer from the given source; {@code count} includes
         * the 5 header bytes that are read by {@link #init}.
         *
         * @param count size of the compressed data including the header.
         * @param src source of the buffer.
         */
        public ByteArrayRangeDecoder (int count, ArrayCache src) {
            // The 5 header bytes are read by init straight from the stream and never stored here.
            buffer = src.getByteArray (count - 5, false);
            // Reads nothing until init places data at the end of the buffer.
            bufferPos = buffer.length;
        }

        /**
         * Shifts in the next input byte when the range drops below 2^24.
         *
         * @throws CorruptedInputException if the compressed buffer ends.
         */
        @Override
        public void normalize () throws CorruptedInputException {
            // Top 8 bits zero means range is below 2^24, so one more byte is shifted in.
            if ((range & ~0xFFFFFF) == 0) {
				try {
					code = code << 8 | buffer[bufferPos++] & 0x000000FF;
	                range <<= 8;
				} catch (ArrayIndexOutOfBoundsException e) {
					throw new CorruptedInputException();
				}
            }
        }

        public boolean isFinished () {
            // Done only when every input byte is consumed and code has returned to 0.
            return bufferPos == buffer.length && code == 0;
        }

        /**
         * Initiates the range decoder.
         *
         * @throws IOException signals that an I/O exception has occurred.
         */
        public void init (DataInputStream in, int available) throws IOException {
            if (available < 5)
                throw new CorruptedInputException ();
            // The first header byte must be 0.
            if (in.readUnsignedByte() != 0)
                throw new CorruptedInputException ();                        
            code = in.readInt();
            // -1 is 0xFFFFFFFF, the full unsigned range.
            range = -1;
            // Data is stored flush with the buffer end; with length 100 and available 60, 55 bytes
            // go in starting at position 45.
            in.readFully (buffer, bufferPos = buffer.length - (available - 5), available - 5);
            
        }

        public void writeTo (ArrayCache src) {
            src.putArray (buffer);
        }

    }
