package torlenia;

import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.QueryStateVariableAction;
import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.ServiceType;

/**
 * Service of the in-memory Torlenia device tree. Its actions are sent as HTTP GET requests by the
 * Torlenia callbacks, not through UPnP control.
 */
public class TorleniaService extends Service<TorleniaDevice, TorleniaService> {

    public TorleniaService(ServiceType serviceType, ServiceId serviceId, Action[] actions, StateVariable[] stateVariables) throws ValidationException {
        super(serviceType, serviceId, actions, stateVariables);
    }

    /**
     * A plain service never makes its device count as hydrated.
     */
    public boolean isFullyHydrated() {
        return false;
    }

    @Override
    public Action getQueryStateVariableAction() {
        return new QueryStateVariableAction(this);
    }
}
