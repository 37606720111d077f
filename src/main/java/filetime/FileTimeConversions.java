/*
 * Converts between FileTime or Instant and Windows tick counts, which measure 100-nanosecond units
 * from an epoch lying 116444736000000000 ticks before the Unix epoch. It also has helpers that
 * work in whole seconds. The offset arithmetic runs in BigDecimal, and longValueExact throws
 * ArithmeticException when a result leaves the long range.
 */
package filetime;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

public abstract class FileTimeConversions {
    public static final BigDecimal MIN_VALUE = BigDecimal.valueOf(Long.MIN_VALUE);
    public static final BigDecimal MAX_VALUE = BigDecimal.valueOf(Long.MAX_VALUE);
    /**
     * Precision 0 means unlimited digits, so the integer quotient taken with this context is
     * exact.
     */
    public static final MathContext mathContext = new MathContext(0, RoundingMode.FLOOR);
    public static final FileTime epochTime = FileTime.from(Instant.EPOCH);
    /**
     * The value is negative, so adding it moves a Windows count onto the Unix scale and
     * subtracting it does the reverse.
     */
    public static final BigDecimal windowsEpochOffset = BigDecimal.valueOf(-116444736000000000L);
    /**
     * 1,000,000,000 / 100 = 10,000,000 ticks per second; the per-millisecond value below works out
     * to 10,000.
     */
    public static final long hundredNanosPerSecond = TimeUnit.SECONDS.toNanos(1) / 100;
    public static final BigDecimal hundredNanosPerSecondDec = BigDecimal.valueOf(hundredNanosPerSecond);
    public static final long hundredNanosPerMillisecond = TimeUnit.MILLISECONDS.toNanos(1) / 100;
    public static final BigDecimal hundredNanosPerMillisecondDec = BigDecimal.valueOf(hundredNanosPerMillisecond);
    public static final BigDecimal hundredDecimal = BigDecimal.valueOf(100);

    public static FileTime fileTimeFromSeconds(long seconds) {
        return FileTime.from(seconds, TimeUnit.SECONDS);
    }

    public static boolean fitsInInt(long value) {
        return Integer.MIN_VALUE <= value && Integer.MAX_VALUE >= value;
    }

    /**
     * A null time counts as 0 seconds and therefore fits.
     */
    public static boolean fileTimeFitsInInt(FileTime fitsInInt) {
        return fitsInInt(toEpochSeconds(fitsInInt));
    }

    public static FileTime fileTimeFromWindows(long ticks) {
        return FileTime.from(instantFromWindows(ticks));
    }

    public static Instant instantFromWindows(long ticks) {
        return instantFromWindowsDecimal(BigDecimal.valueOf(ticks));
    }

    public static Instant instantFromWindowsDecimal(BigDecimal ticks) {
        BigDecimal subtracted = ticks.add(windowsEpochOffset);
        // The remainder keeps the sign of the dividend. For example, 0 ticks gives second
        // -11644473600 with 0 nanos, and a shifted count of 15,000,001 gives second 1 and
        // 500,000,100 nanos.
        BigDecimal[] bigDecimalArr = subtracted.divideAndRemainder(hundredNanosPerSecondDec, mathContext);
        BigDecimal bigDecimal = bigDecimalArr[0];
        long longValueExact = bigDecimal.longValueExact();
        BigDecimal bigDecimal2 = bigDecimalArr[1];
        return Instant.ofEpochSecond(longValueExact, bigDecimal2.multiply(hundredDecimal).longValueExact());
    }

    public static long windowsTicks(FileTime time) {
        Instant instant = time.toInstant();
        return instantToWindowsTicks(instant);
    }

    public static long instantToWindowsTicks(Instant instant) {
        // Integer division by 100 truncates the nanos; for example, 1 s plus 250 ns becomes
        // 10,000,002 ticks before the epoch offset is added.
        BigDecimal add = BigDecimal.valueOf(instant.getEpochSecond()).multiply(hundredNanosPerSecondDec).add(BigDecimal.valueOf(instant.getNano() / 100));
        BigDecimal subtract = add.subtract(windowsEpochOffset);
        return subtract.longValueExact();
    }

    public static long toEpochSeconds(FileTime time) {
        if (time != null) {
            // Null maps to 0 rather than throwing.
            return time.to(TimeUnit.SECONDS);
        }
        return 0L;
    }
}
