package playlist2;

/**
 * The page that gets the BACK key first. Returns true when it consumed the press.
 */
public interface BackHandler {

    public boolean handleBackPressed();
}
