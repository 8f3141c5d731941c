/*
 * Shows an accounts screen with three panes: pak accounts, reader accounts and privacy. All three
 * are fragments already in the layout and are switched by hiding and showing them. The user picks
 * a pane from a radio group, where the layout has one, or from a right-side sliding drawer; both
 * routes end in showFragment, which records selectedFragmentResId and syncs the title and radio
 * check. The pak pane is available only when access is AVAILABLE, or READER_REQUIRED with a
 * logged-in reader. An accounts listener re-checks this on each change and falls back to the
 * default pane. The selected pane is saved and restored across recreation.
 */
package de.welralia.lookup.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.feuertrutz.brandschutzatlas.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.base.BaseActivity;

import java.util.Objects;

import unnamed.AccessState;
import unnamed.AccountsListener;
import unnamed.Settings;

public class AccountsActivity extends BaseActivity {

    private SlidingMenu slidingMenu;

    private TextView actionBarTitle;
    private View actionBarDrawerButton;
    private View actionBarBack;

    private RadioGroup radioGroup;

    private View pakMenu;
    private View readerMenu;
    private View privacyMenu;

    private RadioButton pakButton;
    private RadioButton readerButton;
    private RadioButton privacyButton;

    /**
     * Starts at 0, which matches no pane id, so the first showFragment call never returns early.
     */
    private int selectedFragmentResId;

    /**
     * Method references are kept in fields so one listener object is reused for every view.
     */
    private final View.OnClickListener menuToggleListener = this::toggleMenu;
    private final View.OnClickListener menuItemListener = this::onMenuItemClick;
    /**
     * Both an account change and an accounts update lead to the same availability re-check.
     */
    private final AccountsListener accountsListener = new AccountsListener() {
        @Override
        public void onAccountChanged() {
            onAccountsChanged();
        }

        @Override
        public void onAccountsUpdated() {
            onAccountsChanged();
        }
    };


    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        // bindViews reads its views from this custom action bar view, so it must be set before
        // bindViews runs.
        requireActionBar().setCustomView(R.layout.view_actionbar_accounts);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Delegate all result resolving to the account manager.
        App.getAccountsManager().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Fragment readerFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_reader_accounts);
        // Back first pops the reader pane's own child back stack; only when that is empty or the
        // pane is hidden does it leave for the library.
        if (readerFragment != null && readerFragment.isVisible() && readerFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            // Go back inside the reader accounts fragment.
            readerFragment.getChildFragmentManager().popBackStack();
        } else {
            // Does not call super, so this activity is not finished directly; CLEAR_TOP removes it
            // when a LibraryActivity sits below it in the task.
            Intent intent = new Intent(this, LibraryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        // The sliding menu must exist before bindViews, which looks up the drawer items inside it.
        setupSlidingMenu();
        bindViews();
        initViews(savedInstanceState);
        // Registered after the initial pane is shown and removed in onDestroy, so account
        // callbacks only reach a fully set-up screen.
        App.getAccountsManager().addAccountsListener(accountsListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getAccountsManager().removeAccountsListener(accountsListener);
    }

    /**
     * Maps each radio button to its pane; any other view leaves resId at -1 and nothing changes.
     */
    public void onRadioButtonClick(View view) {
        // Find out which radiobutton was clicked.
        int resId = -1;
        switch (view.getId()) {
            case R.id.accounts_btn_privacy:
                resId = R.id.fragment_privacy;
                break;
            case R.id.accounts_btn_pak:
                resId = R.id.fragment_pak_accounts;
                break;
            case R.id.accounts_btn_reader:
                resId = R.id.fragment_reader_accounts;
                break;
        }
        if (resId < 0) {
            return;
        }
        showFragment(resId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by showInitialFragment when the activity is recreated.
        outState.putInt("STATE_SELECTED_FRAGMENT_RES_ID", selectedFragmentResId);
    }

    private void setupSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setSlidingEnabled(true);
        slidingMenu.setTouchModeAbove(2);
        slidingMenu.setBehindWidthRes(R.dimen.sliding_menu_width);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setMenu(R.layout.layout_accounts_drawer_right);
    }

    /**
     * The drawer button and radio group may be absent from a layout, so later code checks them for
     * null; the radio buttons are only touched when the group exists.
     */
    private void bindViews() {
        View actionBarView = requireActionBar().getCustomView();

        actionBarBack = actionBarView.findViewById(R.id.actionbar_accounts_back);
        actionBarTitle = actionBarView.findViewById(R.id.actionbar_accounts_title);
        actionBarDrawerButton = actionBarView.findViewById(R.id.actionbar_accounts_right_drawer);

        radioGroup = findViewById(R.id.accounts_radiogroup);
        pakButton = findViewById(R.id.accounts_btn_pak);
        readerButton = findViewById(R.id.accounts_btn_reader);
        privacyButton = findViewById(R.id.accounts_btn_privacy);

        pakMenu = slidingMenu.findViewById(R.id.accounts_menu_pak);
        readerMenu = slidingMenu.findViewById(R.id.accounts_menu_reader);
        privacyMenu = slidingMenu.findViewById(R.id.accounts_menu_privacy);
    }

    /**
     * The pak pane is preferred when available, otherwise the reader pane is shown.
     */
    private int getDefaultFragmentId() {
        int fragmentResId;
        if (isAccountAvailable()) {
            fragmentResId = R.id.fragment_pak_accounts;
        } else {
            fragmentResId = R.id.fragment_reader_accounts;
        }
        return fragmentResId;
    }

    /**
     * All three pane fragments must be in the layout, or requireNonNull throws; hiding them all
     * leaves only the pane that showFragment then shows.
     */
    private void hideFragments() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment pakFragment = Objects.requireNonNull(fragmentManager.findFragmentById(R.id.fragment_pak_accounts));
        final Fragment readerFragment = Objects.requireNonNull(fragmentManager.findFragmentById(R.id.fragment_reader_accounts));
        final Fragment privacyFragment = Objects.requireNonNull(fragmentManager.findFragmentById(R.id.fragment_privacy));
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(pakFragment);
        fragmentTransaction.hide(readerFragment);
        fragmentTransaction.hide(privacyFragment);
        fragmentTransaction.commit();
    }

    /**
     * Example: a saved pak pane after the reader logged out under READER_REQUIRED fails
     * isFragmentAvailable, so the reader pane is shown instead.
     */
    private void showInitialFragment(Bundle savedInstanceState) {
        hideFragments();
        final int defaultFragmentId = getDefaultFragmentId();
        int fragmentResId;
        if (savedInstanceState == null) {
            fragmentResId = defaultFragmentId;
        } else {
            // A missing key, or a pane that is no longer available, falls back to the default pane.
            fragmentResId = savedInstanceState.getInt("STATE_SELECTED_FRAGMENT_RES_ID", defaultFragmentId);
            if (!isFragmentAvailable(fragmentResId)) {
                fragmentResId = defaultFragmentId;
            }
        }
        showFragment(fragmentResId);
    }

    private void initViews(Bundle savedInstanceState) {
        // The action bar back button behaves the same as the system back key.
        actionBarBack.setOnClickListener(this::onBackButtonClick);
        if (actionBarDrawerButton != null) {
            actionBarDrawerButton.setOnClickListener(menuToggleListener);
        }
        if (radioGroup != null) {
            updateRadioVisibility();
        }
        pakMenu.setOnClickListener(menuItemListener);
        readerMenu.setOnClickListener(menuItemListener);
        privacyMenu.setOnClickListener(menuItemListener);
        updateMenuVisibility();
        // Set the fragment onscreen.
        showInitialFragment(savedInstanceState);
    }

    /**
     * Only the three pane ids are valid here; any other id, including 0, throws.
     */
    private boolean isFragmentAvailable(int fragmentResId) {
        boolean available;
        switch (fragmentResId) {
            case R.id.fragment_pak_accounts:
                available = isAccountAvailable();
                break;
            case R.id.fragment_reader_accounts:
            case R.id.fragment_privacy:
                available = true;
                break;
            default:
                throw new IllegalArgumentException("invalid fragment type for the accounts page.");
        }
        return available;
    }

    private boolean isAccountAvailable() {
        // Reads the global access state from Settings at each call, so the result can change
        // between calls.
        AccessState accessState = Settings.accessState;
        return (accessState == AccessState.AVAILABLE)
                || (accessState == AccessState.READER_REQUIRED && App.getAccountsManager().isReaderLoggedIn());
    }

    private void onBackButtonClick(View view) {
        onBackPressed();
    }

    private void toggleMenu(View view) {
        boolean open = slidingMenu.isMenuShowing();
        if (open) {
            slidingMenu.showContent();
        } else {
            slidingMenu.showMenu();
        }
    }

    private void onMenuItemClick(View view) {
        // The drawer closes before the pane switch, even when the chosen pane is already shown.
        slidingMenu.showContent();
        final int fragmentResId;
        switch (view.getId()) {
            case R.id.accounts_menu_pak:
                fragmentResId = R.id.fragment_pak_accounts;
                break;
            case R.id.accounts_menu_reader:
                fragmentResId = R.id.fragment_reader_accounts;
                break;
            case R.id.accounts_menu_privacy:
                fragmentResId = R.id.fragment_privacy;
                break;
            default:
                return;
        }
        showFragment(fragmentResId);
    }

    /**
     * The pak drawer item follows account availability; the reader and privacy items are always
     * shown.
     */
    private void updateMenuVisibility() {
        final boolean availablePak = isAccountAvailable();
        int totalAvailable = 0;
        if (!availablePak) {
            pakMenu.setVisibility(View.GONE);
            totalAvailable += 2;
        } else {
            pakMenu.setVisibility(View.VISIBLE);
            ++totalAvailable;
        }
        readerMenu.setVisibility(View.VISIBLE);
        ++totalAvailable;
        privacyMenu.setVisibility(View.VISIBLE);
        ++totalAvailable;
        if (totalAvailable < 2 && actionBarDrawerButton != null) {
            // If only one item available, hide the drawer button.
            actionBarDrawerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors updateMenuVisibility for the radio buttons; callers run it only when radioGroup
     * exists.
     */
    private void updateRadioVisibility() {
        final boolean availablePak = isAccountAvailable();
        int totalAvailable = 0;
        if (!availablePak) {
            pakButton.setVisibility(View.GONE);
            totalAvailable += 2;
        } else {
            pakButton.setVisibility(View.VISIBLE);
            ++totalAvailable;
        }
        readerButton.setVisibility(View.VISIBLE);
        ++totalAvailable;
        privacyButton.setVisibility(View.VISIBLE);
        ++totalAvailable;
        if (totalAvailable < 2) {
            // There should atleast be 2 items in the selection.
            radioGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Example: switching from reader to privacy hides the reader pane and shows privacy in one
     * transaction, then stores the privacy id and updates the title and radio check.
     */
    private void showFragment(int resId) {
        if (resId == selectedFragmentResId) {
            // The fragment is already shown.
            return;
        }
        // Show new fragment.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Throws when the target pane is missing from the layout.
        final Fragment fragment = Objects.requireNonNull(fragmentManager.findFragmentById(resId));
        // Hide old fragment.
        final Fragment oldFragment = fragmentManager.findFragmentById(selectedFragmentResId);
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (oldFragment != null) {
            fragmentTransaction.hide(oldFragment);
        }
        fragmentTransaction.show(fragment);
        fragmentTransaction.commit();
        // Preserve the selected fragment id.
        selectedFragmentResId = resId;
        updateTitle(resId);
    }

    public void onAccountsChanged() {
        // If the shown pane is no longer available, for example pak after the reader logs out, it
        // switches to the default pane before refreshing the drawer and radios.
        final boolean available = isFragmentAvailable(selectedFragmentResId);
        if (!available) {
            showFragment(getDefaultFragmentId());
        }
        updateMenuVisibility();
        if (radioGroup != null) {
            updateRadioVisibility();
        }
    }

    /**
     * Maps a pane to its title and radio button. The check is applied only when it differs, so an
     * already checked button is not checked again; an unknown id leaves the title unchanged.
     */
    private void updateTitle(int fragmentResId) {
        int radioButtonResId = -1;
        switch (fragmentResId) {
            case R.id.fragment_privacy:
                radioButtonResId = R.id.accounts_btn_privacy;
                actionBarTitle.setText(R.string.accounts_privacy);
                break;
            case R.id.fragment_pak_accounts:
                radioButtonResId = R.id.accounts_btn_pak;
                actionBarTitle.setText(R.string.accounts_pak_title);
                break;
            case R.id.fragment_reader_accounts:
                radioButtonResId = R.id.accounts_btn_reader;
                actionBarTitle.setText(R.string.accounts_reader_title);
        }
        if (fragmentResId > 0) {
            if (radioGroup != null && radioGroup.getCheckedRadioButtonId() != radioButtonResId) {
                radioGroup.check(radioButtonResId);
            }
        }
    }
}
