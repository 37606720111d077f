/*
 * Tracks the login endpoints, token, username and logged-in flag for one login service of a
 * TorleniaDevice. Construction stores the login and logout URIs and validates them. Later,
 * updateUris takes new logout and refresh URIs and a token, and setLoggedIn flips the flag that
 * isFullyHydrated reports. The client id and secret are read from the server entry of the owning
 * device's identity: the id from its subtitle and the secret from its title.
 */
package torlenia;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.ValidationError;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.QueryStateVariableAction;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.ServiceType;

public class LoginService extends TorleniaService {

    public URI loginUri;
    public URI logoutUri;
    public URI refreshUri;
    public String token;
    public String username;

    public boolean loggedIn = false;

    public LoginService(ServiceType serviceType, ServiceId serviceId, URI login, URI logout, String username, Action[] actions, StateVariable[] stateVariables) throws ValidationException {
        super(serviceType, serviceId, actions, stateVariables);
        this.loginUri = login;
        this.logoutUri = logout;
        // The refresh URI and the token start as null and are filled only by updateUris.
        this.refreshUri = null;
        this.token = null;
        this.username = username;

        // Validation runs after every field is assigned, since the rules read the service id and
        // both URIs.
        List<ValidationError> errors = validateThis();
        if (errors.size() > 0) {
            throw new ValidationException("Validation of device graph failed, call getErrors() on exception", errors);
        }
    }

    @Override
    public boolean isFullyHydrated() {
        // Hydrated exactly while logged in, which is what TorleniaDevice.isFullyHydrated relies on.
        return isLoggedIn();
    }

    public URI getLoginUri() {
        return loginUri;
    }

    public URI getLogoutUri() {
        return logoutUri;
    }

    public String getClientId() {
        // Returns null when the device identity has no server entry; getClientSecret follows the
        // same rule.
        return getDevice().getIdentity().getServer() != null ?
                getDevice().getIdentity().getServer().getSubtitle() : null;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getClientSecret() {
        return getDevice().getIdentity().getServer() != null ?
                getDevice().getIdentity().getServer().getTitle() : null;
    }

    @Override
    public Action getQueryStateVariableAction() {
        return new QueryStateVariableAction(this);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setLoginUri(URI loginUri) {
        this.loginUri = loginUri;
    }

    public void updateUris(String logoutUri, String refreshUri, String token) {
        // Each argument is optional, and null leaves that field unchanged. URI.create throws
        // IllegalArgumentException on bad syntax, and a logout URI set before a failing refresh
        // URI stays set.
        if (logoutUri != null) {
            this.logoutUri = URI.create(logoutUri);
        }
        if (refreshUri != null) {
            this.refreshUri = URI.create(refreshUri);
        }
        if (token != null) {
            this.token = token;
        }
    }

    @Override
    public String toString() {
        String s = "(" + getClass().getName() + ") ";
        s += "Base: " + getLoginUri();
        return s;
    }

    public List<ValidationError> validateThis() {
        List<ValidationError> errors = new ArrayList();

        // The id must start with Login: for example LoginNone or LoginBasic pass, while Auth adds
        // this error.
        if (getServiceId() == null || getServiceId().getId() == null || !getServiceId().getId().startsWith("Login")) {
            errors.add(new ValidationError(getClass(), "serviceId", "Service ID is required and needs to start with Login"));
        }

        // LoginNone is the only id allowed to omit the login and logout URIs.
        if (getLoginUri() == null && !"LoginNone".equals(getServiceId().getId())) {
            errors.add(new ValidationError(getClass(), "loginURI", "Login location is required"));
        }

        if (getLogoutUri() == null && !"LoginNone".equals(getServiceId().getId())) {
            errors.add(new ValidationError(getClass(), "logoutURI", "Logout location is required"));
        }

        return errors;
    }

}
