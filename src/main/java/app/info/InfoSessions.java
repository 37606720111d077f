package app.info;

public abstract class InfoSessions {

    /**
     * Each call returns new settings; processors never share them.
     */
    public static InfoSessionC create() {
        return new InfoSessionC();
    }
}
