/*
 * An immutable row value, built by the caller and read when a row is bound. All three fields are
 * set once, in the constructor.
 */
package unnamed;

import com.softproduct.mylbw.model.ShopProduct;

/**
 * One row of the purchase list: a product with its store price (null when unknown) and whether it
 * is owned.
 */
public class ProductItem {
    public final ShopProduct product;
    public final String price;
    public final boolean owned;

    public ProductItem(ShopProduct product, String price, boolean owned) {
        this.product = product;
        this.price = price;
        this.owned = owned;
    }
}
