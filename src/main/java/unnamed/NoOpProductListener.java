/*
 * Product listener whose every callback is empty, so it can be registered where no reaction is
 * needed, or subclassed to override only the events that matter.
 */
package unnamed;

import com.softproduct.mylbw.api.impl.dto.ReceiptDTO;
import com.softproduct.mylbw.model.ShopProduct;

import java.util.List;

public class NoOpProductListener implements ProductListenerHost.ProductListener {
    @Override
    public void onProductsLoaded(long id, List<ShopProduct> list) {
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
    }

    @Override
    public void onReceipt(ReceiptDTO receiptDTO) {
    }

    @Override
    public void onProductError(long id, ErrorInfo errorInfo) {
    }

    @Override
    public void onItemsLoaded(List<ShopItem> list) {
    }

    @Override
    public void onFailure(String id, ErrorInfo errorInfo) {
    }
}
