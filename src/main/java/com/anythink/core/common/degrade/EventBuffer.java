/*
 * Splits the level transitions of each level shift into edges that explain the shift and edges
 * that are held back, and packages them into batches tagged with a session id. flushBatch keeps
 * held-back edges in a shared pending list until a level change, a forced flush or the size
 * threshold releases them, while rotateSession flushes that list under the old id before switching
 * ids. Each batch takes sorted copies of its lists, so clearing the pending list afterwards leaves
 * batches already issued unchanged.
 */
package com.anythink.core.common.degrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class EventBuffer {

    /**
     * Number of pending edges at which a call with an unchanged level still emits a batch,
     * labelled buffer_flush.
     */
    private static final int FLUSH_THRESHOLD = 32;

    private final List<LevelTransition> pending = new ArrayList<>();

    private String sessionId;

    public EventBuffer(String sessionId) {
        this.sessionId = normalizeSession(sessionId);
    }

    /**
     * Example: previous level 1 and snapshot level 3 send an edge 2 to 3, while edges 1 to 2 and 3
     * to 2 go to pending. When the level is unchanged every edge goes to pending. The call then
     * returns null unless force finds pending edges, or pending holds at least 32, and in either
     * case the caller's event name is replaced.
     */
    public final Batch flushBatch(DegradeController.LevelShift entry, String event, boolean force) {
        List<LevelTransition> edges = new ArrayList<>();
        int prev = entry.getPreviousLevel();
        int next = entry.getSnapshotLevel();

        for (LevelTransition edge : entry.getEvents()) {
            boolean include = false;
            if (next > prev) {
                if (edge.toLevel == next && edge.toLevel > edge.fromLevel) {
                    include = true;
                }
            } else if (next < prev) {
                if (edge.fromLevel == prev && edge.toLevel < prev) {
                    include = true;
                }
            }

            if (include) {
                edges.add(edge);
            } else {
                pending.add(edge);
            }
        }

        if (prev == next) {
            if (force && !pending.isEmpty()) {
                event = "terminal_flush";
            } else {
                if (pending.size() < FLUSH_THRESHOLD) {
                    return null;
                }
                event = "buffer_flush";
            }
        }

        Batch batch = new Batch(sessionId, event, prev, next, edges, pending, entry.getSnapshot());
        pending.clear();
        return batch;
    }

    public final Batch rotateSession(String newId, LevelConfig levels) {
        String updated = normalizeSession(newId);
        // Ids are compared after normalization, so null and empty ids both match s-unknown and
        // yield no batch.
        if (sessionId.equals(updated)) {
            return null;
        }
        Batch batch = null;
        if (!pending.isEmpty()) {
            int max = levels.getMaxLevel();
            // Edges left over from the old session go out as a terminal flush pinned at the
            // current maximum level, with an empty sent list.
            batch = new Batch(sessionId, "terminal_flush", max, max, Collections.<LevelTransition>emptyList(), pending, levels);
        }
        pending.clear();
        sessionId = updated;
        return batch;
    }

    private static String normalizeSession(String id) {
        if (id == null || id.length() == 0) {
            return "s-unknown";
        }
        return id;
    }

    public static final class Batch {

        final String sessionId;

        final String reason;

        final int startLevel;

        final int endLevel;

        final List<LevelTransition> sent;

        final List<LevelTransition> pending;

        final LevelConfig levels;

        public Batch(String sessionId, String reason, int startLevel, int endLevel, List<LevelTransition> sent, List<LevelTransition> pending,
              LevelConfig levels) {
            this.sessionId = sessionId;
            this.reason = reason;
            this.startLevel = startLevel;
            this.endLevel = endLevel;
            this.sent = sortedCopy(sent);
            this.pending = sortedCopy(pending);
            this.levels = levels;
        }

        /**
         * Orders edges by ascending timestamp and returns a read-only copy, so later changes to
         * the source list do not reach the batch.
         */
        private static List<LevelTransition> sortedCopy(List<LevelTransition> edges) {
            List<LevelTransition> copy = new ArrayList<LevelTransition>(edges);
            Collections.sort(copy, new Comparator<LevelTransition>() {
                @Override
                public final int compare(LevelTransition a, LevelTransition b) {
                    return Long.compare(a.timestamp, b.timestamp);
                }
            });
            return Collections.unmodifiableList(copy);
        }
    }
}
