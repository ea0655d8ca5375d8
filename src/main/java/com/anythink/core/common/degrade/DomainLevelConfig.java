/*
 * Turns a JSON list of domains into degrade parameters for each domain (1–4) and level (1–3), and
 * combines levels into a Rule. parse counts domain ids first and then builds LevelParams only for
 * ids that occur exactly once. LevelParams.parse keeps only the values that pass its range checks,
 * so a missing or bad key stays null. getPolicy merges levels 1 up to the requested level into a
 * fresh LevelParams, keeping the stricter value of each field, and build fills every unset field
 * with a default.
 */
package com.anythink.core.common.degrade;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DomainLevelConfig {
    /**
     * Maps domain id to level number to params. It holds only domains that had at least one
     * parsable level, and within them only the levels that were present.
     */
    private final Map<Integer, Map<Integer, LevelParams>> levels;

    /**
     * Every field is null when its key is missing or rejected, so merge can tell "not set" apart
     * from a real value and build can choose the default.
     */
    public static final class LevelParams {

        private Integer parallelReqNum;

        private Long bannerRefreshInterval;

        private Integer autoReqSwitch;

        private Integer reqMode;

        private Long bidInterval;

        private Integer maxCachedNum;

        private Integer reqWfAfterBid;

        private Integer bidFailRetry;

        private Rule.Mode loadLimitMode;

        /**
         * Each key goes through toLongOrNull, so strings and fractional numbers are skipped rather
         * than truncated. For example, banner_refresh_t 1500 is dropped, while 2000 or -1 is kept.
         */
        public static LevelParams parse(JSONObject json, int maxCachedLimit) {
            LevelParams levelParams = new LevelParams();
            Long parallel = DomainLevelConfig.toLongOrNull(json.opt("parallel_req_num"));
            if (parallel != null && parallel.longValue() >= 1 && parallel.longValue() <= Integer.MAX_VALUE) {
                levelParams.parallelReqNum = Integer.valueOf(parallel.intValue());
            }
            Long refresh = DomainLevelConfig.toLongOrNull(json.opt("banner_refresh_t"));
            if (refresh != null && (refresh.longValue() == -1 || refresh.longValue() >= 2000)) {
                levelParams.bannerRefreshInterval = refresh;
            }
            Long autoReq = DomainLevelConfig.toLongOrNull(json.opt("auto_req_sw"));
            // Only the value 2 is recognised; any other number leaves the field null, so build
            // later turns it into 0.
            if (autoReq != null && autoReq.longValue() == 2) {
                levelParams.autoReqSwitch = 2;
            }
            Long mode = DomainLevelConfig.toLongOrNull(json.opt("req_mode"));
            if (mode != null && (mode.longValue() == 0 || mode.longValue() == 1)) {
                levelParams.reqMode = Integer.valueOf(mode.intValue());
            }
            Long interval = DomainLevelConfig.toLongOrNull(json.opt("bid_interval"));
            if (interval != null && interval.longValue() >= 0) {
                levelParams.bidInterval = interval;
            }
            Long maxCached = DomainLevelConfig.toLongOrNull(json.opt("max_cached_num"));
            // A maxCachedLimit of zero or less disables the cap. With a limit of 5, a value of 8
            // is dropped and the field stays null.
            if (maxCached != null && maxCached.longValue() >= 1 && maxCached.longValue() <= Integer.MAX_VALUE && (maxCachedLimit <= 0 || maxCached.longValue() <= maxCachedLimit)) {
                levelParams.maxCachedNum = Integer.valueOf(maxCached.intValue());
            }
            Long wfAfterBid = DomainLevelConfig.toLongOrNull(json.opt("req_wf_after_bid"));
            if (wfAfterBid != null && wfAfterBid.longValue() == 1) {
                levelParams.reqWfAfterBid = 1;
            }
            Long retry = DomainLevelConfig.toLongOrNull(json.opt("bid_fail_retry"));
            if (retry != null && retry.longValue() == 2) {
                levelParams.bidFailRetry = 2;
            }
            Long loadLimit = DomainLevelConfig.toLongOrNull(json.opt("load_limit"));
            if (loadLimit != null && loadLimit.longValue() == 1) {
                levelParams.loadLimitMode = Rule.Mode.REJECT;
            }
            return levelParams;
        }

        /**
         * Folds another level into this one so that the stricter setting wins. parallelReqNum and
         * maxCachedNum take the minimum, while reqMode and bidInterval take the maximum. Any flag
         * that is set on the other side becomes set here. Only this object changes; other is only
         * read. Example: parallel 3 merged with 2 gives 2.
         */
        public final void merge(LevelParams other) {
            Integer mergedReqMode;
            Long mergedBidInterval;
            Integer otherParallel = other.parallelReqNum;
            if (otherParallel != null) {
                Integer ownParallel = this.parallelReqNum;
                this.parallelReqNum = ownParallel == null ? Integer.valueOf(otherParallel.intValue()) : Integer.valueOf(Math.min(ownParallel.intValue(), other.parallelReqNum.intValue()));
            }
            Long otherRefresh = other.bannerRefreshInterval;
            if (otherRefresh != null) {
                Long ownRefresh = this.bannerRefreshInterval;
                if (ownRefresh == null) {
                    this.bannerRefreshInterval = otherRefresh;
                } else {
                    // -1 (refresh off) takes precedence, otherwise the longer interval wins
                    if (ownRefresh.longValue() != -1 && other.bannerRefreshInterval.longValue() == -1) {
                        this.bannerRefreshInterval = -1L;
                    } else if (this.bannerRefreshInterval.longValue() != -1) {
                        this.bannerRefreshInterval = Long.valueOf(Math.max(this.bannerRefreshInterval.longValue(), other.bannerRefreshInterval.longValue()));
                    }
                }
            }
            if (other.autoReqSwitch != null) {
                // parse only ever stores 2 here, so copying the constant matches the other side's
                // value.
                this.autoReqSwitch = 2;
            }
            Integer otherReqMode = other.reqMode;
            if (otherReqMode != null) {
                Integer ownReqMode = this.reqMode;
                if (ownReqMode == null) {
                    mergedReqMode = Integer.valueOf(otherReqMode.intValue());
                } else {
                    mergedReqMode = Integer.valueOf(Math.max(ownReqMode.intValue(), other.reqMode.intValue()));
                }
                this.reqMode = mergedReqMode;
            }
            Long otherBidInterval = other.bidInterval;
            if (otherBidInterval != null) {
                Long ownBidInterval = this.bidInterval;
                if (ownBidInterval == null) {
                    mergedBidInterval = Long.valueOf(otherBidInterval.longValue());
                } else {
                    mergedBidInterval = Long.valueOf(Math.max(ownBidInterval.longValue(), other.bidInterval.longValue()));
                }
                this.bidInterval = mergedBidInterval;
            }
            Integer otherMaxCached = other.maxCachedNum;
            if (otherMaxCached != null) {
                Integer ownMaxCached = this.maxCachedNum;
                this.maxCachedNum = ownMaxCached == null ? Integer.valueOf(otherMaxCached.intValue()) : Integer.valueOf(Math.min(ownMaxCached.intValue(), other.maxCachedNum.intValue()));
            }
            if (other.reqWfAfterBid != null) {
                this.reqWfAfterBid = 1;
            }
            if (other.bidFailRetry != null) {
                this.bidFailRetry = 2;
            }
            if (other.loadLimitMode != null) {
                this.loadLimitMode = Rule.Mode.REJECT;
            }
        }

        public final Rule build() {
            // Fills unset fields with defaults: 0 for parallel count, refresh interval,
            // auto-request switch, waterfall-after-bid and bid retry, and -1 for request mode, bid
            // interval and max cached. A null load-limit mode becomes INHERIT.
            return Rule.create(intOrDefault(this.parallelReqNum, 0), longOrDefault(this.bannerRefreshInterval, 0L), intOrDefault(this.autoReqSwitch, 0), intOrDefault(this.reqMode, -1), longOrDefault(this.bidInterval, -1L), intOrDefault(this.maxCachedNum, -1), intOrDefault(this.reqWfAfterBid, 0), intOrDefault(this.bidFailRetry, 0), this.loadLimitMode == null ? Rule.Mode.INHERIT : this.loadLimitMode);
        }

        private static int intOrDefault(Integer value, int defaultValue) {
            return value == null ? defaultValue : value.intValue();
        }

        private static long longOrDefault(Long value, long defaultValue) {
            return value == null ? defaultValue : value.longValue();
        }

        private LevelParams() {
        }

        public LevelParams(byte ignored) {
            this();
        }
    }

    private DomainLevelConfig(Map<Integer, Map<Integer, LevelParams>> map) {
        // Only the outer map is copied and wrapped; the per-domain maps are the ones parse built.
        this.levels = Collections.unmodifiableMap(new LinkedHashMap(map));
    }

    /**
     * Merges the configured params of levels 1 up to the given level of a domain.
     */
    public final Rule getPolicy(int domain, int level) {
        Map<Integer, LevelParams> domainLevels = this.levels.get(Integer.valueOf(domain));
        // An unknown domain, or a level outside 1..3, gives Rule.defaults() instead of a merged
        // rule.
        if (domainLevels != null && level > 0 && level <= 3) {
            // A new accumulator is used on each call, so the stored LevelParams are never changed
            // by merge.
            LevelParams merged = new LevelParams((byte) 0);
            for (int current = 1; current <= level; current++) {
                // Levels that are not configured are skipped. With only levels 1 and 3 present,
                // level 3 merges those two and level 2 returns level 1's values.
                LevelParams params = domainLevels.get(Integer.valueOf(current));
                if (params != null) {
                    merged.merge(params);
                }
            }
            return merged.build();
        }
        return Rule.defaults();
    }

    /**
     * Has no domains, so getPolicy on this config always returns Rule.defaults().
     */
    public static DomainLevelConfig empty() {
        return new DomainLevelConfig(Collections.emptyMap());
    }

    /**
     * Accepts only Number instances that are finite and whole and that fit the long range, checked
     * as a double. For example, 3.0 gives 3, 2.5 gives null, and the string "3" gives null.
     */
    private static Long asWholeLong(Object value) {
        Number number;
        if (value instanceof Number) {
            number = (Number) value;
        } else {
            number = null;
        }
        if (number == null) {
            return null;
        }
        double doubleValue = number.doubleValue();
        if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue) || doubleValue != Math.rint(doubleValue) || doubleValue < Long.MIN_VALUE || doubleValue > Long.MAX_VALUE) {
            return null;
        }
        return Long.valueOf(number.longValue());
    }

    public static Long toLongOrNull(Object value) {
        return asWholeLong(value);
    }

    /**
     * A null json, or a missing or non-array "domains", gives an empty config. Entries that lack a
     * "levels" object, or whose levels object has none of the keys "1" to "3", add nothing.
     */
    public static DomainLevelConfig parse(JSONObject json, int maxCachedLimit) {
        if (json == null) {
            return empty();
        }
        JSONArray domains = json.optJSONArray("domains");
        if (domains == null) {
            return empty();
        }
        LinkedHashMap domainCounts = new LinkedHashMap();
        // First pass: count each valid domain id. In [{domain:1},{domain:1},{domain:2}], domain 1
        // counts 2 and is dropped later, while domain 2 counts 1.
        for (int index = 0; index < domains.length(); index++) {
            JSONObject entry = domains.optJSONObject(index);
            if (entry != null) {
                int domain = toIntOrDefault(entry.opt("domain"));
                if (domain > 0 && domain <= 4) {
                    Integer key = Integer.valueOf(domain);
                    Integer count = (Integer) domainCounts.get(key);
                    domainCounts.put(key, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
                }
            }
        }
        // Domains that appear more than once are ignored
        LinkedHashMap result = new LinkedHashMap();
        for (int index = 0; index < domains.length(); index++) {
            JSONObject entry = domains.optJSONObject(index);
            if (entry != null) {
                int domain = toIntOrDefault(entry.opt("domain"));
                // The count lookup is never null here, because the first pass counted every id
                // that passes this same range check.
                if (domain > 0 && domain <= 4 && ((Integer) domainCounts.get(Integer.valueOf(domain))).intValue() == 1) {
                    JSONObject levelsJson = entry.optJSONObject("levels");
                    if (levelsJson == null) {
                        continue;
                    } else {
                        LinkedHashMap domainLevels = new LinkedHashMap();
                        for (int level = 1; level <= 3; level++) {
                            // Levels are looked up by the string keys "1", "2" and "3"; other keys
                            // are ignored.
                            JSONObject levelJson = levelsJson.optJSONObject(String.valueOf(level));
                            if (levelJson != null) {
                                domainLevels.put(Integer.valueOf(level), LevelParams.parse(levelJson, maxCachedLimit));
                            }
                        }
                        if (!domainLevels.isEmpty()) {
                            result.put(Integer.valueOf(domain), domainLevels);
                        }
                    }
                }
            }
        }
        return new DomainLevelConfig(result);
    }

    private static DomainLevelConfig parseWithDefault(JSONObject json) {
        return parse(json, -1);
    }

    /**
     * Values that are not whole, or lie outside the int range, become -1, which the callers'
     * domain > 0 check rejects.
     */
    private static int toIntOrDefault(Object value) {
        Long longValue = asWholeLong(value);
        if (longValue == null || longValue.longValue() < Integer.MIN_VALUE || longValue.longValue() > Integer.MAX_VALUE) {
            return -1;
        }
        return longValue.intValue();
    }
}
