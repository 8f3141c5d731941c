/*
 * Holds the version and its document for the purchase screen and exposes the product list, a
 * loading flag and an error text as LiveData. The constructor looks up the version and document in
 * the library, throwing NullPointerException if either is missing, registers a shop listener, and
 * starts an asynchronous product query. Each time that query finishes or the shop reports a
 * change, the list is rebuilt from what the shop returns for this version, with price and purchase
 * state. onCleared removes the listener and disposes the query.
 */
package de.welralia.lookup.ui.fragment.purchase;

import android.app.Activity;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.ShopProduct;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import unnamed.ShopManager;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import unnamed.ProductQueryResult;
import unnamed.BackgroundScheduler;
import unnamed.MainThreadScheduler;
import androidx.lifecycle.MutableLiveData;
import unnamed.ProductItem;

public class VersionPurchaseViewModel extends ViewModel {

    private final Version version;
    private final Document document;

    /**
     * FALSE at start, TRUE while loadProducts waits, and back to FALSE on success or error.
     */
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(Boolean.FALSE);
    protected final CompositeDisposable disposables = new CompositeDisposable();
    private final MutableLiveData<List<ProductItem>> products = new MutableLiveData<>(Collections.emptyList());
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>(null);

    /**
     * Kept in a field so onCleared can remove the same instance that was added.
     */
    private final ShopManager.Listener changeListener;

    public VersionPurchaseViewModel(long versionId, SavedStateHandle savedStateHandle) {

        // Rebuilds the product list whenever the shop reports a change.
        changeListener = () -> VersionPurchaseViewModel.this.reloadProducts();

        Version version = App.getLibrary().getVersion(versionId);
        Objects.requireNonNull(version);
        this.version = version;

        Document document = App.getLibrary().getDocument(this.version.getDocumentId());
        Objects.requireNonNull(document);
        this.document = document;

        App.getShop().addListener(changeListener);

        loadProducts();
    }

    private void reloadProducts() {
        products.setValue(buildProductItems());
    }

    /**
     * The query result is not read; the list is rebuilt by asking the shop directly.
     */
    private void onProductsLoaded(ProductQueryResult products) {
        this.products.setValue(buildProductItems());
        loading.setValue(Boolean.FALSE);
    }

    private void onLoadError(Throwable t) {
        // getMessage may be null, which the fragment treats as no error and hides the error view.
        errorMessage.setValue(t.getMessage());
        loading.setValue(Boolean.FALSE);
    }

    private void loadProducts() {
        loading.setValue(Boolean.TRUE);

        // The query runs on the background scheduler and its result comes back on the main thread,
        // where setValue may be called.
        Disposable disposable = App.getShop().queryProducts(version.getVersionId())
                .subscribeOn(BackgroundScheduler.get()).observeOn(MainThreadScheduler.get())
                .subscribe(this::onProductsLoaded, this::onLoadError);

        disposables.add(disposable);
    }

    private List<ProductItem> buildProductItems() {
        ShopManager shop = App.getShop();
        List<ShopProduct> products = shop.getProducts(version.getVersionId());

        // A null list from the shop gives an empty product list.
        if (products == null) {
            return Collections.emptyList();
        }

        List<ProductItem> result = new ArrayList<>(products.size());

        for (ShopProduct product : products) {
            // Price and ownership are looked up by the lowercased id, e.g. "Book.Pro" becomes
            // "book.pro".
            String productId = product.getAppleProductId().toLowerCase();
            String price = shop.getPrice(productId);
            boolean owned = shop.isPurchased(productId);
            result.add(new ProductItem(product, price, owned));
        }

        return result;
    }

    LiveData<List<ProductItem>> getProducts() {
        return products;
    }

    LiveData<Boolean> getLoading() {
        return loading;
    }
    Version getVersion() {
        return version;
    }

    void purchase(Activity activity, String productId) {
        App.getShop().purchase(activity, productId);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Removes the listener before disposing the query so no further rebuilds are triggered.
        App.getShop().removeListener(changeListener);
        disposables.dispose();
    }

    Document getDocument() {
        return document;
    }

    LiveData<String> getErrorMessage() {
        return errorMessage;
    }
}
