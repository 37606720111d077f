package codec.lzma;

import org.tukaani.xz.CorruptedInputException;

/**
 * Keeps range and code as unsigned 32-bit values; subclasses supply normalize to refill code from
 * input.
 */
public abstract class RangeDecoderBase extends ProbabilityInit {

        public int range = 0;
        public int code = 0;

        /**
         * Decodes a bit.
         *
         * @param probs array of states.
         * @param index state index from where probability will be read and updated.
         * @return decoded bit 0 or 1.
         * @throws CorruptedInputException if compressed buffer ends.
         */
        public int decodeBit (short probs[], int index) throws CorruptedInputException {
            normalize();
            short p = probs[index];
            // Splits the range in proportion to the 11-bit probability of a 0 bit, e.g. range
            // 0xFFFFFFFF and p 1024 give bound 0x7FFFFC00.
            int bound = (range >>> 11) * p;
            // Unsigned compare, because code and range use all 32 bits.
            if (Integer.compareUnsigned (code, bound) < 0) {
                range = bound;
                // Moves p 1/32 of the way toward 2048, e.g. 1024 becomes 1056.
                probs[index] = (short)(p + (2048 - p >>> 5));
                return 0;
            } else {
                range -= bound;
                code -= bound;
                // Moves p 1/32 of the way toward 0, e.g. 1024 becomes 992.
                probs[index] = (short)(p - (p >>> 5));
                return 1;
            }
        }



        /**
         * Decodes a symbol.
         *
         * @param probs array of states.
         * @return decoded symbol.
         * @throws CorruptedInputException if compressed buffer ends.
         */
        public int decodeBitTree (short[] probs) throws CorruptedInputException {
            // Node 1 is the root and each bit picks a child; with 8 entries three bits are read
            // and the leaf index minus 8 is the symbol.
            int index = 1;
            do {
                index = index << 1 | decodeBit (probs, index);
            } while (index < probs.length);
            return index - probs.length;
        }


        /**
         * Decodes bits with a fixed probability of one half.
         *
         * @param count number of bits to decode.
         * @return decoded bits, the first one as the highest.
         * @throws CorruptedInputException if compressed buffer ends.
         */
        public int decodeDirectBits (int count) throws CorruptedInputException {
            int result = 0;
            // Count must be at least 1; with 0 the loop only stops once the decrement wraps round
            // to 0.
            do {
                normalize();
                // Halves range; v is the sign bit of code minus range, so it is 1 when code lies
                // below the new range.
                int v = code - (range >>>= 1) >>> 31;
                // v - 1 is all ones only when v is 0, so range is subtracted just for a 1 bit.
                code -= range & (v - 1);
                result = (result << 1) | 1 - v;
            } while (--count != 0);
            return result;
        }


        /**
         * Decodes a reverse bit tree.
         *
         * @param probs array of states.
         * @return decoded symbol.
         * @throws CorruptedInputException if compressed buffer ends.
         */
        public int decodeReverseBitTree (short[] probs) throws CorruptedInputException {
            // Walks the tree like decodeBitTree but puts the first bit lowest, so bits 1,1,0 give
            // 3 instead of 6.
            int result = 0;
            int index = 1;
            int i = 0;
            do {
                int bit = decodeBit (probs, index);
                index = index << 1 | bit;
                result |= bit << i;
                i++;
            } while (index < probs.length);
            return result;
        }


        /**
         * Normalizes the range, reading more input when it drops below 2^24.
         *
         * @throws CorruptedInputException if compressed buffer ends.
         */
        public abstract void normalize () throws CorruptedInputException;


    }
