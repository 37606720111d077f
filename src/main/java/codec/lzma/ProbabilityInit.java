package codec.lzma;

import java.util.Arrays;

/**
 * Base for decoders whose probability tables start at even odds.
 */
public abstract class ProbabilityInit {

        // 1024 is half of the 11-bit probability range
        public static final void fillProbabilities (short arr[]) {
            Arrays.fill (arr, (short)1024);
        }

}
