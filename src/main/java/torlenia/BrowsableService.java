/*
 * Represents a service reached through separate browse and search URIs. The constructor stores
 * both URIs and then runs validateThis, throwing ValidationException when a rule fails. A URI is
 * therefore required whenever the service has the matching action name. The service never reports
 * itself hydrated, and its toString shows only the browse URI.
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

public class BrowsableService extends TorleniaService {

    public URI browseUri;

    public URI searchUri;

    public BrowsableService(ServiceType serviceType, ServiceId serviceId, URI browse, URI search, Action[] actions, StateVariable[] stateVariables) throws ValidationException {
        super(serviceType, serviceId, actions, stateVariables);
        this.browseUri = browse;
        this.searchUri = search;

        // Runs after both fields are set, because validateThis reads them through the getters.
        List<ValidationError> errors = validateThis();
        if (errors.size() > 0) {
            throw new ValidationException("Validation of device graph failed, call getErrors() on exception", errors);
        }
    }

    @Override
    public boolean isFullyHydrated() {
        return false;
    }

    public URI getBrowseUri() {
        return browseUri;
    }

    public URI getSearchUri() {
        return searchUri;
    }

    @Override
    public Action getQueryStateVariableAction() {
        return new QueryStateVariableAction(this);
    }

    @Override
    public String toString() {
        String s = "(" + getClass().getName() + ") ";
        s += "Base: " + getBrowseUri();
        return s;
    }

    public List<ValidationError> validateThis() {
        List<ValidationError> errors = new ArrayList();

        // Example: with actions Browse and Search, a browse URI and no search URI, exactly one
        // error is reported, for searchURI; a service with neither action needs neither URI.
        if (getBrowseUri() == null && getAction("Browse") != null) {
            errors.add(new ValidationError(getClass(), "browseURI", "Browse location is required"));
        }

        if (getSearchUri() == null && getAction("Search") != null) {
            errors.add(new ValidationError(getClass(), "searchURI", "Search location is required"));
        }

        return errors;
    }

}
