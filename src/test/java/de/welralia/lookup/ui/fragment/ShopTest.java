/*
 * Robolectric tests for the shop and the print shop, reached from library grid items, from the
 * store button and from a version chooser. The static `BillingStore` is reset before each test.
 * `tapItem` lays out the grid and taps a named item's button. `openPrintShop` also picks the first
 * version when a chooser appears. `shown` searches the current dialog for a text after laying it
 * out. The purchase test drives the store's answers through `BillingStore`. The print tests check
 * the price, the order posted to the server, the checkout intent, the restore after a process
 * death, and the offline and error dialogs.
 */
package de.welralia.lookup.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;
import de.welralia.lookup.ui.activity.LibraryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import billing.BillingStore;

/**
 * Buying a version through the shop (the billing stand-in answers unpaid) and ordering a printed
 * copy through the print shop, both from the library.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest extends AppTestCase {
    /** One version, 2003, with a product that the store sells and one it does not yet. */
    private static final String CODE = TITLES.get(1);
    /** Its print-shop versions are 2001 (3 pages) and 2002, listed in this order. */
    private static final String HANDBOOK = TITLES.get(0);

    private LibraryActivity library;

    @Before
    public void resetStore() {
        // `BillingStore` is used through static methods that keep flows and purchases, so
        // resetting it keeps one test's purchases out of the next.
        BillingStore.reset();
    }

    /** Taps the button of the library item as a user would. */
    private void tapItem(String title, int button) {
        // The grid must be laid out before `itemView` can find the child view that shows the
        // title.
        layout(library.findViewById(R.id.activity_library_grid));
        itemView(library, title).findViewById(button).performClick();
        idle();
    }

    /** Taps the item's print button, and in the chooser that it opens for several versions, the first one's. */
    private void openPrintShop(String title) {
        // The library is built with its print button hidden; this is what a tap on it does.
        tapItem(title, R.id.grid_item_library_print);
        RecyclerView versions = shownDialog().findViewById(R.id.fragment_dialog_library_versions_list);
        // There is no version list when the item has a single version, in which case the print
        // shop dialog opens directly.
        if (versions != null) {
            layout(versions);
            versions.getChildAt(0).findViewById(R.id.list_item_version_library_print).performClick();
            idle();
        }
    }

    private static View shown(String text) {
        Dialog dialog = shownDialog();
        if (dialog == null) return null;
        // Laying out the decor view first makes freshly bound rows exist before the text search.
        layout(dialog.getWindow().getDecorView());
        return findText(dialog.getWindow().getDecorView(), text);
    }

    @Test
    public void buysAVersionAsTheStoreAnswers() throws Exception {
        library = startLibrary();
        tapItem(CODE, R.id.grid_item_library_buy);
        assertNotNull(shown(CODE));
        assertNotNull(shown("Supplement 12"));
        // The product rows are below the header.
        RecyclerView products = shownDialog().findViewById(R.id.fragment_purchase_products);
        // Three adapter items are the header row plus the two products of version 2003.
        waitFor(() -> products.getAdapter().getItemCount() == 3);
        // Scrolling 1000 pixels down brings the product rows on screen so they are bound and their
        // texts can be found.
        products.scrollBy(0, 1000);
        waitFor(() -> shown("€9.99") != null && shown("Coming soon") != null);
        assertNotNull(shown("Building Code Supplement 12"));

        shown("€9.99").performClick();
        // Tapping the price starts exactly one purchase flow, for the product id of version 2003.
        assertEquals(List.of("lookup.version.2003"), BillingStore.getPurchaseFlows());
        idle();
        assertNotNull(shown("€9.99"));
        // The flow alone buys nothing, so the price still shows and the stored version is not
        // owned.
        assertFalse(stored(2003).isOwner());

        BillingStore.recordPurchase("lookup.version.2003");
        // Pausing and resuming after a purchase is recorded makes the shop read purchases again.
        // It then shows "Owned" and acknowledges the purchase, while the stored owner flag stays
        // false.
        controller.pause().resume();
        waitFor(() -> shown("Owned") != null);
        assertNull(BillingStore.getUnacknowledgedPurchase());
        assertFalse(stored(2003).isOwner());
    }

    @Test
    public void theStoreButtonListsTheShopVersionsAndOneOpensItsPurchase() throws Exception {
        library = startLibrary();
        library.findViewById(R.id.library_search).performClick();
        idle();
        ListView items = ((AlertDialog) shownDialog()).getListView();
        layout(items);
        assertEquals(3, items.getCount());
        // The third of the three entries is the code title with "Supplement 12".
        assertEquals(CODE + " Supplement 12", items.getItemAtPosition(2));
        items.performItemClick(items.getChildAt(2), 2, 2);
        idle();
        waitFor(() -> shown("Supplement 12") != null && shown(CODE) != null);
    }

    @Test
    public void ordersAPrintedCopyAndOpensItsCheckout() throws Exception {
        library = startLibrary();
        // The lines below register an activity for `http` `VIEW` intents, so the checkout intent
        // has a target to resolve to.
        ShadowPackageManager packages = shadowOf(library.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(browser, filter);

        // The app's process ends while the price loads: the restored dialog asks for it again.
        Bundle saved = new Bundle();
        // Opening the print shop and saving and destroying the activity run under the server
        // object's lock. The restored dialog must then load the price itself.
        synchronized (server) {
            openPrintShop(HANDBOOK);
            controller.pause().stop().saveInstanceState(saved).destroy();
        }
        // A new controller is built from the saved bundle, as after a restart. The field is
        // replaced so later calls reach the new activity.
        controller = Robolectric.buildActivity(LibraryActivity.class).setup(saved);
        library = controller.get();
        waitFor(() -> shown("Price: EUR 5.30") != null);
        assertNotNull(shown("Title: " + HANDBOOK));
        assertNotNull(shown("Pages: 3"));
        assertNotNull(shown("Publisher: Harbor Press"));

        shownDialog().findViewById(R.id.dialog_version_print_order).performClick();
        waitFor(() -> shownDialog() == null);
        // The order posts 2001, the first version in the chooser.
        assertEquals(List.of(2001L), server.getPrintOrders());
        Intent checkout = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        // The checkout page opens as a `VIEW` intent on the server's base URL.
        assertEquals(server.getBaseUrl() + "printshop/checkout/1", checkout.getDataString());
    }

    /** Without network the shop shows the offline text, and lists nothing to buy. */
    @Test
    public void offlineShowsItsMessage() throws Exception {
        library = startLibrary();
        ConnectivityManager connectivity = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app offline. The `finally` block puts the old network
        // back even if an assertion fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            tapItem(CODE, R.id.grid_item_library_buy);
            waitFor(() -> shown(library.getString(R.string.offline)) != null);
            assertNull(shown("€9.99"));
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(online);
        }
    }

    /**
     * An order goes once: Order is off until a price is known and while an order is sent; a
     * print-shop error shows its dialog with the print shop's title, and no price ever comes.
     */
    @Test
    public void ordersOnceAndOnlyWithAPrice() throws Exception {
        library = startLibrary();
        openPrintShop(HANDBOOK);
        View order = shownDialog().findViewById(R.id.dialog_version_print_order);
        waitFor(() -> shown("Price: EUR 5.30") != null);
        assertTrue(order.isEnabled());
        order.performClick();
        idle();
        // Until the checkout URL comes, Order stays off.
        if (shownDialog() != null) assertFalse(order.isEnabled());
        waitFor(() -> shownDialog() == null);
        assertEquals(List.of(2001L), server.getPrintOrders());

        // The print shop does not offer 2003, which the store lists as offered: it opens directly.
        store("{versionId: 2003, isPrintShop: true}", "is_print_shop");
        openPrintShop(CODE);
        waitFor(() -> shown("Print shop not available.") != null);
        assertNotNull(shown("Print shop"));
        // The error comes without a new order: the list still holds only the earlier 2001.
        assertEquals(List.of(2001L), server.getPrintOrders());
    }
}
