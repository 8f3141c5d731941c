/*
 * Callbacks for account changes that can alter which account panes exist.
 */
package unnamed;

/**
 * Told when the accounts change in a way that may change which account panes are available.
 */
public interface AccountsListener {
    void onAccountChanged();

    void onAccountsUpdated();
}
