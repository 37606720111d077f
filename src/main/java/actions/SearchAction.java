/*
 * Search action with two inputs: argument q is linked to state variable query, and t to scope.
 * Validation always returns an empty error list, so the inherited checks are skipped.
 */
package actions;

import java.util.Collections;
import java.util.List;

import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.ActionArgument.Direction;

public class SearchAction extends Action {

    public SearchAction() {
        super("Search", new ActionArgument[]{
                new ActionArgument<>("q", "query",
                        Direction.IN), new ActionArgument<>("t", "scope",
                Direction.IN)});
    }

    @Override
    public String getName() {
        return "Search";
    }

    @Override
    public List validate() {
        return Collections.emptyList();
    }
}
