/*
 * Shows a search dialog in which the user enters a query, picks a search target and a substring or
 * expression search type, runs the search through the host's search controller, and then browses
 * the hits or earlier queries. The host is the attached context cast to PDFFragment.SearchHost in
 * onAttach and cleared in onDetach. Progress arrives through a SearchService listener that is
 * registered in onStart and removed in onStop. Each callback posts updateState to the UI thread,
 * and updateState hands the current SearchTask state to applyState, which switches the views
 * between the running, error, recent-queries and results layouts. showSearch is the entry point:
 * its arguments are read in onCreateView, and the optional start query is run once in onStart.
 */
package de.welralia.lookup.ui.fragment.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.SearchQuery;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.LocalHtmlActivity;
import de.welralia.lookup.ui.fragment.PDFFragment;
import de.welralia.lookup.ui.fragment.base.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.SearchController;
import unnamed.KeyboardUtils;
import unnamed.TextUtil;
import unnamed.ErrorMessages;
import unnamed.VersionChooser;
import unnamed.PageRequests;
import unnamed.RecentQueriesAdapter;
import unnamed.SearchMatch;
import unnamed.SearchResultsAdapter;
import unnamed.SearchTargetAdapter;
import unnamed.SearchTask;
import unnamed.SearchService;

public class SearchFragment extends BaseDialogFragment {
    private static final String TAG = SearchFragment.class.getSimpleName();
    /**
     * Argument keys written by showSearch and read back in onCreateView.
     */
    private static final String ARG_IN_VERSION = "ARG_IN_VERSION";
    private static final String ARG_START_QUERY = "ARG_START_QUERY";
    /**
     * Position of the right-hand entry in the left, top, right, bottom array that
     * getCompoundDrawables returns.
     */
    private static final int DRAWABLE_RIGHT = 2;
    private EditText searchInput;
    private TextView resultsOverview;
    private ProgressBar progressBar;
    private View resultsHeader;
    private View listHeader;
    private View externalSearch;
    private ListView resultsList;
    private Spinner targetSpinner;
    /**
     * Created in onActivityCreated rather than onCreateView, so it is null until that callback has
     * run.
     */
    private SearchResultsAdapter resultsAdapter;
    /**
     * Built in onCreateView from the shown and disabled targets; selectTarget and onCreateView map
     * a SearchQuery target to a spinner position through it.
     */
    private SearchTargetAdapter targetAdapter;

    private ToggleButton typesToggle;

    private View smartActions;

    private ListView recentQueriesList;

    /**
     * Non-null only while the context implements SearchHost and the fragment is attached.
     * startSearch, restoreQueryState, onResultClicked and the SUCCESS branch of applyState check
     * it before use.
     */
    private PDFFragment.SearchHost host = null;
    /**
     * Taken from the arguments only on first creation, then run and cleared in onStart. While it
     * is set, onActivityCreated skips requesting input focus.
     */
    private String startQuery;

    /**
     * Returning false leaves the editor action unconsumed, so the keyboard's default handling
     * still runs after onEditorAction.
     */
    private TextView.OnEditorActionListener editorActionListener =  (view, actionId, event) -> {
        onEditorAction(view,actionId,event);
        return false;
    };
    private View.OnClickListener helpClickListener = view -> {
        onHelpClicked(view);
    };
    private View.OnClickListener smartActionListener = view -> {
        onSmartActionClicked(view);
    };
    private View.OnClickListener googleClickListener = view -> {
        onGoogleClicked(view);
    };
    private View.OnClickListener wikipediaClickListener = view -> {
        onWikipediaClicked(view);
    };
    private AdapterView.OnItemClickListener resultClickListener = (parent, view, position, id) -> {
        onResultClicked(parent,view,position,id);
    };
    private AdapterView.OnItemClickListener recentQueryClickListener = (parent, view, position, id) -> {
        onRecentQueryClicked(parent,view,position,id);
    };
    /**
     * Any change of target re-runs the search with the current input text. selectTarget detaches
     * this listener while it selects a target in code.
     */
    private AdapterView.OnItemSelectedListener targetSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            startSearch(searchInput.getText().toString());
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
    private View.OnClickListener typesClickListener = (view) -> {
        onTypesClicked(view);
    };
    private View.OnClickListener backClickListener = (view) -> {
        onBackClicked(view);
    };
    /**
     * Every callback, whatever the new state, posts the same refresh through runOnUiThread, so the
     * views are touched on the UI thread whichever thread calls the listener.
     */
    private SearchService.Listener searchListener = new SearchService.Listener() {

        private void updateStateOnUi() {
            updateState();
        }

        private void postUpdate() {
            // requireActivity throws IllegalStateException when the fragment has no activity,
            // which is why the listener is removed in onStop.
            requireActivity().runOnUiThread(() -> updateStateOnUi());
        }

        @Override
        public void onSearchSucceeded(SearchTask search) {
            postUpdate();
        }

        @Override
        public void onSearchRunning(SearchTask search) {
            postUpdate();
        }

        @Override
        public void onSearchCreated(SearchTask search) {
            postUpdate();
        }

        @Override
        public void onSearchFailed(SearchTask search) {
            postUpdate();
        }

    };

    /**
     * size is the total hit count summed in applyState, while matches.size() is the number of
     * matches. For example, three matches with 2, 5 and 1 hits give size 8, and the overview
     * pattern receives 8 and 3. A total of zero shows the nothing-found text and hides both the
     * list and the external-search view.
     */
    private void showResults(int size) {
        SearchController controller = host.getSearchController();
        List<SearchMatch> matches = controller.getMatches();
        // Re-enables the controls that the RUN state disabled.
        typesToggle.setEnabled(true);
        searchInput.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        targetSpinner.setEnabled(true);
        resultsHeader.setVisibility(View.VISIBLE);
        listHeader.setVisibility(View.VISIBLE);
        recentQueriesList.setVisibility(View.GONE);
        listHeader.setVisibility(View.GONE);
        if (size == 0) {
            resultsOverview.setText(getString(R.string.search_nothing_was_found));
            resultsList.setVisibility(View.GONE);
            externalSearch.setVisibility(View.GONE);
        } else {
            resultsOverview.setText(getString(R.string.search_overview_pattern_pdf, size, matches.size()));
            resultsAdapter.setMatches(matches);
            // The target comes from the service's current search. This is reached from the SUCCESS
            // state, which updateState only reports when a current search exists.
            resultsAdapter.setTarget(App.getSearchService().getCurrentSearch().getQuery().getTarget());
            // Passing the open document's version id to the adapter is skipped when no document is
            // open.
            if (controller.getCurrentDocument() != null) {
                resultsAdapter.setCurrentVersionId(controller.getCurrentDocument().getVersion().getVersionId());
            }
            // Called after all adapter setters, so the list redraws once with the matches, target,
            // version and page.
            resultsAdapter.notifyDataSetChanged();
            resultsList.setVisibility(View.VISIBLE);
            externalSearch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Alters the spinners, edit text etc to display the relevant information of the current query.
     */
    private void restoreQueryState() {
        // Without a host or a stored query, the views keep what they show.
        if (host != null) {
            SearchQuery query = host.getSearchController().getQuery();
            if (query != null) {
                // Only SUBSTRING and EXPRESSION change the toggle and the smart-action bar; any
                // other type leaves both as they are.
                switch (query.getSearchType()) {
                    case SUBSTRING:
                        typesToggle.setChecked(false);
                        smartActions.setVisibility(View.GONE);
                        break;
                    case EXPRESSION:
                        typesToggle.setChecked(true);
                        smartActions.setVisibility(View.VISIBLE);
                        break;
                }
                searchInput.setText(query.getQueryString());
                // Goes through selectTarget, so restoring the target does not pass through the
                // selection listener that re-runs the search.
                selectTarget(query.getTarget());
            }
        }
    }

    /**
     * Builds a fresh adapter on each call. The list and its header are shown only when at least
     * one distinct query exists.
     */
    private void showRecentQueries() {
        RecentQueriesAdapter queriesAdapter = new RecentQueriesAdapter(getActivity(), distinctRecentQueries());
        recentQueriesList.setAdapter(queriesAdapter);
        recentQueriesList.setVisibility(queriesAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        listHeader.setVisibility(queriesAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes duplicate query strings and keeps the first occurrence, whatever the target or type
     * of the later copies. The comparison is case-sensitive, for example fire, door, fire gives
     * fire, door, while Fire and fire both stay. The nested loop costs quadratic time in the
     * number of recent queries.
     */
    private List<SearchQuery> distinctRecentQueries () {
        List<SearchQuery> queries = App.getSearchService().getRecentQueries();
        List<SearchQuery> result = new ArrayList<>(queries.size());
        boolean exists;
        for (SearchQuery query: queries) {
            exists = false;
            for (SearchQuery uniqueQuery: result) {
                if (uniqueQuery.getQueryString().equals(query.getQueryString())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                result.add(query);
            }
        }
        return result;
    }

    /**
     * When this is false, onCreateView disables the DESKTOP target in the spinner.
     */
    private boolean hasOfflineData() {
        return !App.getLocalLibrary().getOfflineVersions().isEmpty();
    }

    /**
     * The toggle's checked state is read again in startSearch, so the search re-runs at once with
     * the new type.
     */
    private void onTypesClicked(View view) {
        smartActions.setVisibility(typesToggle.isChecked() ?  View.VISIBLE : View.GONE);
        startSearch(searchInput.getText().toString());
    }

    private void onBackClicked(View view) {
        dismiss();
    }

    /**
     * Only the search action submits; every other editor action is ignored.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitInput();
        }
        return false;
    }

    private void onHelpClicked(View view) {
        LocalHtmlActivity.start(getActivity(), LocalHtmlActivity.TYPE_SEARCH_HELP);
    }

    /**
     * Splits the text around the selection into before, selected and after, inserts an operator,
     * sets the rebuilt text and moves the cursor. Except for group and exact with a selection, the
     * selected text is replaced. For example, with fire and the cursor at its end, the and button
     * gives "fire && " with the cursor at 8.
     */
    private void onSmartActionClicked(View view) {
        int selectionStart = searchInput.getSelectionStart();
        int selectionEnd = searchInput.getSelectionEnd();
        String before = searchInput.getText().toString().substring(0,selectionStart);
        String after = searchInput.getText().toString().substring(selectionEnd);
        String selected = searchInput.getText().toString().substring(selectionStart,selectionEnd);
        StringBuilder searchText = new StringBuilder();
        String cursor="";
        switch (view.getId()) {
            // With no selection, the whole text is wrapped, for example a b becomes (a b) with the
            // cursor at 5. With a selection, the selection is wrapped and a closing ") " is added.
            // For example, selecting door in "fire door" gives "fire  (door) " with the cursor at
            // 13.
            case R.id.search_smart_group:
                if (TextUtils.isEmpty(selected)) {
                    searchText.append("(");
                    searchText.append(before);
                    searchText.append(after);
                    searchText.append(")");
                    // The cursor is placed at the end of the rebuilt text, after the closing
                    // bracket.
                    selectionStart = searchText.length();
                    searchInput.setText(searchText.toString());
                    searchInput.setSelection(selectionStart);
                    return;
                } else {
                    searchText.append(before);
                    searchText.append(" (");
                    searchText.append(selected);
                    cursor=") ";
                }
                break;
            case R.id.search_smart_and:
                searchText.append(before);
                cursor=" && ";
                break;
            case R.id.search_smart_or:
                searchText.append(before);
                cursor=" || ";
                break;
            // Same as group but with double quotes. With no selection the whole text becomes one
            // exact phrase.
            case R.id.search_smart_exact:
                if (TextUtils.isEmpty(selected)) {
                    searchText.append("\"");
                    searchText.append(before);
                    searchText.append(after);
                    searchText.append("\"");
                    selectionStart = searchText.length();
                    searchInput.setText(searchText.toString());
                    searchInput.setSelection(selectionStart);
                    return;
                } else {
                    searchText.append(before);
                    searchText.append(" \"");
                    searchText.append(selected);
                    cursor="\" ";
                }
                break;
            // The single-character operators below are inserted at the cursor and replace any
            // selection.
            case R.id.search_smart_must_contain:
                searchText.append(before);
                cursor="+";
                break;
            case R.id.search_smart_fuzzy:
                searchText.append(before);
                cursor="~";
                break;
            case R.id.search_smart_relevance:
                searchText.append(before);
                cursor="^";
                break;
            case R.id.search_smart_not:
                searchText.append(before);
                cursor="!";
                break;
            case R.id.search_smart_single_placeholder:
                searchText.append(before);
                cursor="?";
                break;
            case R.id.search_smart_multiple_placeholders:
                searchText.append(before);
                cursor="*";
                break;
            default:
                searchInput.setText(searchText.toString());
                searchInput.setSelection(selectionStart);
                return;
        }
        // The cursor position is computed before the operator and the tail are appended, so it
        // falls right after the operator: the length of the text built so far plus the operator
        // length.
        selectionStart = searchText.length() + cursor.length();
        searchText.append(cursor);
        searchText.append(after);
        searchInput.setText(searchText.toString());
        searchInput.setSelection(selectionStart);
    }

    /**
     * The raw input is URI-encoded and formatted into the search_google_request string, then
     * opened with ACTION_VIEW. Empty input opens nothing.
     */
    private void onGoogleClicked(View view) {
        if (!TextUtils.isEmpty(searchInput.getText().toString())) {
            String query = getString(R.string.search_google_request, Uri.encode(searchInput.getText().toString()));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(query));
            startActivity(intent);
        }
    }

    /**
     * Same as the Google action but with the search_wikipedia_request string. The URI is formatted
     * before the empty check, but it is used only for non-empty text.
     */
    private void onWikipediaClicked(View view) {
        String text = searchInput.getText().toString();
        String query = getString(R.string.search_wikipedia_request, Uri.encode(searchInput.getText().toString()));
        if (!TextUtils.isEmpty(text)) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(query));
            startActivity(webIntent);
        }
    }

    /**
     * Opens a new match for the chosen version that holds only the chosen page and keeps the
     * original hit count. The zero-based page index becomes a one-based page, for example index 4
     * opens page 5. The dialog is then closed.
     */
    private void onVersionChosen(SearchMatch match, Version version, PageRequests requests) {
        host.getSearchController().openMatch(new SearchMatch(version.getVersionId(),
                Collections.singletonList(requests.getPageIndex() + 1), match.getHitCount()), false);
        dismiss();
    }

    private void onResultClicked(AdapterView<?> parent,
                                  View view,
                                  int position,
                                  long id) {
        final SearchMatch match = (SearchMatch) resultsAdapter.getItem(position);

        if (host != null) {
            // The chooser starts from the match's version id and page list and passes the chosen
            // version and page request to onVersionChosen.
            VersionChooser.open(requireContext(), PageRequests.of(match.getVersionId(), match.getPages()), (version, requests) -> {
                onVersionChosen(match, version, requests);
            }, false);
        }
    }

    private void onRecentQueryClicked(AdapterView<?> parent,
                                 View view,
                                 int position,
                                 long id) {
        // Only the query string is reused. runSearch takes the target and type from the current
        // spinner and toggle, not from the stored query.
        SearchQuery query = (SearchQuery) recentQueriesList.getAdapter().getItem(position);
        searchInput.setText(query.getQueryString());
        runSearch(query.getQueryString());
    }

    /**
     * Treats a tap on the drawable at the right end of the input as a search submit.
     */
    private boolean onInputTouched(View view, MotionEvent motionEvent) {
        // Only a release is checked. All other touch actions return false so the EditText keeps
        // its normal touch handling.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Index 2 of getCompoundDrawables is the right-hand drawable. A release within that
            // drawable's width from the input's right edge counts as a submit and consumes the event.
            if (searchInput.getCompoundDrawables()[DRAWABLE_RIGHT] != null
                    && motionEvent.getX() >= (searchInput.getWidth() - searchInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                submitInput();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Gaining focus resets the controller and refreshes from the service state. runSearch clears
     * focus, so the next tap into the input resets again.
     */
    private void onInputFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            host.getSearchController().reset();
            updateState();
        }
    }

    /**
     * Trims surrounding whitespace, for example "  door " becomes "door". The text is written back
     * only when trimming changed it.
     */
    private void submitInput() {
        String queryRaw = searchInput.getText().toString();
        String query = queryRaw.trim();
        if (!TextUtil.areEqual(queryRaw, query)) {
            searchInput.setText(query);
        }
        runSearch(query);
    }

    private void runSearch(String query) {
        // A LIBRARY search while offline shows an error dialog and starts nothing; every other
        // case starts the search.
        if (((SearchTargetAdapter.Item) targetSpinner.getSelectedItem()).target == SearchQuery.Target.LIBRARY && !App.isOnline()){
            ErrorMessages.showErrorMessage(requireContext(), "", R.string.offline)
                    .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                    .build().show();
        } else {
            startSearch(query);
            // After the start, the keyboard is hidden and focus is cleared, so onInputFocusChanged
            // runs its reset only when the user taps the input again. updateState then shows the
            // new state at once.
            KeyboardUtils.hideKeyboard(requireActivity(), searchInput);
            searchInput.clearFocus();
            updateState();
        }
    }

    /**
     * The checked toggle selects EXPRESSION and the unchecked toggle selects SUBSTRING; the target
     * comes from the spinner. The spinner and toggle listeners call this directly, without
     * runSearch's online check. Nothing happens without a host.
     */
    private void startSearch(String query) {
        if (host != null) {
            SearchQuery.SearchType searchType = typesToggle.isChecked() ? SearchQuery.SearchType.EXPRESSION : SearchQuery.SearchType.SUBSTRING;
            host.getSearchController().search(query, searchType, ((SearchTargetAdapter.Item) targetSpinner.getSelectedItem()).target);
        }
    }

    /**
     * The target flag and the optional start query travel as arguments and are read back in onCreateView.
     */
    public static void showSearch(FragmentManager fragmentManager, boolean showTargetSpinnerWithVersion, String query) {
        SearchFragment searchFragment = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IN_VERSION, showTargetSpinnerWithVersion);
        bundle.putString(ARG_START_QUERY, query);
        searchFragment.setArguments(bundle);
        // TAG doubles as the fragment manager tag for the dialog.
        searchFragment.show(fragmentManager, TAG);
    }

    /**
     * targetSelectedListener is removed for the setSelection call and attached again afterwards.
     * Passing false selects without animation.
     */
    private void selectTarget(SearchQuery.Target target) {
        targetSpinner.setOnItemSelectedListener(null);
        targetSpinner.setSelection(targetAdapter.getPosition(SearchTargetAdapter.Item.from(target)), false);
        targetSpinner.setOnItemSelectedListener(targetSelectedListener);
    }


    /**
     * When the service has no current search, the state is treated as CREATED.
     */
    private void updateState() {
        SearchTask search = App.getSearchService().getCurrentSearch();
        SearchTask.State state = (search != null ? search.getState() : SearchTask.State.CREATED);
        applyState(state);
    }

    /**
     * RUN disables the controls and shows only the progress bar. ERROR shows the header with the
     * error text. CREATED shows recent queries. SUCCESS sums the hits and shows the results.
     * ERROR, CREATED and unknown states return early, so restoreQueryState runs only after RUN and
     * SUCCESS.
     */
    private void applyState(SearchTask.State state) {

        switch (state) {

            case RUN:
                typesToggle.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                targetSpinner.setEnabled(false);
                resultsList.setVisibility(View.GONE);
                searchInput.setEnabled(false);
                externalSearch.setVisibility(View.GONE);
                resultsHeader.setVisibility(View.GONE);
                listHeader.setVisibility(View.GONE);
                recentQueriesList.setVisibility(View.GONE);
                break;
            case ERROR:
                typesToggle.setEnabled(true);
                resultsList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                searchInput.setEnabled(true);
                targetSpinner.setEnabled(true);
                externalSearch.setVisibility(View.GONE);
                resultsHeader.setVisibility(View.VISIBLE);
                resultsOverview.setText(R.string.search_error);
                listHeader.setVisibility(View.GONE);
                recentQueriesList.setVisibility(View.GONE);
                return;
            case CREATED:
                typesToggle.setEnabled(true);
                resultsList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                searchInput.setEnabled(true);
                targetSpinner.setEnabled(true);
                externalSearch.setVisibility(View.GONE);
                resultsHeader.setVisibility(View.GONE);
                showRecentQueries();
                return;
            case SUCCESS:
                // Total hits across all matches, for example hit counts 2, 5 and 1 give 8.
                int sum = 0;
                // Without a host, SUCCESS changes no views; the following restoreQueryState also
                // does nothing then.
                if (host != null) {
                    SearchController controller = host.getSearchController();
                    for (SearchMatch match : controller.getMatches()) {
                        sum += match.getHitCount();
                    }
                    if (controller.getCurrentDocument() != null) {
                        // getPageIndex is zero-based and the adapter takes a one-based page, so
                        // index 0 becomes page 1.
                        int page = controller.getCurrentDocument().getPageIndex() + 1;
                        resultsAdapter.setCurrentPage(page);
                    }
                    showResults(sum);
                }
                break;
            default:
                return;
        }
        restoreQueryState();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Adding the footer before setAdapter keeps the call valid on platform releases that only
        // accept footers added before an adapter.
        super.onActivityCreated(savedInstanceState);
        // Adds an empty footer view to the results list.
        View footer = new View(getActivity());
        resultsList.addFooterView(footer);
        resultsAdapter = new SearchResultsAdapter(getActivity());
        resultsList.setAdapter(resultsAdapter);
        // Input focus is requested only on a fresh start without a start query. A start query is
        // run automatically in onStart instead.
        if (savedInstanceState == null && startQuery == null) {
            searchInput.requestFocus();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement SearchHost only logs the stack trace, and host stays
        // null.
        try { host = (PDFFragment.SearchHost) context; }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is removed before the dialog gets its content. This needs the fragment
        // to be shown as a dialog, as showSearch does.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_search, container, false);

        // Top bar
        View back = view.findViewById(R.id.search_back);
        // The back button is optional in the layout; the help button is expected to be present.
        if (back != null) {
            back.setOnClickListener(backClickListener);
        }
        view.findViewById(R.id.search_help).setOnClickListener(helpClickListener);

        // Search input
        typesToggle = view.findViewById(R.id.search_types);
        typesToggle.setOnClickListener(typesClickListener);
        searchInput = view.findViewById(R.id.search_input);
        searchInput.setOnEditorActionListener(editorActionListener);
        searchInput.setOnTouchListener((v, motionEvent) -> {
            return onInputTouched(v, motionEvent);
        });
        searchInput.setOnFocusChangeListener((v, hasFocus) -> {
            onInputFocusChanged(v,hasFocus);
        });

        // Smart actions
        smartActions = view.findViewById(R.id.search_smart_actions);
        smartActions.findViewById(R.id.search_smart_exact).setOnClickListener(smartActionListener);
        smartActions.findViewById(R.id.search_smart_group).setOnClickListener(smartActionListener);
        smartActions.findViewById(R.id.search_smart_single_placeholder).setOnClickListener(smartActionListener);
        smartActions.findViewById(R.id.search_smart_not).setOnClickListener(smartActionListener);
        smartActions.findViewById(R.id.search_smart_multiple_placeholders).setOnClickListener(smartActionListener);
        smartActions.findViewById(R.id.search_smart_fuzzy).setOnClickListener(smartActionListener);
        smartActions.findViewById(R.id.search_smart_relevance).setOnClickListener(smartActionListener);
        smartActions.findViewById(R.id.search_smart_must_contain).setOnClickListener(smartActionListener);
        smartActions.findViewById(R.id.search_smart_or).setOnClickListener(smartActionListener);
        smartActions.findViewById(R.id.search_smart_and).setOnClickListener(smartActionListener);

        // Search target
        progressBar = view.findViewById(R.id.search_progress);
        targetSpinner = view.findViewById(R.id.search_target);
        // Without arguments, only DESKTOP and LIBRARY are offered.
        boolean showTargetSpinnerWithCurrentVersion = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            showTargetSpinnerWithCurrentVersion = bundle.getBoolean(ARG_IN_VERSION, false);
            // A recreated fragment keeps startQuery as null, so the start query is not run again.
            if (savedInstanceState == null) {
                startQuery = bundle.getString(ARG_START_QUERY);
            }
        }
        List<SearchTargetAdapter.Item> targetsToShow;
        // With the flag, the current-version target is offered first; without it, only DESKTOP and
        // LIBRARY are shown.
        if (showTargetSpinnerWithCurrentVersion) {
            targetsToShow = Arrays.asList(
                    SearchTargetAdapter.Item.VERSION,
                    SearchTargetAdapter.Item.DESKTOP,
                    SearchTargetAdapter.Item.LIBRARY
            );
        } else {
            targetsToShow = Arrays.asList(
                    SearchTargetAdapter.Item.DESKTOP,
                    SearchTargetAdapter.Item.LIBRARY
            );
        }
        List<SearchTargetAdapter.Item> targetsDisabled;
        if (hasOfflineData()) {
            targetsDisabled = Collections.emptyList();
        } else {
            targetsDisabled = Collections.singletonList(SearchTargetAdapter.Item.DESKTOP);
        }
        targetAdapter = new SearchTargetAdapter(requireContext(), targetsToShow, targetsDisabled);
        targetSpinner.setAdapter(targetAdapter);
        // The initial selection comes from the controller only on first creation. It is applied at
        // once, before the listener is attached, so neither it nor the first layout starts a search.
        if (savedInstanceState == null) {
            targetSpinner.setSelection(targetAdapter.getPosition(SearchTargetAdapter.Item.from(host.getSearchController().getTarget())), false);
        }
        targetSpinner.setOnItemSelectedListener(targetSelectedListener);

        // Search results
        resultsHeader = view.findViewById(R.id.search_results_header);
        resultsOverview = resultsHeader.findViewById(R.id.search_results_overview);
        resultsList = view.findViewById(R.id.search_results);
        resultsList.setOnItemClickListener(resultClickListener);
        externalSearch = view.findViewById(R.id.search_external_search);
        listHeader = view.findViewById(R.id.search_list_header);
        recentQueriesList = view.findViewById(R.id.search_recent_queries);
        recentQueriesList.setOnItemClickListener(recentQueryClickListener);
        view.findViewById(R.id.search_google).setOnClickListener(googleClickListener);
        view.findViewById(R.id.search_wikipedia).setOnClickListener(wikipediaClickListener);

        return view;
    }

    @Override
    public void onDetach() {
        // Cleared before the superclass call so later callbacks see no host.
        this.host = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The views are synced to the current state before the listener is added, so they are
        // correct even if no callback follows.
        updateState();
        App.getSearchService().addListener(searchListener);
        if (startQuery != null) {
            // startQuery is cleared after use so later starts do not repeat the search.
            startSearch(startQuery);
            startQuery = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is removed here to pair with addListener in onStart, so callbacks stop while
        // the fragment is not started.
        App.getSearchService().removeListener(searchListener);
    }

}
