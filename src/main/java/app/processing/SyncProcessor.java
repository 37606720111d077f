/*
 * Annotation processor that claims no annotations: process returns false every round, so the
 * annotations stay open to other processors. It holds a synchronized list and settings from
 * InfoSessions.create.
 */
package app.processing;

import app.info.InfoSessionC;
import app.info.InfoSessions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;

public class SyncProcessor
        extends AbstractProcessor {
    public final List items = Collections.synchronizedList(new ArrayList());
    public final InfoSessionC settings = InfoSessions.create();

    @Override
    public boolean process(Set annotations, RoundEnvironment roundEnv) {
        return false;
    }
}
