package unnamed;

/**
 * The answer to ShopManager.queryProducts: the shop then holds the version's products with their
 * prices and ownership.
 */
public class ProductQueryResult {
}
