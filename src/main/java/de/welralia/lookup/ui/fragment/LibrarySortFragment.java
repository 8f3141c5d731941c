/*
 * Lets the user change how the library is sorted, using two switches and a radio group in a
 * dialog. Each change reads the current rules int from DeviceUtils, changes one part through
 * SortRules and writes the whole value back at once. There is no apply step, so changes persist
 * even if the dialog is just closed. onViewCreated preselects every control from the stored rules
 * before attaching the listeners, so the preselection writes nothing. The dismiss listener lives
 * only in its field; attachListener lets a host reconnect it to an instance found by TAG.
 */
package de.welralia.lookup.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.ui.fragment.base.BaseDialogFragment;

import unnamed.DeviceUtils;
import unnamed.SortRules;

public class LibrarySortFragment extends BaseDialogFragment implements View.OnClickListener {
    public interface LibrarySortDismissListener {
        void onDismissed();
    }

    public static final String TAG = LibrarySortFragment.class.getSimpleName();

    /**
     * @param listener    dismiss listener
     * @param fm          fragment manager
     * @return {@code true} if attached, {@code false} other wise
     */
    public static boolean attachListener(LibrarySortDismissListener listener, FragmentManager fm) {
        // Finds the dialog only if it was added with TAG as its tag.
        final Fragment currentFragment = fm.findFragmentByTag(TAG);
        if (currentFragment instanceof LibrarySortFragment) {
            ((LibrarySortFragment) currentFragment).setDismissListener(listener);
            return true;
        }
        return false;
    }

    public static LibrarySortFragment newInstance(LibrarySortDismissListener dismissListener) {
        final LibrarySortFragment librarySortFragment = new LibrarySortFragment();
        librarySortFragment.setDismissListener(dismissListener);
        return librarySortFragment;
    }

    LibrarySortDismissListener dismissListener;

    // On change listeners
    private RadioGroup.OnCheckedChangeListener groupListener = (group, checkedId) -> {
        // The rules are re-read on every change rather than cached, so a switch change and a radio
        // change never overwrite each other.
        int rules = DeviceUtils.getSortRules();
        // An unknown id leaves the rules unchanged, but they are still written back.
        switch (checkedId) {
            case R.id.fragment_dialog_sort_common_default:
                // The values 0, 1 and 2 must match the cases that preselect the group in
                // onViewCreated.
                rules = SortRules.setCommonRule(rules, 0);
                break;
            case R.id.fragment_dialog_sort_common_rule_title_asc:
                rules = SortRules.setCommonRule(rules, 1);
                break;
            case R.id.fragment_dialog_sort_common_rule_title_dsc:
                rules = SortRules.setCommonRule(rules, 2);
                break;
        }

        DeviceUtils.setSortRules(rules);
    };

    /**
     * Shared by both switches, which are told apart by view id; each sets only its own flag in the
     * rules.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = (buttonView, isChecked) -> {
        int rules = DeviceUtils.getSortRules();

        switch (buttonView.getId()) {
            case R.id.fragment_dialog_sort_download_rule_switch:
                rules = SortRules.setDownloadRule(rules, isChecked);
                break;
            case R.id.fragment_dialog_sort_available_rule_switch:
                rules = SortRules.setAvailableRule(rules, isChecked);
                break;
        }

        DeviceUtils.setSortRules(rules);
    };

    public void setDismissListener(LibrarySortDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_dialog_sort, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dismissListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View backButton = view.findViewById(R.id.fragment_dialog_sort_back);
        // The back button may be missing from some layouts, hence the null check; the title view
        // is not checked and must exist.
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        final TextView titleView = view.findViewById(R.id.fragment_dialog_sort_title);
        titleView.setText(R.string.user_sorting_title);

        // One read of the rules feeds all three preselections.
        final int rules = DeviceUtils.getSortRules();

        final Switch downloadRule = view.findViewById(R.id.fragment_dialog_sort_download_rule_switch);
        // Preselect
        downloadRule.setChecked(SortRules.isDownloadRule(rules));
        // Set change listener
        downloadRule.setOnCheckedChangeListener(switchListener);

        final Switch availableRule = view.findViewById(R.id.fragment_dialog_sort_available_rule_switch);
        // Preselect
        availableRule.setChecked(SortRules.isAvailableRule(rules));
        // Set change listener
        availableRule.setOnCheckedChangeListener(switchListener);

        // Select rule group and preselect
        final RadioGroup rulegroup = view.findViewById(R.id.fragment_dialog_sort_common_rule_group);
        // A common rule outside 0 to 2 leaves no radio button checked.
        switch (SortRules.getCommonRule(rules)) {
            case 0:
                rulegroup.check(R.id.fragment_dialog_sort_common_default);
                break;
            case 1:
                rulegroup.check(R.id.fragment_dialog_sort_common_rule_title_asc);
                break;
            case 2:
                rulegroup.check(R.id.fragment_dialog_sort_common_rule_title_dsc);
                break;
        }
        // Set change listener
        rulegroup.setOnCheckedChangeListener(groupListener);
    }

    @Override
    public void onClick(View v) {
        // Back is the only click handled; it closes the dialog, which triggers onDismiss.
        switch (v.getId()) {
            case R.id.fragment_dialog_sort_back:
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }
}
