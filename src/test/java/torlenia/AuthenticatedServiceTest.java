/*
 * Checks that AuthenticatedService builds a one-line Basic header whose decoded user is the
 * session token and whose password is the hex MD5 of token, secret and a shifted Unix time.
 */
package torlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;
import java.net.URI;
import java.security.MessageDigest;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDAServiceType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthenticatedServiceTest {

    @Test
    public void authHeaderIsOneLineSignedWithTheSessionToken() throws Exception {
        AuthenticatedService service = new AuthenticatedService(new UDAServiceType("Authenticate", 1),
                new UDAServiceId("Authenticate"), URI.create("http://127.0.0.1:8089/authentication"), null, null);
        // One year in seconds; the expected time below adds the same amount to the local clock, so
        // a header signed without this offset would match none of the candidates.
        long offset = 3600L * 24 * 365;
        // Token of 49 characters: "token:hash" is 82 bytes, 112 Base64 characters, past the 76 at
        // which Base64.DEFAULT breaks lines.
        service.setSession(0, offset, "a-session-token-long-enough-to-wrap-a-base64-line");

        String header = service.createAuthHeader();
        long now = System.currentTimeMillis() / 1000L + offset;

        assertTrue(header, header.startsWith("Basic ") && !header.contains("\n"));
        String[] userAndHash = new String(Base64.decode(header.substring(6), Base64.DEFAULT), "UTF-8").split(":");
        assertEquals("a-session-token-long-enough-to-wrap-a-base64-line", userAndHash[0]);
        boolean matches = false;
        // One second either side, since the header was signed at a clock reading that may fall in
        // another second.
        for (long t = now - 1; t <= now + 1; t++) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((userAndHash[0] + service.getSecret() + t).getBytes("UTF-8"));
            matches |= AuthenticatedService.toHex(md5).equals(userAndHash[1]);
        }
        assertTrue(matches);
    }
}
