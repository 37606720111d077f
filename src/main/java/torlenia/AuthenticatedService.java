/*
 * Holds an authentication endpoint plus per-session state, and uses them to sign outgoing
 * requests. setSession stores the username and clock offset. createAuthHeader then combines them
 * with getSecret into an MD5 hex digest wrapped in a Basic header. createSignedPayload uses the
 * same secret to attach a digest to an arbitrary payload, and toHex is the byte-to-hex step shared
 * by both digests. The constructor runs validateThis, so an instance can only exist with a
 * non-null authUri.
 */
package torlenia;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jupnp.model.ValidationError;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.QueryStateVariableAction;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.ServiceType;
import org.json.JSONArray;

public class AuthenticatedService extends TorleniaService {

    public URI authUri;
    /**
     * Seconds added to the local Unix time in createAuthHeader; zero until setSession sets it.
     */
    public long timeOffset = 0;
    public long serverTimestamp = 0;
    /**
     * Null until setSession is called; String.format then writes the text null into both the
     * digest input and the header.
     */
    public String username = null;

    public AuthenticatedService(ServiceType serviceType, ServiceId serviceId, URI authenticatedUri, Action[] actions, StateVariable[] stateVariables) throws ValidationException {
        super(serviceType, serviceId, actions, stateVariables);
        this.authUri = authenticatedUri;

        List<ValidationError> errors = validateThis();
        if (errors.size() > 0) {
            throw new ValidationException("Validation of device graph failed, call getErrors() on exception", errors);
        }
    }

    @Override
    public boolean isFullyHydrated() {
        // Always false, so this service never makes a TorleniaDevice count as hydrated.
        return false;
    }

    public URI getAuthUri() {
        return authUri;
    }

    // "Basic " + base64("<username>:" + md5hex(username + secret + offset-corrected unix time))
    public String createAuthHeader() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Example: a local time of 1000 s and a timeOffset of 5 give 1005 as the last part of the
        // digest input.
        long timestamp = System.currentTimeMillis() / 1000L;

        String s = String.format(Locale.US, "%s%s%d", username, getSecret(), timestamp + timeOffset);

        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] digest = messageDigest.digest(s.getBytes("UTF-8"));
        String auth = toHex(digest);
        String auth_str = String.format(Locale.US, "%s:%s", username, auth);
        // NO_WRAP keeps the encoded credentials on one line, as a single header value requires.
        String encoded = Base64.encodeToString(auth_str.getBytes("UTF-8"), Base64.NO_WRAP);

        return "Basic " + encoded;
    }

    public String createSignedPayload(String payload) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // The digest covers the secret and the payload joined by a colon, while the payload itself
        // goes unchanged into the first array element.
        String s = String.format(Locale.US, "%s:%s", getSecret(), payload);

        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] digest = messageDigest.digest(s.getBytes("UTF-8"));
        String data = toHex(digest);

        JSONArray array = new JSONArray();
        array.put(payload);
        array.put(data);

        // URL_SAFE with no padding or wrapping gives a single token of URL-safe characters with no
        // trailing padding.
        return Base64.encodeToString(array.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public String getSecret() {
        return "TORLENIA_SECRET_PLACEHOLDER";
    }

    public void setSession(long serverTimestamp, long timeOffset, String username) {
        this.serverTimestamp = serverTimestamp;
        this.timeOffset = timeOffset;
        this.username = username;
    }

    @Override
    public Action getQueryStateVariableAction() {
        return new QueryStateVariableAction(this);
    }

    public List<ValidationError> validateThis() {
        List<ValidationError> errors = new ArrayList();

        if (getAuthUri() == null) {
            errors.add(new ValidationError(getClass(), "authURI", "Authentication location is required"));
        }

        return errors;
    }

    public static String toHex(byte[] bytes) throws UnsupportedEncodingException {
        byte[] hexArray = "0123456789abcdef".getBytes("UTF-8");
        byte[] hexChars = new byte[bytes.length * 2];
        int v;
        for ( int j = 0, o=0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns signed bytes into 0..255: byte 0xAF (-81) gives v = 175, so
            // the high index is 10 ('a') and the low index is 15 ('f'); without it, >>> on a
            // negative int gives an index far out of range.
            v = bytes[j] & 0xFF;
            hexChars[o++] = hexArray[v >>> 4];
            hexChars[o++] = hexArray[v & 0x0F];
        }
        return new String(hexChars, "UTF-8");
    }
}
