/*
 * Receives a computation's result through resumeWith and exposes the CoroutineContext it runs
 * under.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;

public interface Continuation
{
    public void resumeWith(Object result);
    public CoroutineContext getContext();
}
