/*
 * Runs full-text searches one at a time on a single daemon thread and holds the latest one as the
 * current SearchTask. search makes the task current, tells listeners it exists and, for a
 * non-blank query, records the query and queues run. run marks the task running, fills its matches
 * from the server for target LIBRARY or by matching the downloaded pages of the given versions
 * with Matcher, then reports success or failure. Matcher splits a query into tokens once, then
 * evaluates it on each page by recursive descent, collecting the indices of the words that make it
 * true.
 */
package unnamed;

import com.google.gson.JsonObject;
import com.softproduct.mylbw.model.PageData;
import com.softproduct.mylbw.model.SearchQuery;
import com.softproduct.mylbw.model.Version;
import com.softproduct.mylbw.model.VersionInfo;
import com.softproduct.mylbw.model.docinfo.Word;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Runs full-text searches (SearchTask) and keeps the recent queries. Listeners hear of each state
 * change of a search, on any thread.
 */
public class SearchService {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single daemon thread, so searches run one after another in the order they were started and
     * do not hold up process exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "search");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile, since search and clear write it and any thread may read it.
     */
    private volatile SearchTask currentSearch;

    /** The latest search, or null when none was started. */
    public SearchTask getCurrentSearch() {
        return currentSearch;
    }

    /** The recent queries, newest first. */
    public List<SearchQuery> getRecentQueries() {
        return App.getDatabase().getRecentQueries();
    }

    /**
     * Starts a search, which becomes the current one: in the downloaded content of the given
     * versions, or on the server for the target LIBRARY. A blank query stays CREATED.
     */
    public SearchTask search(SearchQuery query, List<Version> versions) {
        SearchTask task = new SearchTask(query);
        // Made current before listeners hear of it, so a listener reading getCurrentSearch sees
        // the new task. An older search that is still queued or running carries on and reports on
        // its own task.
        currentSearch = task;
        for (Listener listener : listeners) {
            listener.onSearchCreated(task);
        }
        // A blank query is neither stored nor run, so its task stays CREATED.
        if (!query.getQueryString().trim().isEmpty()) {
            App.getDatabase().addRecentQuery(query);
            // The call returns at once, and the matches arrive later on the search thread.
            executor.execute(() -> run(task, versions));
        }
        return task;
    }

    /** Drops the current search. */
    public void clear() {
        currentSearch = null;
    }

    private void run(SearchTask task, List<Version> versions) {
        // The running, succeeded and failed listeners are called on the search thread, not on the
        // caller's thread.
        task.setState(SearchTask.State.RUN);
        for (Listener listener : listeners) {
            listener.onSearchRunning(task);
        }
        try {
            // LIBRARY ignores versions and asks the server; every other target searches the stored
            // pages of the given versions.
            task.setMatches(task.getQuery().getTarget() == SearchQuery.Target.LIBRARY
                    ? new LibrarySearchRequest(task.getQuery()).find() : find(task.getQuery(), versions));
            task.setState(SearchTask.State.SUCCESS);
            for (Listener listener : listeners) {
                listener.onSearchSucceeded(task);
            }
        } catch (ErrorInfo e) {
            task.setState(SearchTask.State.ERROR);
            for (Listener listener : listeners) {
                listener.onSearchFailed(task);
            }
        }
    }

    /** The versions whose downloaded pages the query finds, with their document pages (1-based). */
    private static List<SearchMatch> find(SearchQuery query, List<Version> versions) {
        Matcher matcher = new Matcher(query);
        List<SearchMatch> matches = new ArrayList<>();
        for (Version version : versions) {
            VersionInfo info = App.getDataManager().getVersionInfo(version.getVersionId());
            // A version with no stored info counts as having no pages, so it gets no match.
            PageData[] pages = info == null ? new PageData[0] : info.getPages();
            List<Integer> found = new ArrayList<>();
            int hits = 0;
            for (int i = 0; i < pages.length; i++) {
                // The words are parsed from the page data before matching.
                pages[i].parseWordsData();
                // The number of hit words on the page, e.g. 2 for the phrase "fire door" found
                // once.
                int count = matcher.find(pages[i].getWords()).size();
                if (count > 0) {
                    // A trial's content holds only its pages, in the order of its trial pages.
                    found.add((info.getTrialPages().isEmpty() ? i : info.getTrialPages().get(i)) + 1);
                    hits += count;
                }
            }
            // Versions without hits are left out, so every match has at least one page.
            if (hits > 0) {
                matches.add(new SearchMatch(version.getVersionId(), found, hits));
            }
        }
        return matches;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        void onSearchSucceeded(SearchTask task);

        void onSearchRunning(SearchTask task);

        void onSearchCreated(SearchTask task);

        void onSearchFailed(SearchTask task);
    }

    /**
     * Finds a query on a page. A SUBSTRING query is found where the page's text contains it,
     * ignoring case. An EXPRESSION is made of words, "exact phrases" and (groups), joined by
     * && (AND, also between words with no operator) or || (OR), each may be negated with ! (NOT);
     * ? and * in a word stand for one and for any number of letters; + (must contain) and the
     * ~ and ^ suffixes change nothing here.
     */
    public static class Matcher {
        /**
         * A token is one of the following: a quoted phrase, whose closing quote may be missing; &&
         * or ||; one of ( ) ! +; or a run of other non-space characters, taken as a word. E.g.
         * fire && !"door open" gives fire, &&, !, "door open".
         */
        private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"?|&&|\\|\\||[()!+]|[^\\s()\"!+]+");
        private final SearchQuery query;
        private final List<String> tokens = new ArrayList<>();
        /**
         * words holds the page's normalised words, found the hit indices, and next the parser's
         * position in tokens. find resets all three, so one Matcher must not be used by two
         * threads at once.
         */
        private List<String> words;
        private Set<Integer> found;
        private int next;

        public Matcher(SearchQuery query) {
            this.query = query;
            // Lowercased once with the root locale, which also makes OR, AND and NOT work as
            // keywords in any letter case.
            java.util.regex.Matcher tokenizer = TOKEN.matcher(query.getQueryString().toLowerCase(Locale.ROOT));
            while (tokenizer.find()) {
                tokens.add(tokenizer.group());
            }
        }

        /** The indices of the page's words that the query finds; none when the page does not match. */
        public Set<Integer> find(List<Word> pageWords) {
            words = new ArrayList<>();
            found = new TreeSet<>();
            // The page is joined into one lowercased text with a space after each word; every
            // occurrence of the trimmed query marks each word whose span overlaps it.
            if (query.getSearchType() == SearchQuery.SearchType.SUBSTRING) {
                StringBuilder text = new StringBuilder();
                for (Word word : pageWords) {
                    words.add(word.getText().toLowerCase(Locale.ROOT));
                    text.append(words.get(words.size() - 1)).append(' ');
                }
                String substring = query.getQueryString().trim().toLowerCase(Locale.ROOT);
                // E.g. the words Fire, door, closed give "fire door closed ". The query "e do" is
                // found at 3; word 0 spans 0 to 4 and word 1 spans 5 to 9, both overlap 3 to 7,
                // and word 2 from 10 does not, so found is {0, 1}. Searching again from at + 1
                // also finds overlapping occurrences, and an empty query finds nothing.
                for (int at = text.indexOf(substring); at >= 0 && !substring.isEmpty(); at = text.indexOf(substring, at + 1)) {
                    // start is where word i begins in text: the lengths of the earlier words plus
                    // one space each.
                    for (int i = 0, start = 0; i < words.size(); start += words.get(i++).length() + 1) {
                        if (start < at + substring.length() && start + words.get(i).length() > at) {
                            found.add(i);
                        }
                    }
                }
                return found;
            }
            for (Word word : pageWords) {
                // Page words lose the punctuation around them, so that "door," matches door.
                words.add(trim(word.getText().toLowerCase(Locale.ROOT)));
            }
            next = 0;
            // Evaluates the whole expression; when it is false, no hits are returned even if parts
            // of it matched. A blank expression is true but finds nothing.
            return or() ? found : new TreeSet<>();
        }

        private boolean or() {
            boolean matches = and();
            while (take("||") || take("or")) {
                // |= rather than ||, so every alternative is parsed, moving next past it, and its
                // hits are kept even when an earlier alternative already matched.
                matches |= and();
            }
            return matches;
        }

        private boolean and() {
            Set<Integer> before = new HashSet<>(found);
            boolean matches = not();
            // Runs until the end of the tokens, a closing parenthesis or an OR; operands with no
            // operator between them are joined as AND.
            while (next < tokens.size() && !tokens.get(next).equals(")") && !tokens.get(next).equals("||")
                    && !tokens.get(next).equals("or")) {
                if (!take("&&")) {
                    take("and");
                }
                // &= so each operand is still parsed after a failure, which keeps next in step
                // with the tokens.
                matches &= not();
            }
            // The words of a part that fails are no hits.
            if (!matches) {
                // before is the set on entry, so a failing AND removes only the hits its own
                // operands added. E.g. fire && water on a page with fire but no water leaves no
                // hit for fire.
                found.retainAll(before);
            }
            return matches;
        }

        private boolean not() {
            if (take("!") || take("not")) {
                Set<Integer> kept = found;
                // The negated part collects its hits in a throwaway set, so the words it matches
                // are not hits; the outer set is put back afterwards.
                found = new HashSet<>();
                boolean matches = !not();
                found = kept;
                return matches;
            }
            // + only marks a term, which is evaluated as if it were absent.
            if (take("+")) {
                return not();
            }
            if (take("(")) {
                boolean matches = or();
                // A missing closing parenthesis is accepted: take returns false and the group ends
                // with the tokens.
                take(")");
                return matches;
            }
            // With no tokens left, an operand is true, so a trailing operator as in fire && still
            // matches pages with fire.
            return next >= tokens.size() || term(tokens.get(next++));
        }

        /** A word or an exact phrase; found where its words stand one after the other. */
        private boolean term(String token) {
            // Strips the surrounding quotes and a ~ or ^ suffix with its number: "fire door" gives
            // the parts fire and door, and brand^1.5 gives brand.
            String[] parts = token.replaceAll("^\"|\"$|[~^][\\d.]*$", "").trim().split("\\s+");
            List<Pattern> patterns = new ArrayList<>();
            for (String part : parts) {
                StringBuilder regex = new StringBuilder();
                for (char c : trim(part).toCharArray()) {
                    // Every character is quoted except the wildcards, and a page word must match
                    // the whole pattern, so fire* matches firewall but not campfire.
                    regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
                }
                if (regex.length() > 0) {
                    patterns.add(Pattern.compile(regex.toString()));
                }
            }
            // A term with nothing left after trimming, such as a lone ~ suffix, is true with no
            // hits.
            boolean matches = patterns.isEmpty();
            // Slides the phrase over the page; every position where all its words follow one
            // another adds those word indices.
            for (int i = 0; i + patterns.size() <= words.size() && !patterns.isEmpty(); i++) {
                int n = 0;
                while (n < patterns.size() && patterns.get(n).matcher(words.get(i + n)).matches()) {
                    n++;
                }
                if (n == patterns.size()) {
                    matches = true;
                    for (int k = i; k < i + n; k++) {
                        found.add(k);
                    }
                }
            }
            return matches;
        }

        private boolean take(String token) {
            if (next < tokens.size() && tokens.get(next).equals(token)) {
                next++;
                return true;
            }
            return false;
        }

        /** Without the punctuation around a word; wildcards stay. */
        private static String trim(String word) {
            // E.g. "(door)," gives door, and "fire*" keeps fire*.
            return word.replaceAll("^[^\\p{L}\\p{N}*?]+|[^\\p{L}\\p{N}*?]+$", "");
        }
    }

    /** Asks the server to search the words of the library's versions. */
    private static class LibrarySearchRequest extends ApiRequest<LibrarySearchRequest.Answer> {

        /**
         * The shape of the server's answer, parsed as responseType; matches holds SearchMatch
         * objects in the order the server lists them.
         */
        static class Answer {
            List<SearchMatch> matches;
        }

        private final SearchQuery query;
        private List<SearchMatch> matches;
        private ErrorInfo error;

        LibrarySearchRequest(SearchQuery query) {
            super(App.getConnectionProvider());
            setRequestType(ApiCalls.Type.SEARCH_LIBRARY);
            this.query = query;
        }

        @Override
        protected void buildRequest(RequestBuilder builder) {
            // The answer is parsed as Answer, and the query string and the search type's name go
            // in the JSON body to library/search/find.
            responseType = Answer.class;
            setAuthToken(getSession().getToken());
            builder.setPath("library/search");
            builder.setAction("find");
            JsonObject body = new JsonObject();
            body.addProperty("query", query.getQueryString());
            body.addProperty("searchType", query.getSearchType().name());
            builder.setBody(body);
        }

        @Override
        protected void onSuccess(Answer answer) {
            matches = answer.matches;
        }

        @Override
        protected void onError(ErrorInfo errorInfo) {
            // The error is kept for find to throw; it is passed to the base class only when
            // shouldHandleError allows.
            error = errorInfo;
            if (shouldHandleError(errorInfo)) {
                super.onError(errorInfo);
            }
        }

        /**
         * Turns the callbacks into a return value: after execute, a recorded error is thrown,
         * otherwise the matches stored by onSuccess are returned.
         */
        List<SearchMatch> find() {
            execute();
            if (error != null) {
                throw error;
            }
            return matches;
        }
    }
}
