/*
 * Abstract cache from URLs to resources of type T: it keeps up to memoCapacity values in memory
 * and stores them through either a CachePersistStrategy or a PersistentTreeSet file. getResource
 * never blocks. It returns an in-memory hit at once, or returns null after queueing a
 * LoadFromFileTask for a stored URL or a DownloadTask through addResource. The result later
 * reaches the caller's handler. A download runs through the shared WebToolkit and the subclass's
 * createResouce, then the value is put in memory, passed to the handler and stored. The map, the
 * FIFO resQueue and addedRes are shared by callers and task callbacks, so the two lists are
 * updated under their own locks. Without a persistStrategy, a persist file must be set before any
 * lookup, because hasPersisted then reads persistSet.
 */
package org.sysazo.magdown.ctl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import sysazo.persist.PersistentTreeSet;
import sysazo.util.BackgroundWorkController;

import org.sysazo.magdown.ctl.cache.CachePersistStrategy;
import org.sysazo.magdown.ctl.net.WebToolkit;

public abstract  class UrlResourceCache<T> {
    private static Logger log = Logger.getLogger(UrlResourceCache.class.getName());
    /**
     * Most entries the in-memory map keeps before the oldest is evicted; default 30.
     */
    private int memoCapacity = 30;
    private File persistFile;
    /**
     * File-backed set of ResourceEntity ordered by ResourceComparator; used only while
     * persistStrategy is null.
     */
    private PersistentTreeSet<ResourceEntity> persistSet;
    /**
     * A ConcurrentHashMap, because callers read it while task callbacks put into it and remove
     * from it.
     */
    private Map<String, T> cache;
    /**
     * URLs in the order they entered cache; the head is the first to be evicted. Guarded by its
     * own monitor.
     */
    private LinkedList<String> resQueue = new LinkedList<>();
    /**
     * URLs with a download queued or running. An entry is removed when its DownloadTask ends, and
     * all entries are removed by stop().
     */
    private Set<String> addedRes = new HashSet<>();
    protected BackgroundWorkController downloadExecutor;
    protected BackgroundWorkController loadExecutor;
    private ResourceComparator comparator = new ResourceComparator();
    /**
     * Shared by every download; downloadResource sets its referer header just before each request.
     */
    protected WebToolkit connection;
    /**
     * When non-null, this replaces persistSet for checking, storing and loading.
     */
    protected CachePersistStrategy<T> persistStrategy;

    public UrlResourceCache() {
        super();
        downloadExecutor = new BackgroundWorkController(2, 1);
        cache = new ConcurrentHashMap<>();
        loadExecutor = new BackgroundWorkController(1, 1);
        connection = new WebToolkit(false);
    }

    /**
     * Opens the given file as the store, or creates it if it is absent.
     */
    public UrlResourceCache(File persistFile) throws IOException {
        this();
        setPersistFile(persistFile);
    }

    public int getMemoCapacity() {
        return memoCapacity;
    }

    public void setMemoCapacity(int memoCapacity) {
        this.memoCapacity = memoCapacity;
    }

    public File getPersistFile() {
        return persistFile;
    }

    /**
     * Passing the current file again returns at once. Any other file closes the previous set and
     * opens a fresh one, created with the id comparator when the file does not exist yet and
     * loaded otherwise. Values already in memory are kept.
     */
    public void setPersistFile(File persistFile) throws IOException {
        log.info("persistFile " + persistFile);
        if (this.persistFile != null && this.persistFile.equals(persistFile)) {
            log.info("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXx");
            return;
        }
        this.persistFile = persistFile;
        if (persistSet != null) {
            persistSet.close();
        }
        persistSet = new PersistentTreeSet<>();
        if (!persistFile.exists()) {
            persistSet.create(persistFile, comparator);
        } else {
            persistSet.load(persistFile);
        }
    }

    /**
     * Queues a download only when the URL is in neither memory nor storage nor addedRes. The check
     * and the add on addedRes happen under one lock, so concurrent calls for the same URL queue at
     * most one task.
     */
    public void addResource(String url, String referer, UrlResouceCacheHandler<T> handler) {
        if (cache.containsKey(url) || hasPersisted(url)) return;
        synchronized (addedRes) {
            if (addedRes.contains(url)) {
                log.fine(">> already added: " + downloadExecutor.readStatus());
                return;
            }
            addedRes.add(url);
        }
        log.fine(">> add " + url);
        BackgroundWorkController.Task task = new DownloadTask(url, referer, handler);
        downloadExecutor.addTask(task);
    }

    protected boolean hasPersisted(String url) {
        if (persistStrategy != null) {
            return persistStrategy.hasPersisted(url);
        } else {
            // The probe entity carries a null resource, because the comparator looks only at id,
            // the URL's hashCode.
            return persistSet.contains(new ResourceEntity<>(url,null));
        }
    }

    /**
     * In the null case, the value arrives later through handler.handleResourceLoaded, or
     * handleResourceError on failure.
     */
    public T getResource(String url, String referer, UrlResouceCacheHandler<T> handler) {
        T res = cache.get(url);
        if (res != null) {
            return res;
        }
        if (hasPersisted(url)) {
            loadExecutor.addTask(new LoadFromFileTask(url, handler));
        } else {
            addResource(url, referer, handler);
        }
        return null;
    }

    /**
     * Interrupts running work, then clears addedRes so later calls can queue the same URLs again,
     * then drops queued tasks. Values in memory and in storage stay.
     */
    public void stop() {
        loadExecutor.interruptAll();
        downloadExecutor.interruptAll();
        synchronized (addedRes) {
            addedRes.clear();
        }
        loadExecutor.clearTasks();
        downloadExecutor.clearTasks();
    }

    protected T downloadResource(String url, String referer) throws Exception {
        // A new handler per request keeps results of concurrent downloads apart; the result is
        // null if handleStream is never called.
        StreamHandler streamHandler = new StreamHandler();
        connection.setRefererHeader(referer);
        connection.request(url, streamHandler);
        return streamHandler.getResource();
    }

    class StreamHandler implements ResponseStreamHandler2 {
        T res;

        public StreamHandler() {
            super();
        }

        @Override
        public void handleStream(int status, InputStream in, String charset) throws Exception {
            res = createResouce(in);
        }

        @Override
        public void handleException(Exception ex) {

        }

        public T getResource() {
            return res;
        }
    }

    /**
     * Subclass hook that turns the response body into a resource; StreamHandler.handleStream calls
     * it.
     */
    protected abstract T createResouce(InputStream in) throws Exception;


    /**
     * Stores through the strategy if one is set, otherwise as a ResourceEntity in persistSet.
     */
    protected void persistResource(String url, T res) {
        if (persistStrategy != null) {
            persistStrategy.persistResource(url, res);
        } else {
            ResourceEntity entity = new ResourceEntity(url, res);
            persistSet.add(entity);
        }
    }

    private class DownloadTask implements BackgroundWorkController.Task<T> {
        String url;
        String referer;
        UrlResouceCacheHandler<T> handler;

        public DownloadTask(String url, String referer, UrlResouceCacheHandler<T> handler) {
            this.url = url;
            this.handler = handler;
            this.referer = referer;
        }

        @Override
        public T execute() throws Exception {
            return downloadResource(url, referer);
        }

        /**
         * Eviction example: with capacity 30, the 31st distinct URL makes the size 31, so the head
         * of resQueue, the earliest URL added, is removed. addedRes is released before the handler
         * runs. The handler sees the value before it is stored.
         */
        public void onTaskDone(T result) {
            cache.put(url, result);
            synchronized (resQueue) {
                resQueue.add(url);
            }
            // evict the oldest entry once the in-memory cache is over capacity
            if (cache.size() > memoCapacity) {
                synchronized (resQueue) {
                    String remove = resQueue.removeFirst();
                    cache.remove(remove);
                }
            }
            synchronized (addedRes) {
                addedRes.remove(url);
            }
            handler.handleResourceLoaded(url, result);
            persistResource(url, result);
        }

        /**
         * Releasing the URL lets a later addResource retry it.
         */
        public void onTaskFail(Exception thr) {
            synchronized (addedRes) {
                addedRes.remove(url);
            }
            handler.handleResourceError(url, thr);
        }
    }

    private class LoadFromFileTask implements BackgroundWorkController.Task<T> {
        String url;
        UrlResouceCacheHandler<T> handler;

        public LoadFromFileTask(String url, UrlResouceCacheHandler<T> handler) {
            this.url = url;
            this.handler = handler;
        }

        @Override
        public T execute() throws Exception {
            if (persistStrategy != null) {
                return persistStrategy.activeResouce(url);
            } else {
                // The lookup uses the same hash-keyed probe as hasPersisted.
                ResourceEntity<T> en = (ResourceEntity<T>) persistSet.getPersistedValue(new ResourceEntity<>(url, null));
                T res = en.resourceObj;
                return res;
            }
        }

        /**
         * Same eviction as DownloadTask. It leaves addedRes alone, because load tasks never enter
         * it, and it stores nothing again.
         */
        public void onTaskDone(T result) {
            cache.put(url, result);
            synchronized (resQueue) {
                resQueue.add(url);
            }
            if (cache.size() > memoCapacity) {
                synchronized (resQueue) {
                    String remove = resQueue.removeFirst();
                    cache.remove(remove);
                }
            }
            handler.handleResourceLoaded(url, result);
        }

        public void onTaskFail(Exception thr) {
            handler.handleResourceError(url, thr);
        }
    }


    /**
     * Orders entities by id alone, so two URLs with equal hashCode count as one entry.
     */
    static class ResourceComparator implements PersistentTreeSet.PersistentComparator<ResourceEntity> {
        @Override
        public int compare(ResourceEntity o1, ResourceEntity o2) {
            return Integer.compare(o1.id, o2.id);
        }
    }

    /**
     * Serializable so that it can be held in persistSet. setUrl changes only url, while id keeps
     * the hash of the constructor's URL.
     */
    static class ResourceEntity<T> implements Serializable {
        private String url;
        public int id;
        public T resourceObj;

        public ResourceEntity(String url, T obj) {
            super();
            this.url = url;
            this.id = url.hashCode();
            this.resourceObj = obj;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

    }

    @Override
    protected void finalize() throws Throwable {
        persistSet.close();
    }
}
