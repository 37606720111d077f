/*
 * Logout action with no declared arguments. Its name is a fixed literal, and validation always
 * returns an empty list.
 */
package actions;

import java.util.Collections;
import java.util.List;

import org.jupnp.model.meta.Action;

public class LogoutAction extends Action {

	public LogoutAction() {
		super("Logout", null);
	}

	@Override
	public String getName() {
		return "Logout";
	}

	@Override
	public List validate() {
		return Collections.emptyList();
	}
}
