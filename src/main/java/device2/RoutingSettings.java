/*
 * Declares routing settings: filter phase, input source, source choices and mute state.
 */
package device2;

import java.util.List;

public interface RoutingSettings extends Device2 {

    int getFilterPhase();

    int getInputSource();

    List getSourceOptions();

    boolean isMuted();

    void setInputSource(int source);

    void setMuted(boolean muted);
}
