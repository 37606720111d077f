/*
 * Defines 16-bit flag layouts as OR-combined int constants. A configuration part sits in the high
 * byte: two category bits (0xC000) and a four-bit kind field (0x0F00). A status part sits in the
 * low byte: two bits (0xC0) and a four-bit field (0x0F). Mask helpers isolate each part. The type
 * predicates mask a value and compare it with fixed group constants built from both parts.
 */
package device2;

public abstract class Flags {
    /**
     * Equals 0xCF00 | 0xCF = 53199 (0xCFCF), which keeps both parts and drops bits 0x3030. Reading
     * the nested constants here makes ConfigFlags and StatusFlags initialise first.
     */
    public static final int defaultFlags = combine(ConfigFlags.headerMask, StatusFlags.maskAll);
    public static final int firstGroup;
    public static final int secondGroup;
    public static final int thirdGroup;
    public static final int fourthGroup;
    public static final int fifthGroup;
    public static final int sixthGroup;
    public static final int seventhGroup;
    public static final int eighthGroup;
    public static final int ninthGroup;

    public abstract static class ModeMasks {

        /**
         * Keeps only bits 14 and 15; for example, 0x4183 gives 0x4000.
         */
        public static int category(int value) {
            return value & 49152;
        }

        public static boolean isCategoryZero(int value) {
            return category(value) == 0;
        }

        /**
         * True only when those bits are exactly 0x4000; 0xC000 and 0x8000 both give false.
         */
        public static boolean isCategoryOne(int value) {
            return category(value) == 16384;
        }
    }

    public abstract static class ConfigFlags {
        public static final int headerMask;
        public static final int defaultFlags;
        public static final int kind256;
        public static final int kind512;
        public static final int kind16k256;
        public static final int kind16k512;
        public static final int kind16k768;
        public static final int kind16k1024;
        public static final int kind16k1280;
        public static final int kind16k1536;
        public static final int kind16k1792;
        public static final int kind16k2048;
        public static final int kind16k2304;
        public static final int kind16k1280Alias;
        public static final int kind16k256Alias;
        public static final int kind16k256SecondAlias;
        public static final int kindBase256;
        public static final int kindBase512;
        public static final int kindBase256Alias;

        static {
            // 0xC000 | 0x0F00 = 52992 (0xCF00), the mask of category and kind bits.
            headerMask = combine(49152, 3840);
            defaultFlags = combine(49152, 0);
            kind256 = combine(49152, 256);
            kind512 = combine(49152, 512);
            // The kind16k constants pair category 0x4000 with kind values 0x100 through 0x900; for
            // example, kind16k256 is 16640 (0x4100).
            kind16k256 = combine(16384, 256);
            kind16k512 = combine(16384, 512);
            kind16k768 = combine(16384, 768);
            kind16k1024 = combine(16384, 1024);
            kind16k1280 = combine(16384, 1280);
            kind16k1536 = combine(16384, 1536);
            kind16k1792 = combine(16384, 1792);
            kind16k2048 = combine(16384, 2048);
            kind16k2304 = combine(16384, 2304);
            // Each alias holds the same int as the constant it copies, so a comparison cannot tell
            // them apart.
            kind16k1280Alias = kind16k1280;
            kind16k256Alias = kind16k256;
            kind16k256SecondAlias = kind16k256Alias;
            // With category 0 these equal the bare kind values, 256 and 512.
            kindBase256 = combine(0, 256);
            kindBase512 = combine(0, 512);
            kindBase256Alias = kindBase256;
        }

        public static int combine(int first, int second) {
            return first | second;
        }

        public static int applyHeaderMask(int value) {
            return value & headerMask;
        }
    }

    public abstract static class StatusFlags {
        public static final int maskAll;
        public static final int zero;
        public static final int one;
        public static final int ext128Two;
        public static final int ext64Two;
        public static final int ext128Three;
        public static final int ext64Three;
        public static final int ext128Four;
        public static final int ext64Four;
        public static final int ext128Five;
        public static final int ext64Five;
        public static final int ext128Six;
        public static final int ext64Six;

        static {
            // 0xC0 | 0x0F = 207 (0xCF), the mask of both status fields.
            maskAll = combine(192, 15);
            zero = combine(0, 0);
            one = combine(0, 1);
            // The ext128 constants set 0x80 and the ext64 constants set 0x40 over a low value of 2
            // to 6; for example, ext128Three is 131 (0x83).
            ext128Two = combine(128, 2);
            ext64Two = combine(64, 2);
            ext128Three = combine(128, 3);
            ext64Three = combine(64, 3);
            ext128Four = combine(128, 4);
            ext64Four = combine(64, 4);
            ext128Five = combine(128, 5);
            ext64Five = combine(64, 5);
            ext128Six = combine(128, 6);
            ext64Six = combine(64, 6);
        }

        public static int combine(int first, int second) {
            // OR does not depend on operand order, so this gives the same result as the other
            // combine methods.
            return second | first;
        }

        public static int applyMask(int value) {
            return value & maskAll;
        }
    }

    static {
        // The resulting values are 0xC000, 0xC101, 0xC200, 0xC100, 387 (0x183), 643 (0x283), 388
        // (0x184), 389 (0x185) and 390 (0x186), in declaration order.
        firstGroup = combine(ConfigFlags.defaultFlags, StatusFlags.zero);
        secondGroup = combine(ConfigFlags.kind256, StatusFlags.one);
        thirdGroup = combine(ConfigFlags.kind512, StatusFlags.zero);
        fourthGroup = combine(ConfigFlags.kind256, StatusFlags.zero);
        int kindBase256 = ConfigFlags.kindBase256;
        int ext128Three = StatusFlags.ext128Three;
        fifthGroup = combine(kindBase256, ext128Three);
        sixthGroup = combine(ConfigFlags.kindBase512, ext128Three);
        seventhGroup = combine(kindBase256, StatusFlags.ext128Four);
        eighthGroup = combine(kindBase256, StatusFlags.ext128Five);
        ninthGroup = combine(kindBase256, StatusFlags.ext128Six);
    }

    public static int combine(int first, int second) {
        return first | second;
    }

    public static int applyDefaultMask(int value) {
        return value & defaultFlags;
    }

    public static int applyStatusMask(int value) {
        return StatusFlags.applyMask(value);
    }

    public static int applyConfigMask(int value) {
        return ConfigFlags.applyHeaderMask(value);
    }

    public static boolean getIsCategoryZero(int value) {
        return ModeMasks.isCategoryZero(value);
    }

    public static boolean getIsCategoryHigh(int value) {
        return ModeMasks.isCategoryOne(value);
    }

    /**
     * Masks with 0xCFCF, then compares with 388; 0x3184 masks to 0x0184 and matches, but 0x4184
     * keeps 0x4000 and fails.
     */
    public static boolean isFirstType(int value) {
        return applyDefaultMask(value) == seventhGroup;
    }

    public static boolean isSecondType(int value) {
        return applyDefaultMask(value) == eighthGroup;
    }

    public static boolean isThirdType(int value) {
        return applyDefaultMask(value) == ninthGroup;
    }

    /**
     * Matches masked values 387 and 643 only: category 0, kind 0x100 or 0x200, and status 0x83.
     */
    public static boolean isFourthOrFifthType(int value) {
        return applyDefaultMask(value) == fifthGroup || applyDefaultMask(value) == sixthGroup;
    }
}
