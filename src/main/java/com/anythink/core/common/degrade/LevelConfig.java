/*
 * Holds an immutable map of per-domain level snapshots with a capture timestamp. At construction
 * it also works out which domains are above level 0, the highest level, and the domains at that
 * level.
 */
package com.anythink.core.common.degrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LevelConfig {

    private final Map<Integer, Snapshot> levels;

    private final int maxLevel;

    private final List<Integer> activeLevels;

    private final List<Integer> topLevels;

    private final long timestamp;

    public LevelConfig(Map<Integer, Snapshot> levels, long timestamp) {
        this.levels = Collections.unmodifiableMap(new LinkedHashMap<Integer, Snapshot>(levels));

        List<Integer> active = new ArrayList<>();
        // maxLevel starts at 0, so negative levels never raise it and a map with no level above 0
        // gives 0. Example: levels {1:0, 2:2, 3:2, 4:1} give active domains [2, 3, 4], max 2 and
        // top domains [2, 3].
        int maxLevel = 0;
        for (Map.Entry<Integer, Snapshot> entry : levels.entrySet()) {
            int level = entry.getValue().getLevel();
            if (level > 0) {
                active.add(entry.getKey());
            }
            if (level > maxLevel) {
                maxLevel = level;
            }
        }

        List<Integer> top = new ArrayList<>();
        for (Map.Entry<Integer, Snapshot> entry : levels.entrySet()) {
            // When maxLevel is 0 no domain counts as top, so this list stays empty.
            if (maxLevel > 0 && entry.getValue().getLevel() == maxLevel) {
                top.add(entry.getKey());
            }
        }

        this.maxLevel = maxLevel;
        this.activeLevels = Collections.unmodifiableList(active);
        this.topLevels = Collections.unmodifiableList(top);
        this.timestamp = timestamp;
    }

    /**
     * A domain absent from the map answers with an initial snapshot instead of null.
     */
    public final Snapshot getLevel(int domain) {
        Snapshot snapshot = levels.get(domain);
        return snapshot != null ? snapshot : Snapshot.initial(domain);
    }

    private boolean hasNoMaxLevel() {
        return maxLevel == 0;
    }

    private List<Integer> getTopLevels() {
        return topLevels;
    }

    private List<Integer> getActiveLevels() {
        return activeLevels;
    }

    public final int getMaxLevel() {
        return maxLevel;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final Map<Integer, Snapshot> getLevels() {
        return levels;
    }
}
