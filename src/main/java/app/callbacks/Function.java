package app.callbacks;

/**
 * One-argument form; argument and result are both untyped Objects.
 */
public interface Function extends kotlin.Function {
    Object invoke(Object argument);
}
