package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Design-mode overlay of a page's data dictionary (@showdata;): the data as it is at that line,
 * shown as a table at the end of the page.
 */
public class DebugDataOverlay {

    /**
     * One overlay per exchange: a later process call on the same exchange replaces the earlier
     * one.
     */
    private static final String VIEW_OBJECT = "$$debugDataOverlay";

    public static void process(BaseHttpExchange he, DataValues data) {
        // Fixed to the lower right corner above the page, at most half the window high, scrolling
        // when longer.
        StringBuilder sb = new StringBuilder("<div style=\"position:fixed;right:0;bottom:0;max-height:50%;overflow:auto;"
                + "background:#ffd;font:11px monospace;z-index:99999\"><table>");
        // Keys and values are HTML-escaped, so data text shows literally rather than as markup.
        data.forEach((k, v) -> sb.append("<tr><td>").append(StringEscapeUtils.escapeHtml4(k)).append("</td><td>")
                .append(StringEscapeUtils.escapeHtml4(v)).append("</td></tr>"));
        // Kept as a view object and added only by append. It shows the data as at the @showdata
        // line, yet lands at the page end.
        he.setViewObject(VIEW_OBJECT, sb.append("</table></div>").toString());
    }

    /** Adds the overlay, if the page asked for one, to the rendered page */
    static void append(BaseHttpExchange he, StringList output) {
        Object overlay = he.getViewObject(VIEW_OBJECT);
        if (overlay != null) {
            // Added as one line after the rendered page.
            output.add(overlay.toString());
        }
    }
}
