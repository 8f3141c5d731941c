/*
 * Shows a dialog where the user ticks which groups an annotation belongs to, and reports the
 * choice through a listener. Callers open it with show, which puts the preselected group names and
 * the annotation UUID into the arguments bundle. The listener lives only in a field, so after the
 * framework recreates the dialog the host must call attachListener, which finds the dialog by the
 * shared tag. The adapter built in onViewCreated holds the live selection, which both
 * onSaveInstanceState and the confirm button read.
 */
package de.welralia.lookup.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Group;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.fragment.base.BaseFixedSizedDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import unnamed.AnnotationGroupAdapter;
import unnamed.GroupComparator;

public class AnnotationGroupPickerFragment extends BaseFixedSizedDialogFragment implements View.OnClickListener {

	/**
	 * Serves both as the fragment-manager tag passed by show and as the tag searched by
	 * attachListener, so the two always refer to the same dialog.
	 */
	private static final String TAG = "AnnotationGroupPickerFragment";
	private static final String ARG_GROUPS = "ARG_GROUPS";
	private static final String ARG_ANNOTATION_UUID = "ARG_ANNOTATION_UUID";
	private static final String STATE_GROUPS = "STATE_GROUPS";

	@Nullable
	private AnnotationGroupAdapter groupAdapter;
	@Nullable
	private OnGroupsPickedListener listener;

	private static AnnotationGroupPickerFragment newInstance(
			List<String> groups, String annotationUuid, OnGroupsPickedListener listener) {
		Bundle arguments = new Bundle();
		// Bundle stores string lists only as ArrayList, so any List is copied into one.
		arguments.putStringArrayList(ARG_GROUPS, new ArrayList<>(groups));
		arguments.putString(ARG_ANNOTATION_UUID, annotationUuid);

		AnnotationGroupPickerFragment fragment = new AnnotationGroupPickerFragment();
		fragment.setArguments(arguments);
		fragment.setListener(listener);

		return fragment;
	}

	public static boolean attachListener(OnGroupsPickedListener listener, FragmentManager fragmentManager) {
		Fragment fragment = fragmentManager.findFragmentByTag(TAG);

		// Returns false when no fragment carries this tag or it has another type; instanceof is
		// also false for null.
		if (!(fragment instanceof AnnotationGroupPickerFragment)) {
			return false;
		}

		((AnnotationGroupPickerFragment) fragment).setListener(listener);
		return true;
	}

	public static void show(List<String> groups, String annotationUuid, OnGroupsPickedListener listener,
							FragmentManager fragmentManager) {
		newInstance(groups, annotationUuid, listener)
				.show(fragmentManager, TAG);
	}

	private static String getAnnotationUuid(Bundle arguments) {
		return arguments.getString(ARG_ANNOTATION_UUID);
	}

	private static List<String> getGroups(Bundle arguments) {
		// Throws when the arguments lack the list, meaning the dialog was not built through
		// newInstance.
		return Objects.requireNonNull(arguments.getStringArrayList(ARG_GROUPS));
	}

	private List<Group> loadGroups() {
		List<Group> groups = App.getGroupRepository().getGroups();
		// Sorts the list returned by the repository in place, in GroupComparator order.
		Collections.sort(groups, GroupComparator.COMPARATOR);
		return groups;
	}

	public void setListener(OnGroupsPickedListener listener) {
		this.listener = listener;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.fragment_dialog_annotation_groups_picker, container, false
		);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Saves the user's current ticks so that recreation restores them instead of the original
		// arguments; groupAdapter is only set once onViewCreated has run.
		state.putStringArrayList(STATE_GROUPS, new ArrayList<>(groupAdapter.getCheckedGroups()));
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		View back = view.findViewById(R.id.fragment_dialog_annotation_groups_back);
		// The back view is looked up as optional, while the yes and no buttons are dereferenced
		// directly.
		if (back != null) {
			back.setOnClickListener(this);
		}
		view.findViewById(R.id.fragment_dialog_annotation_groups_yes).setOnClickListener(this);
		view.findViewById(R.id.fragment_dialog_annotation_groups_no).setOnClickListener(this);

		List<String> checkedGroups;
		// Saved state takes precedence, so a rotation keeps unsaved ticks rather than resetting to
		// the preselected groups.
		if (savedInstanceState != null) {
			checkedGroups = Objects.requireNonNull(savedInstanceState.getStringArrayList(STATE_GROUPS));
		}
		else {
			checkedGroups = getGroups(Objects.requireNonNull(getArguments()));
		}

		// The localized label for the personal group is passed to the adapter along with the
		// sorted groups and the ticked names.
		String personalGroupName = getString(R.string.annotation_group_personal);

		RecyclerView recyclerView = view.findViewById(R.id.fragment_dialog_annotation_groups_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration(
				view.getContext(), layoutManager.getOrientation()
		));
		recyclerView.setAdapter(
				groupAdapter = new AnnotationGroupAdapter(loadGroups(), checkedGroups, personalGroupName)
		);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.fragment_dialog_annotation_groups_yes:
				if (listener != null) {
					// Sends the adapter's checked names with the UUID from the arguments; if no
					// listener is attached, confirming only closes the dialog.
					listener.onGroupsPicked(
							groupAdapter.getCheckedGroups(),
							getAnnotationUuid(Objects.requireNonNull(getArguments()))
					);
				}
				// falls through: the dialog is dismissed after confirming as well
			case R.id.fragment_dialog_annotation_groups_back:
			case R.id.fragment_dialog_annotation_groups_no:
				dismiss();
				break;
		}
	}

	/**
	 * Implemented by the host to receive the picked group names for the given annotation.
	 */
	public interface OnGroupsPickedListener {
		void onGroupsPicked(List<String> groups, String annotationUuid);
	}
}
