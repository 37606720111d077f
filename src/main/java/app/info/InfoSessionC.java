package app.info;

/**
 * The settings a SyncProcessor keeps for its session, made by InfoSessions.create. No caller
 * reads a member of it, so it declares none.
 */
public class InfoSessionC {
}
