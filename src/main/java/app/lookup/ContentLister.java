package app.lookup;

import java.io.Serializable;
import java.util.List;

import api.QueryContext;

/**
 * An interface for a content lister.
 */
public interface ContentLister extends Serializable {

    /**
     * The raw list type leaves callers to cast each element.
     */
    List findAll(QueryContext context, Class cls);
}
