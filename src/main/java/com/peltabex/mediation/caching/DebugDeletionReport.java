/*
 * Builds the text of a JSON array describing asset deletions, one object per put call, for a debug
 * report. Entries are appended to a single StringBuilder, and toString closes the array.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;

import com.peltabex.mediation.util.StringUtil;

public class DebugDeletionReport {

    private StringBuilder sb;
    /**
     * True until the first put, so a comma separates entries but never comes before the first one.
     */
    private boolean firstVal;

    public DebugDeletionReport() {
        sb = new StringBuilder("[");
        firstVal = true;
    }

    public void put(final @NonNull Asset val, int priority, boolean success, long deletionTimestamp) {

        if (firstVal) {
            firstVal = false;
        } else {
            sb.append(",");
        }

        // For a file "a.mp4" with serve ids s1 and s2, priority 3, a successful delete and time
        // 500, this writes
        // {"file_name":"a.mp4","serve_id":"s1,s2","priority_status":"3","deletion_Status":1,"deletion_timestamp":500}.
        sb.append("{")
                .append("\"file_name\":\"").append(val.file)
                .append("\",\"serve_id\":\"").append(StringUtil.join(val.serveIds, ","))
                .append("\",\"priority_status\":\"").append(priority)
                .append("\",\"deletion_Status\":").append(success ? 1 : 0)
                .append(",\"deletion_timestamp\":").append(deletionTimestamp)
                .append("}");
    }

    @Override
    public String toString() {
        // Appends the closing bracket to the shared builder itself, so each call adds another
        // bracket; read the string once, after the last put.
        sb.append("]");
        return sb.toString();
    }
}
