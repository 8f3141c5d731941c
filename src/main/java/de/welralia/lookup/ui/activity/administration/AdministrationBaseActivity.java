/*
 * Base for screens opened with a version id in their intent; getVersion looks the version up in
 * the library on every call. While started, the screen loads the version's annotations, groups and
 * bookmarks, and loads them again whenever AnnotationEvents reports a change, passing them to
 * onAnnotationDataLoaded, which subclasses override. A chosen page goes back through
 * handlePageRequest, which finishes the screen with the version id and page index extras that
 * parseResult reads.
 */
package de.welralia.lookup.ui.activity.administration;

import android.content.Intent;
import android.os.Bundle;

import com.softproduct.mylbw.model.Group;
import com.softproduct.mylbw.model.Version;

import de.welralia.lookup.App;
import de.welralia.lookup.ui.activity.base.BaseActivity;

import java.util.List;

import unnamed.AnnotationItem;
import unnamed.AnnotationEvents;
import unnamed.AnnotationStore;
import unnamed.PageRequests;
import unnamed.VersionProvider;

/**
 * A screen that lists a version's pages, bookmarks or annotations. Started for a result: a chosen
 * page comes back as RESULT_OK with the page, read by parseResult.
 */
public abstract class AdministrationBaseActivity extends BaseActivity implements VersionProvider {
    private static final String EXTRA_VERSION_ID = "EXTRA_VERSION_ID";
    private static final String EXTRA_PAGE_INDEX = "EXTRA_PAGE_INDEX";

    /**
     * Returns the same intent so calls chain; used both for the starting intent and for the
     * result.
     */
    public static Intent putVersionId(long versionId, Intent intent) {
        return intent.putExtra(EXTRA_VERSION_ID, versionId);
    }

    /** The page request in a result of this screen. */
    public static PageRequests parseResult(Bundle extras) {
        // A missing extra reads as 0.
        return PageRequests.create(extras.getLong(EXTRA_VERSION_ID), extras.getInt(EXTRA_PAGE_INDEX));
    }

    @Override
    public Version getVersion() {
        // -1 stands for a missing extra.
        return App.getLibrary().getVersion(getIntent().getLongExtra(EXTRA_VERSION_ID, -1));
    }

    /** A trial shows only its trial pages; everything else shows every page. */
    @Override
    public boolean isPageAvailable(int page) {
        Version version = getVersion();
        // Example: an owned version, or one that is not a trial, shows every page; a trial that is
        // not owned shows page 7 only if its trial pages list 7.
        return version.isOwner() || !version.isTrialReading()
                || App.getDataManager().getTrialPages(version.getVersionId()).contains(page);
    }

    /** Hands the page back to the screen that started this one. */
    protected void handlePageRequest(PageRequests request) {
        Intent result = putVersionId(request.getVersionId(), new Intent()).putExtra(EXTRA_PAGE_INDEX, request.getPageIndex());
        setResult(RESULT_OK, result);
        finish();
    }

    /** The version's annotations, its groups and its bookmarks have been loaded. */
    public void onAnnotationDataLoaded(List<AnnotationItem> annotations, List<Group> groups, List<AnnotationItem> bookmarks) {
    }

    /**
     * Reloads on every reported change, whatever version it names.
     */
    private final AnnotationEvents.Listener annotationsListener = versionId -> loadAnnotationData();

    /** Loads the version's annotations, groups and bookmarks from the store. */
    private void loadAnnotationData() {
        long versionId = getVersion().getVersionId();
        onAnnotationDataLoaded(AnnotationStore.getAnnotations(versionId), App.getGroupRepository().getGroups(),
                AnnotationStore.getBookmarks(versionId));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered before the first load, so a change right after it is not missed.
        AnnotationEvents.addListener(annotationsListener);
        loadAnnotationData();
    }

    @Override
    protected void onStop() {
        // Unregistered on stop, so a stopped screen does not reload.
        AnnotationEvents.removeListener(annotationsListener);
        super.onStop();
    }
}
