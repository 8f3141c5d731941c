package unnamed;

/**
 * An item that the shop's server lists for purchase.
 */
public class ShopItem {
}
