/*
 * Lists the error kinds for Torlenia requests, each carrying a short human-readable message.
 */
package torlenia;

public enum TorleniaError {

    MALFORMATED_URL("malformated url"),
    NO_HEADERS("no headers"),
    NO_SERVICE("service is missing"),
    INVALID_SERVICE("service is invalid"),
    BAD_AUTHORIZATION("bad authorization format"),
    REQUEST_RESPONSE("request response"),
    REQUEST_RESPONSE_BODY("request response body"),
    REQUEST_RESPONSE_JSON("request response json"),
    EXCEPTION_JSON("exception json"),
    SUCCESS_FAILED("success call returned false"),
    TORLENIA_API("torlenia api"),
    SERVICE_INVALID_CREDENTIALS("invalid credentials");

    public static TorleniaError[] all() {
        // Returns a new array on each call with all twelve constants in declaration order; a new
        // constant must also be listed here, or all() will leave it out.
        return new TorleniaError[]{
                MALFORMATED_URL,
                NO_HEADERS,
                NO_SERVICE,
                INVALID_SERVICE,
                BAD_AUTHORIZATION,
                REQUEST_RESPONSE,
                REQUEST_RESPONSE_BODY,
                REQUEST_RESPONSE_JSON,
                EXCEPTION_JSON,
                SUCCESS_FAILED,
                TORLENIA_API,
                SERVICE_INVALID_CREDENTIALS,
        };
    }

    /**
     * Assigned only in the constructor, from each constant's argument.
     */
    public String message;

    private TorleniaError(String message) {
        this.message = message;
    }

}
