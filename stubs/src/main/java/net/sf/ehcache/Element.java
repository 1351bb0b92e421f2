/*
 * Stand-in for the cache core's class of the same name: only what this library calls.
 */
package net.sf.ehcache;

import java.io.Serializable;

/**
 * A cache entry: key, value, version, times, time to live and idle (seconds) and a search id.
 * An element on the cache's default lifespan takes its time to live and idle from the cache.
 */
public class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object key;
    private final Object value;
    private final long version;
    private final long creationTime;
    private volatile long lastAccessTime;
    private final long lastUpdateTime;
    private volatile long hitCount;
    private volatile boolean cacheDefaultLifespan;
    private volatile int timeToLive;
    private volatile int timeToIdle;
    private volatile long id;

    public Element(Object key, Object value) {
        this(key, value, 1L, System.currentTimeMillis(), 0L, 0L, true, 0, 0, 0L);
    }

    public Element(Object key, Object value, long version, long creationTime, long lastAccessTime, long hitCount,
                   boolean cacheDefaultLifespan, int timeToLive, int timeToIdle, long lastUpdateTime) {
        this.key = key;
        this.value = value;
        this.version = version;
        this.creationTime = creationTime;
        this.lastAccessTime = lastAccessTime;
        this.hitCount = hitCount;
        this.cacheDefaultLifespan = cacheDefaultLifespan;
        this.timeToLive = timeToLive;
        this.timeToIdle = timeToIdle;
        this.lastUpdateTime = lastUpdateTime;
    }

    public Object getObjectKey() {
        return key;
    }

    public Object getObjectValue() {
        return value;
    }

    public Serializable getKey() {
        return asSerializable(key, "key");
    }

    public Serializable getValue() {
        return asSerializable(value, "value");
    }

    private static Serializable asSerializable(Object object, String what) {
        if (object == null || object instanceof Serializable) {
            return (Serializable) object;
        }
        throw new CacheException("The " + what + " " + object + " is not Serializable");
    }

    public boolean isSerializable() {
        return (key == null || key instanceof Serializable) && (value == null || value instanceof Serializable);
    }

    public long getVersion() {
        return version;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Records a read: the access time (which time to idle counts from) and the hit count.
     */
    public void updateAccessStatistics() {
        lastAccessTime = System.currentTimeMillis();
        hitCount++;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public int getTimeToIdle() {
        return timeToIdle;
    }

    public boolean usesCacheDefaultLifespan() {
        return cacheDefaultLifespan;
    }

    /**
     * Gives an element on the cache's default lifespan the cache's time to live and idle.
     */
    public void setLifespanDefaults(int timeToLive, int timeToIdle) {
        if (cacheDefaultLifespan) {
            this.timeToLive = timeToLive;
            this.timeToIdle = timeToIdle;
        }
    }

    /**
     * Expired once its time to live has passed since creation, or its time to idle since the last
     * access (or creation, if never read); 0 means no limit.
     */
    public boolean isExpired() {
        long now = System.currentTimeMillis();
        if (timeToLive > 0 && now > creationTime + timeToLive * 1000L) {
            return true;
        }
        long idleSince = Math.max(creationTime, Math.max(lastAccessTime, lastUpdateTime));
        return timeToIdle > 0 && now > idleSince + timeToIdle * 1000L;
    }

    long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    /**
     * There is no equals or hashCode here, so elements compare by identity in this stub, unlike
     * Ehcache, where elements with equal keys are equal.
     */
    @Override
    public String toString() {
        return "[ key = " + key + ", value=" + value + ", version=" + version + ", hitCount=" + hitCount
                + ", CreationTime = " + creationTime + ", LastAccessTime = " + lastAccessTime + " ]";
    }
}
