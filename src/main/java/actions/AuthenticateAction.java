/*
 * jUPnP action metadata for Authenticate with six input arguments: device, name, version, locale,
 * salt and signature. Each argument is linked to a state variable of the same name. getName
 * returns a fixed literal, and validate reports no errors, so the inherited checks never run.
 */
package actions;

import java.util.Collections;
import java.util.List;

import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.ActionArgument.Direction;

public class AuthenticateAction extends Action {

	public AuthenticateAction() {
		super("Authenticate", new ActionArgument[] {
		    new ActionArgument("device", "device",
	                Direction.IN), new ActionArgument("name", "name",
	                		Direction.IN), new ActionArgument("version",
	                				"version", Direction.IN), new ActionArgument("locale",
	                						"locale", Direction.IN), new ActionArgument("salt", "salt",
	                								Direction.IN), new ActionArgument("signature", "signature",
	                										Direction.IN) });
	}

	@Override
	public String getName() {
		return "Authenticate";
	}

	@Override
	public List validate() {
		return Collections.emptyList();
	}
}
