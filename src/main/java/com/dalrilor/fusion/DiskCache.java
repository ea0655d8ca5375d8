/*
 * Keeps downloaded resources as files named after a hash of their URL and lets only one write task
 * per key be recorded at a time. load either reports an existing file at once, or registers the
 * caller's callback and calls prefetch, which asks the subclass for a write task, records it in
 * writeTasks and runs it on the shared executor. notifyCallbacks drains the callbacks for a key
 * and reports loaded or failed, and remove drops the key from writeTasks. Callbacks and tasks sit
 * in two maps, each guarded by its own monitor, and load also holds lock around its
 * check-and-register step. A separate cleanup task deletes old files and halves an oversized
 * directory.
 */
package com.dalrilor.fusion;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class DiskCache {
    /**
     * 缓存最大容量（单位MB）
     */
    public abstract int getMaxSizeMb();

    /**
     * 构造写入任务
     *
     * @param url       资源 URL
     * @param cacheFile 缓存文件
     * @param key       缓存键（url 的散列）
     */
    public abstract CacheWriteTask createWriteTask(String url, File cacheFile, String key);

    /**
     * 缓存最大容量（字节）
     */
    private final long maxBytes;
    /**
     * 1 MB，未使用
     */
    private final long trimThreshold = 1048576L;
    /**
     * 互斥锁
     */
    protected final Object lock = new Object();
    /**
     * Pending write tasks keyed by hashKey(url). A key stays until remove is called; while it is
     * present, load treats the URL as pending and prefetch starts no other task.
     */
    private final Map writeTasks;
    /**
     * 回调管理（key -> callbacks）
     */
    private final Map callbacksByKey;
    /**
     * getMaxSizeMb is called here, before any subclass field initializers run. An override must
     * not rely on subclass instance state, or it will see default values.
     */
    public DiskCache() {
        long mb = getMaxSizeMb();
        maxBytes = mb << 20;
        writeTasks = new HashMap();
        callbacksByKey = new HashMap();
    }

    /**
     * 加载资源（若未缓存则异步预取）
     *
     * @param context           上下文
     * @param url               资源 URL
     * @param location          缓存位置
     * @param callback          完成回调
     * @param listener          状态监听（可选）
     */
    public void load(Context context, String url, CacheLocation location, DownloadCallback callback, CacheStateCallback listener) {
        // An empty url returns without calling either the callback or the listener.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String key = hashKey(url);
        File dir = getCacheDir(context, location);
        // With no cache directory and no pending task, nothing below happens and the callback is
        // never invoked.
        File cacheFile = dir != null ? new File(dir, buildFileName(url)) : null;
        boolean alreadyPending = false;
        boolean scheduleFetch = false;
        boolean alreadyCached = false;
        // Two concurrent loads of an uncached URL can both register and both reach prefetch. Its
        // own check on writeTasks lets only one task be recorded and run.
        synchronized (lock) {
            if (hasPendingTask(url)) {
                addCallback(key, callback);
                alreadyPending = true;
            } else if (cacheFile != null) {
                if (!cacheFile.exists()) {
                    addCallback(key, callback);
                    scheduleFetch = true;
                } else {
                    alreadyCached = true;
                }
            }
        }
        // Notifications run outside the synchronized block. A pending caller only gets onPending
        // here, and its callback stays registered until notifyCallbacks drains the key.
        if (alreadyPending && listener != null) {
            listener.onPending(url);
        }
        if (alreadyCached && callback != null) {
            callback.onLoaded(key, cacheFile);
        }
        if (scheduleFetch) {
            prefetch(context, url, location);
        }
    }

    /**
     * 获取缓存文件路径
     *
     * @param context  上下文（用于获取缓存目录）
     * @param url      资源 URL
     * @param location 缓存位置
     * @return 缓存文件对象
     */
    public File getFile(Context context, String url, CacheLocation location) {
        File dir = getCacheDir(context, location);
        return dir != null ? new File(dir, buildFileName(url)) : null;
    }

    /**
     * 移除待处理的写入任务
     *
     * @param key 缓存键（通常为 url 的哈希）
     */
    public void remove(String key) {
        // Takes the hashed key, not the URL. After removal, load no longer reports the URL as
        // pending.
        synchronized (writeTasks) {
            writeTasks.remove(key);
        }
    }

    /**
     * 取出并清空所有回调
     */
    public Set drainCallbacks(String key) {
        // Returns null if the key never had a callback; otherwise it returns a copy of the set,
        // which may be empty after an earlier drain.
        return takeCallbacks(key);
    }

    /**
     * 统一的缓存 key 生成
     *
     * @param url 资源 URL
     * @return 散列字符串
     */
    public String hashKey(String url) {
        return HashUtils.hash(url);
    }

    /**
     * 获取缓存目录
     *
     * @param context  上下文
     * @param location 缓存位置
     * @return 缓存目录（内部/外部/临时）
     */
    public abstract File getCacheDir(Context context, CacheLocation location);

    /**
     * 清理临时目录（提交裁剪任务）
     *
     * @param context 上下文
     */
    public void clearTemporary(Context context) {
        File tempDir = getCacheDir(context, CacheLocation.TEMPORARY);
        if (tempDir != null) {
            scheduleCleanup(context, tempDir);
        }
    }

    private boolean hasPendingTask(String url) {
        synchronized (writeTasks) {
            return writeTasks.containsKey(hashKey(url));
        }
    }

    /**
     * 判断资源是否已缓存
     *
     * @param context  上下文
     * @param url      资源 URL
     * @param location 缓存位置
     * @return 是否已缓存
     */
    private boolean isCached(Context context, String url, CacheLocation location) {
        File dir = getCacheDir(context, location);
        // Checks the same hashed file name that load and getFile join onto the directory, so all
        // three agree on which file belongs to a URL.
        return dir != null && dir.exists() && FileUtils.exists(dir, buildFileName(url));
    }

    private void addCallback(String key, DownloadCallback callback) {
        synchronized (callbacksByKey) {
            // A null callback is skipped, so a load without one still schedules the fetch but
            // nothing is notified for it.
            if (callback != null) {
                Set set = (Set) callbacksByKey.get(key);
                if (set == null) {
                    set = new HashSet();
                }
                set.add(callback);
                callbacksByKey.put(key, set);
            }
        }
    }

    private Set takeCallbacks(String key) {
        synchronized (callbacksByKey) {
            Set set = (Set) callbacksByKey.get(key);
            if (set != null) {
                // Copies before clearing so the caller iterates its own set; the emptied set stays
                // in the map under the key.
                Set result = new HashSet(set);
                set.clear();
                return result;
            }
        }
        return null;
    }

    public void notifyCallbacks(String key, File file) {
        Set callbacks = takeCallbacks(key);
        if (callbacks != null) {
            for (Object obj : callbacks) {
                DownloadCallback callback = (DownloadCallback) obj;
                if (callback != null) {
                    // Existence is checked for each callback. A null or missing file makes each
                    // drained callback get onFailed.
                    if (file != null && file.exists()) {
                        callback.onLoaded(key, file);
                    } else {
                        callback.onFailed(key);
                    }
                }
            }
        }
    }

    private void scheduleCleanup(Context context, File dir) {
        // Uses the same byte limit as the cache and runs on the executor obtained from the
        // application context.
        CacheCleanupTask task = new CacheCleanupTask(dir, maxBytes);
        ((TaskExecutor) ServiceLocator.getInstance().getExecutor(context.getApplicationContext())).execute(task);
    }

    /**
     * 构建缓存文件名（保留扩展名）
     *
     * @param url 资源 URL
     * @return 文件名（不含路径）
     */
    public String buildFileName(String url) {
        // Returns an empty name when the url is empty, and the hash alone when it has no
        // extension. Callers still join that name onto the cache directory.
        if (!TextUtils.isEmpty(url)) {
            String extension = FileNameUtils.getExtension(url);
            if (!TextUtils.isEmpty(extension)) {
                return HashUtils.hash(url) + "." + extension;
            }
            return HashUtils.hash(url);
        }
        return "";
    }

    /**
     * 预取资源到缓存（异步）
     *
     * @param context  上下文
     * @param url      资源 URL
     * @param location 缓存位置
     */
    public void prefetch(Context context, String url, CacheLocation location) {
        if (TextUtils.isEmpty(url) || context == null) {
            return;
        }

        // A direct call registers no callback; it only starts a download when the file is absent.
        if (!isCached(context, url, location)) {
            String filename = buildFileName(url);
            File dir = getCacheDir(context, location);
            if (dir != null) {
                String key = hashKey(url);
                // The task is built before the duplicate check. When another task already holds
                // the key, this one is dropped without running.
                CacheWriteTask task = createWriteTask(url, new File(dir, filename), key);
                synchronized (writeTasks)  {
                    if (writeTasks.containsKey(key)) {
                        return;
                    }
                    writeTasks.put(key, task);
                }
                ((TaskExecutor) ServiceLocator.getInstance()
                        .getExecutor(context.getApplicationContext()))
                        .execute(task);
            }
        }
    }

    /**
     * 写入任务基类
     */
    protected static abstract class CacheWriteTask implements Runnable {
        protected final String url;
        protected final File file;
        protected final String hashKey;
        /**
         * Optional and set after construction through setListener, so it may be null when the task
         * runs.
         */
        protected CacheCallback listener;

        public CacheWriteTask(String url, File file, String hashKey) {
            this.url = url;
            this.file = file;
            this.hashKey = hashKey;
        }

        public void setListener(CacheCallback listener) {
            this.listener = listener;
        }
    }

    /**
     * 回调接口
     */
    protected interface CacheCallback {
        void onSuccess(String key, Object cacheHit);

        void onFailure(String key);
    }

    /**
     * 清理任务
     */
    private static class CacheCleanupTask implements Runnable {
        private final File dir;
        private final long maxSize;
        private final int maxAgeDays = 7;

        private CacheCleanupTask(File dir, long maxSize) {
            this.dir = dir;
            this.maxSize = maxSize;
        }

        private static int compareByModified(File f1, File f2) {
            if (f1.lastModified() > f2.lastModified()) {
                return 1;
            } else {
                return f1.lastModified() < f2.lastModified() ? -1 : 0;
            }
        }

        public static int compareFiles(File f1, File f2) {
            return compareByModified(f1, f2);
        }

        @Override
        public void run() {
            // Deletes files older than seven days first, so trimming only weighs what survives the
            // age pass.
            if (dir != null && dir.exists() && dir.isDirectory()) {
                deleteExpired();
                trimToSize();
            }
        }

        private void deleteExpired() {
            long expiredTime = TimeUtils.fromDays(maxAgeDays);
            File[] expiredFiles = FileUtils.listOlderThan(dir, expiredTime);
            if (expiredFiles != null && expiredFiles.length > 0) {
                deleteFiles(expiredFiles);
            }
        }

        /**
         * Runs one pass only. When the directory exceeds maxSize, files are sorted oldest first by
         * lastModified, and the older half is deleted using integer division. For example, 5 files
         * delete 2 and a single file deletes none, so the size can stay above the limit until a
         * later cleanup.
         */
        private void trimToSize() {
            long currentSize = FileUtils.sizeOf(dir);
            if (currentSize > maxSize) {
                ArrayList<File> fileList = new ArrayList<>();
                File[] files = dir.listFiles();
                if (files != null) {
                    Collections.addAll(fileList, files);
                    Collections.sort(fileList, CacheCleanupTask::compareFiles);
                    int deleteCount = fileList.size() / 2;
                    if (deleteCount > 0) {
                        File[] toDelete = new File[deleteCount];
                        for (int i = 0; i < deleteCount; ++i) {
                            toDelete[i] = fileList.get(i);
                        }
                        deleteFiles(toDelete);
                    }
                }
            }
        }

        private void deleteFiles(File[] files) {
            if (files != null) {
                for (File file : files) {
                    try {
                        // The result of delete is not checked; a file that cannot be removed
                        // simply stays in place.
                        file.delete();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
}
