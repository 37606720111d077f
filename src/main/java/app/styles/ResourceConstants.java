package app.styles;

/**
 * Names looked up at run time. DEFAULT_NAME, when set, is the host whose address PacketParser
 * gives to packets from its one fixed MAC; it stays null, which leaves every sender address as
 * received.
 */
public class ResourceConstants {
    public static String DEFAULT_NAME;
}
