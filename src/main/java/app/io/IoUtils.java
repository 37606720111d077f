package app.io;

import java.io.Closeable;

import kotlin.ExceptionsKt;

public abstract class IoUtils {

  /**
   * Closes the given closeable. When a primary throwable is given, a failure while closing is
   * added to it as suppressed; otherwise the failure is rethrown.
   */
  public static final void closeQuietly(Closeable closeable, Throwable th) {
    // Any throwable escaping here, including a checked one from close when no primary is given, is
    // rethrown without being declared.
    try {
      if (closeable != null) {
        if (th == null) {
          closeable.close();
          return;
        }
        // A close failure must not mask the primary throwable, so it is attached to it as
        // suppressed.
        try {
          closeable.close();
        } catch (Throwable th2) {
          ExceptionsKt.addSuppressed(th, th2);
        }
      }
    } catch (Throwable th3) {
      throw sneakyThrow(th3);
    }
  }

  // Rethrows a checked throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
