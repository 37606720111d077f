/*
 * Describes a jUPnP action named Request that carries 27 input-only arguments. Argument names are
 * short, while the related state variable names are longer: p maps to playlist, r to reference,
 * name to rname, and each other single letter maps to variable_ plus that letter, such as a to
 * variable_a. getName returns a fixed literal and validate reports no errors, so the action is
 * defined entirely by the argument array.
 */
package actions;

import java.util.Collections;
import java.util.List;

import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.ActionArgument.Direction;

/**
 * Extends the library Action directly, and all behaviour comes from the constructor's argument
 * array and the two overrides below.
 */
public class RequestAction extends Action {

	/**
	 * Takes no parameters, so every instance declares the identical argument list, and adding or
	 * renaming an argument means editing the array below.
	 */
	public RequestAction() {
		// The array order is p, r, name, then a to o, q, and s to z. Counting p and r, every
		// lowercase letter a through z appears exactly once, giving 26 single-letter arguments
		// plus name. All are Direction.IN, so the action declares no output arguments. The name
		// passed here and the one returned by getName are separate literals and must stay in step.
		super("Request", new ActionArgument[] {
		    new ActionArgument("p", "playlist",
	                Direction.IN), new ActionArgument("r", "reference",
	                Direction.IN), new ActionArgument("name", "rname",
	                        Direction.IN), new ActionArgument("a", "variable_a",
	                                Direction.IN), new ActionArgument("b", "variable_b",
	                                        Direction.IN), new ActionArgument("c", "variable_c",
	                                                Direction.IN), new ActionArgument("d", "variable_d",
	                                                        Direction.IN), new ActionArgument("e", "variable_e",
	                                                                Direction.IN), new ActionArgument("f", "variable_f",
	                                                                        Direction.IN), new ActionArgument("g", "variable_g",
	                                                                                Direction.IN), new ActionArgument("h", "variable_h",
	                                                                                        Direction.IN), new ActionArgument("i", "variable_i",
	                                                                                                Direction.IN), new ActionArgument("j", "variable_j",
	                                                                                                        Direction.IN), new ActionArgument("k", "variable_k",
	                                                                                                                Direction.IN), new ActionArgument("l", "variable_l",
	                                                                                                                        Direction.IN), new ActionArgument("m", "variable_m",
	                                                                                                                                Direction.IN), new ActionArgument("n", "variable_n",
	                                                                                                                                        Direction.IN), new ActionArgument("o", "variable_o",
	                                                                                                                                                Direction.IN), new ActionArgument("q", "variable_q",
	                                                                                                                                                        Direction.IN), new ActionArgument("s", "variable_s",
	                                                                                                                                                                Direction.IN), new ActionArgument("t", "variable_t",
	                                                                                                                                                                        Direction.IN), new ActionArgument("u", "variable_u",
	                                                                                                                                                                                Direction.IN), new ActionArgument("v", "variable_v",
	                                                                                                                                                                                        Direction.IN), new ActionArgument("w", "variable_w",
	                                                                                                                                                                                                Direction.IN), new ActionArgument("x", "variable_x",
	                                                                                                                                                                                                        Direction.IN), new ActionArgument("y", "variable_y",
	                                                                                                                                                                                                                Direction.IN), new ActionArgument("z", "variable_z",
	                                                                                                                                                                                                                        Direction.IN) });
	}

	@Override
	public String getName() {
		// Overrides the inherited getter with a literal, so code reading getName sees Request even
		// if the constructor string changes.
		return "Request";
	}

	@Override
	public List validate() {
		// An empty list means no validation errors, so argument names and state variable
		// references are never checked here, however many are declared.
		return Collections.emptyList();
	}
}
