/*
 * A clickable area on a page with a target, which is either a page or a url. Hit tests go through
 * contains, which checks the area's edges. isMediaUrl and requireMediaId both rely on
 * parseMediaId, so they always agree on what counts as a media url and its id.
 */
package com.softproduct.mylbw.model.docinfo;

/**
 * A link on a page: either internal, to a page of the same version (no url), or to a url. A
 * media url, {@code media://<id>}, names embedded media by its numeric id. Its area on the page is
 * in the points that the page's marks are laid out in: 300 wide, from the page's top left.
 */
public class LinkInfo {

    private static final String MEDIA_PREFIX = "media://";

    /** The target url; null for an internal link. */
    private String url;
    /** The destination page of an internal link, 0-based. */
    private int dst;
    private float left;
    private float top;
    private float right;
    private float bottom;

    public LinkInfo() {
    }

    /** The target url; null for an internal link. */
    public String getUrl() {
        return url;
    }

    /** The destination page of an internal link, 0-based. */
    public int getDst() {
        return dst;
    }

    /** Whether the link's area holds the point, in the page's points. */
    public boolean contains(float x, float y) {
        // Left and top edges count as inside and right and bottom edges as outside, so two links
        // sharing an edge never both contain a point on it. For example, with left 10 and right
        // 20, x 10 hits and x 20 does not.
        return left <= x && x < right && top <= y && y < bottom;
    }

    /** Whether the link's url is a media url with a numeric id. */
    public static boolean isMediaUrl(LinkInfo linkInfo) {
        return parseMediaId(linkInfo) != null;
    }

    /**
     * The media id of a media url.
     *
     * @throws IllegalArgumentException if the link is not a media url
     */
    public static long requireMediaId(LinkInfo linkInfo) {
        Long id = parseMediaId(linkInfo);
        if (id == null) {
            throw new IllegalArgumentException("not a media url: "
                    + (linkInfo == null ? null : linkInfo.getUrl()));
        }
        return id;
    }

    private static Long parseMediaId(LinkInfo linkInfo) {
        String url = linkInfo == null ? null : linkInfo.getUrl();
        if (url == null || !url.regionMatches(true, 0, MEDIA_PREFIX, 0, MEDIA_PREFIX.length())) {
            return null;
        }
        try {
            return Long.parseLong(url.substring(MEDIA_PREFIX.length()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
