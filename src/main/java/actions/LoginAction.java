/*
 * Login action taking two inputs, username and password, each linked to a state variable of the
 * same name. validate always reports no errors, so the inherited checks are not run.
 */
package actions;

import java.util.Collections;
import java.util.List;

import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.ActionArgument.Direction;

public class LoginAction extends Action {

	public LoginAction() {
		super("Login", new ActionArgument[] {
		    new ActionArgument("username", "username",
	                Direction.IN), new ActionArgument("password", "password",
	                        Direction.IN) });
	}

	@Override
	public String getName() {
		return "Login";
	}

	@Override
	public List validate() {
		return Collections.emptyList();
	}
}
