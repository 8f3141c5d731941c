package unnamed;

/**
 * A service of the app; App creates one and hands it out.
 */
public class Accounts {
}
