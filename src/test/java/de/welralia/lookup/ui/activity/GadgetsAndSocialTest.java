/*
 * Robolectric tests of the sign-in screens: each opens the accounts activity from the library's
 * login button on a chosen pane, acts on it, and waits until the reader account or the server
 * shows the result. Activity controllers are kept in fields so closeScreens can destroy them after
 * each test and reset the static login system. The gadgets tests sign in with the OpenID provider
 * first, then build the gadgets screen from the intent the accounts activity started.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.api.impl.dto.SocialNet;

import de.welralia.lookup.App;
import de.welralia.lookup.AppTestCase;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.LoginSystem;
import unnamed.Settings;

/**
 * Social and RABRS sign-in, the privacy pane, the gadgets of the signed-in reader and the
 * accounts web page, against the stand-in's sign-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class GadgetsAndSocialTest extends AppTestCase {
    /**
     * The reader login the OpenID sign-in yields, also the key under which the server keeps that
     * reader's gadgets.
     */
    private static final String OPENID_READER = "openid.example.org-reader";

    private ActivityController<AccountsActivity> accounts;
    private ActivityController<GadgetsActivity> gadgets;

    /**
     * Settings.loginSystem is static, so without this reset a test that sets it would change the
     * next test's screens.
     */
    @After
    public void closeScreens() {
        Settings.loginSystem = LoginSystem.NONE;
        if (gadgets != null) gadgets.pause().stop().destroy();
        if (accounts != null) accounts.pause().stop().destroy();
    }

    /** Opens the accounts screen from the library's login button, on the given pane. */
    private AccountsActivity openAccounts(int pane) throws InterruptedException {
        // Reuses the inherited library controller when there is one, so repeated calls don't start
        // a second library.
        LibraryActivity library = controller != null ? controller.get() : startLibrary();
        // A previous accounts screen is destroyed before the next is built, since the browser test
        // opens the accounts screen twice.
        if (accounts != null) accounts.pause().stop().destroy();
        library.findViewById(R.id.actionbar_library_login).performClick();
        accounts = Robolectric.buildActivity(AccountsActivity.class, shadowOf(library).getNextStartedActivity()).setup();
        accounts.get().findViewById(pane).performClick();
        // Lets the pane switch finish so callers find the pane's views.
        idle();
        return accounts.get();
    }

    /** Signs in with the stand-in's OpenID provider, the last button of the provider grid. */
    private void signInWithOpenId() throws InterruptedException {
        RecyclerView grid = openAccounts(R.id.accounts_btn_reader).findViewById(R.id.accounts_reader_providers_grid);
        // Waits for the four providers to load, then lays the grid out, because a RecyclerView has
        // no child views before layout.
        waitFor(() -> grid.getAdapter().getItemCount() == 4);
        layout(grid);
        grid.getChildAt(3).performClick();
        // Sign-in completes later, so the reader account is polled.
        waitFor(() -> App.getReaderAccount().isLoggedIn());
    }

    /**
     * onCreate is called again on the same application instance, and the login and provider must
     * come through it unchanged.
     */
    @Test
    public void openIdProviderFromTheGridSignsTheReaderIn() throws InterruptedException {
        signInWithOpenId();
        assertEquals(OPENID_READER, App.getReaderAccount().getLogin());
        assertEquals("openid.example.org", App.getReaderAccount().getLoginProvider().getProviderId());
        assertTrue(accounts.get().findViewById(R.id.fragment_accounts_reader_account_section).isShown());
        // A new start of the app's process keeps the provider's sign-in.
        App.getInstance().onCreate();
        assertEquals(OPENID_READER, App.getReaderAccount().getLogin());
        assertEquals("openid.example.org", App.getReaderAccount().getLoginProvider().getProviderId());
    }

    @Test
    public void rabrsPageSignsTheReaderIn() throws Exception {
        // With RABRS as the login system the reader pane offers the RABRS button; closeScreens
        // sets it back to NONE.
        Settings.loginSystem = LoginSystem.RABRS;
        AccountsActivity screen = openAccounts(R.id.accounts_btn_reader);
        screen.findViewById(R.id.fragment_accounts_reader_login_rabrs_btn).performClick();
        waitFor(() -> screen.findViewById(R.id.web_view) != null);
        WebView page = screen.findViewById(R.id.web_view);
        // The user signs in on the page, which redirects back to the app.
        URL form = new URL(shadowOf(page).getLastLoadedUrl() + "&user=rabrs%40example.org");
        HttpURLConnection connection = (HttpURLConnection) form.openConnection();
        // Redirects are not followed so the Location header, the address back into the app, can be
        // read and handed to the web view client.
        connection.setInstanceFollowRedirects(false);
        String back = connection.getHeaderField("Location");
        // True means the client handles the return address itself instead of loading it in the
        // page.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back));
        waitFor(() -> App.getReaderAccount().isLoggedIn());
        assertEquals("rabrs@example.org", App.getReaderAccount().getLogin());
        assertEquals(SocialNet.RABRS, App.getReaderAccount().getLoginProvider().getType());
        assertTrue(findText(shownDialog().getWindow().getDecorView(), "The RABRS login was activated.") != null);
        // Running the looper lets the web view be removed from the screen.
        idle();
        assertEquals(null, screen.findViewById(R.id.web_view));
    }

    @Test
    public void privacyPaneShowsTheDownloadedFile() throws Exception {
        // The file is written in the app's files directory before the accounts screen opens, so
        // the pane finds it on first show.
        File downloaded = new File(App.getAppContext().getFilesDir(), "content/privacy_en.html");
        downloaded.getParentFile().mkdirs();
        Files.writeString(downloaded.toPath(), "<p>Privacy</p>");
        WebView view = openAccounts(R.id.accounts_btn_privacy).findViewById(R.id.privacy_webview);
        // An absolute path already starts with a slash, so the expected address has four slashes
        // after file:.
        assertEquals("file:///" + downloaded.getAbsolutePath(), shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void gadgetsOfTheReaderAreListedAndDisassociated() throws InterruptedException {
        // Two gadgets are put on the server before sign-in so the list loads both.
        server.putGadget(OPENID_READER, "ifv-1", "Tablet");
        server.putGadget(OPENID_READER, "ifv-2", "Phone");
        signInWithOpenId();
        // The login button in the signed-in section starts the gadgets screen for this account.
        accounts.get().findViewById(R.id.fragment_accounts_reader_login_button).performClick();
        gadgets = Robolectric.buildActivity(GadgetsActivity.class, shadowOf(accounts.get()).getNextStartedActivity()).setup();
        GadgetsActivity screen = gadgets.get();
        ListView list = screen.findViewById(R.id.activity_gadgets_associations);
        assertEquals("Devices of " + OPENID_READER, ((TextView) screen.findViewById(R.id.activity_gadgets_login)).getText().toString());
        // Waits for both rows and for the progress to hide; layout then gives the list child views
        // to click.
        waitFor(() -> list.getCount() == 2 && !screen.findViewById(R.id.activity_gadgets_progress).isShown());
        layout(list);
        // Clicking the first row asks to disassociate; confirming removes ifv-1 on the server,
        // leaving ifv-2.
        list.getChildAt(0).performClick();
        shownDialog().findViewById(R.id.dialog_alert_positive).performClick();
        waitFor(() -> list.getCount() == 1);
        assertEquals(Set.of("ifv-2"), server.getGadgets(OPENID_READER));
    }

    @Test
    public void accountsPageNamedByTheServerOpensInTheBrowser() throws InterruptedException {
        String page = server.getBaseUrl() + "accounts";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A resolve entry for a VIEW intent on the page's address gives the button an activity to
        // start.
        shadowOf(App.getAppContext().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        openAccounts(R.id.accounts_btn_reader);
        // The first open makes the service load the page's address; the pane is opened again once
        // it is known, so the button is built with it.
        waitFor(() -> App.getReaderService().getAccountsPage() != null);
        View button = openAccounts(R.id.accounts_btn_reader).findViewById(R.id.accounts_reader_accounts_page_button);
        button.performClick();
        Intent opened = shadowOf(accounts.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(page, opened.getDataString());
    }

    /** A reader load error (here a password changed elsewhere) shows and stops the progress. */
    @Test
    public void gadgetLoadErrorShowsAndStopsTheProgress() throws InterruptedException {
        signInWithOpenId();
        // The intent is queued with a wrong password; the screen built from it shows an error
        // dialog and must hide its progress.
        GadgetsActivity.start(accounts.get(), OPENID_READER, "stale", App.getReaderAccount().getLoginProvider(),
                GadgetsActivity.AccountType.READER);
        gadgets = Robolectric.buildActivity(GadgetsActivity.class, shadowOf(accounts.get()).getNextStartedActivity()).setup();
        waitFor(() -> shownDialog() != null);
        assertFalse(gadgets.get().findViewById(R.id.activity_gadgets_progress).isShown());
    }
}
