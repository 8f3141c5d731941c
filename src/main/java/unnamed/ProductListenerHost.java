/*
 * Declares only the callback interface through which shop-server answers arrive. Errors come in
 * three forms: for the whole request, for one version's product list (by numeric id), or by a
 * string id.
 */
package unnamed;

import com.softproduct.mylbw.api.impl.dto.ReceiptDTO;
import com.softproduct.mylbw.model.ShopProduct;

import java.util.List;

/**
 * Tells its listeners the answers of the shop's server: products per version, shop items,
 * receipts of purchases and errors.
 */
public interface ProductListenerHost {

    interface ProductListener {
        void onProductsLoaded(long id, List<ShopProduct> list);

        void onError(ErrorInfo errorInfo);

        void onReceipt(ReceiptDTO receiptDTO);

        void onProductError(long id, ErrorInfo errorInfo);

        void onItemsLoaded(List<ShopItem> list);

        void onFailure(String id, ErrorInfo errorInfo);
    }
}
