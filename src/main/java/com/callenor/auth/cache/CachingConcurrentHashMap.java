/*
 * Wraps a ConcurrentHashMap whose values are stored as CacheEntry objects carrying an absolute
 * expiry time, together with a deque that records keys in insertion order so the oldest can be
 * evicted. put and putAll are the only paths that add entries. Each put moves a re-put key to the
 * tail of the deque, sweeps out every expired or rejected entry, and then evicts the head if the
 * map is still above maxSize. get, containsKey and containsValue check expiry and the validator
 * when they read, while size, keySet, values and entrySet report the stored entries as they are.
 */
package com.callenor.auth.cache;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implementation of ConcurrentHashMap that provides expiration and maximum size limit.
 * <p>
 * NOTE: THIS IMPLEMENTATION IS NOT ATOMIC.  It is still possible to have a value evicted from the cache
 * if CacheEntryValidator marks the value invalid within a very narrow time window.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class CachingConcurrentHashMap<K, V> implements Map<K, V> {
    /**
     * 600000 ms, that is ten minutes.
     */
    public static final long DEFAULT_TTL = 10 * 60 * 1000;
    public static final long DEFAULT_MAX_SIZE = 10000;

    private static final long CLEANUP_INTERVAL = 500;

    private final ConcurrentHashMap<K, CacheEntry<V>> delegate;
    /**
     * Keys ordered from oldest put to newest, so the head is the one evicted first; put, remove
     * and the sweep keep it in step with delegate.
     */
    private final ConcurrentLinkedDeque<K> order;
    private final long expireAfter;
    private final long maxSize;
    CacheEntryValidator<V> validator;

    /**
     * maxSize must be at least 1; with expireAfterMs 0 the expiry equals the insert time, so every
     * entry is already invalid on its first read. A null validator is replaced by one that accepts
     * every value.
     */
    public CachingConcurrentHashMap(long expireAfterMs, long maxSize, CacheEntryValidator<V> validator) {
        if (expireAfterMs < 0) {
            throw new IllegalArgumentException("Cache expireAfterMs cannot be negative");
        }
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Cache maxSize cannot be negative");
        }

        delegate = new ConcurrentHashMap<>();
        order = new ConcurrentLinkedDeque<>();
        expireAfter = expireAfterMs;
        this.maxSize = maxSize;
        this.validator = validator != null ? validator : val -> true;
    }

    public CachingConcurrentHashMap(CacheEntryValidator<V> validator) {
        this(DEFAULT_TTL, DEFAULT_MAX_SIZE, validator);
    }

    public CachingConcurrentHashMap() {
        this(DEFAULT_TTL, DEFAULT_MAX_SIZE, null);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        // Goes through get, so asking about an expired key also removes it.
        return get(key) != null;
    }

    @Override
    public boolean containsValue(Object value) {
        for (CacheEntry<V> entry : delegate.values()) {
            if (Objects.equals(value, entry.value) && isValid(entry)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public V get(Object key) {
        CacheEntry<V> entry = delegate.get(key);
        // An expired or rejected entry is removed here and reported as absent.
        if (entry != null && !isValid(entry)) {
            remove(key);
            return null;
        }
        return extract(entry);
    }

    @Nullable
    @Override
    public V put(K key, V value) {
        // Removing the key from both structures first moves a replaced key to the tail, so for
        // eviction a replacement counts as a new insert; the old value is returned even if it had
        // already expired.
        V old = null;
        if (delegate.containsKey(key)) {
            order.remove(key);
            old = extract(delegate.remove(key));
        }
        order.addLast(key);
        delegate.put(key, asEntry(value));
        // The sweep runs before the size check so that expired entries are shed first, and the
        // oldest live key is evicted only if the map is still above maxSize.
        cleanupExpiredEntries();
        maybeCrunch();
        return old;
    }

    @Override
    public V remove(Object key) {
        V old = extract(delegate.remove(key));
        if (old != null) {
            order.remove(key);
        }
        return old;
    }

    @Override
    public void putAll(@NotNull Map<? extends K, ? extends V> m) {
        for (Entry<? extends K, ? extends V> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public void clear() {
        order.clear();
        delegate.clear();
    }

    @NotNull
    @Override
    public Set<K> keySet() {
        // A live view of the delegate's keys, taken with no validity check.
        return delegate.keySet();
    }

    @NotNull
    @Override
    public Collection<V> values() {
        // A snapshot list: later cache writes do not show in it, and writes to it do not reach the
        // cache.
        return delegate.values().stream().map(CacheEntry::getValue).collect(Collectors.toList());
    }

    @NotNull
    @Override
    public Set<Entry<K, V>> entrySet() {
        // Had to do all of this to extract the entry value from the delegate map and return a set of entry key + value's.
        return delegate.entrySet().stream()
                .map(e -> new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue().getValue()))
                .collect(LinkedHashSet::new, HashSet::add, AbstractCollection::addAll);
    }

    private V extract(CacheEntry<V> entry) {
        return entry == null ? null : entry.getValue();
    }

    private CacheEntry<V> asEntry(V val) {
        return new CacheEntry<>(val, getExpiry());
    }

    private long getExpiry() {
        // An absolute time: with the ten-minute default, a put at 1000 ms expires at 601000.
        return expireAfter + System.currentTimeMillis();
    }

    private void maybeCrunch() {
        // Evicts at most one key per call; because each put adds at most one key, single-threaded
        // use keeps the size at most maxSize. Example: with maxSize 2, puts of a, b and c leave
        // size 3, so a, the head of the deque, is removed.
        if (delegate.size() > maxSize) {
            K key = order.pop();
            if (key != null) {
                delegate.remove(key);
            }
        }
    }

    private boolean isValid(CacheEntry<V> entry) {
        /*
        An entry is valid while it has not expired and the validator still accepts its value.
         */
        long now = System.currentTimeMillis();
        // Expiry is exclusive, so an entry read in the very millisecond it expires is already
        // invalid.
        return (now < entry.expiry) && validator.isValid(entry.getValue());
    }

    private void cleanupExpiredEntries() {
        // Keys are gathered during the pass and then removed from both delegate and order so the
        // two stay in step; this sweep visits every entry on every put.
        List<K> deleteKeys = new ArrayList<>();
        long now = System.currentTimeMillis();
        delegate.forEach((key, cacheEntry) -> {
            if ((now > cacheEntry.getExpiry()) || !validator.isValid(cacheEntry.getValue())) {
                deleteKeys.add(key);
            }
        });
        deleteKeys.forEach(key -> {
            delegate.remove(key);
            order.remove(key);
        });
    }

    static final class CacheEntry<V> {
        private final V value;
        private final long expiry;

        public CacheEntry(V value, long expiry) {
            this.value = value;
            this.expiry = expiry;
        }

        public V getValue() {
            return value;
        }

        public long getExpiry() {
            return expiry;
        }

        /**
         * Two entries are equal only when both value and expiry match, so the same value put at
         * different times gives unequal entries.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof CacheEntry)) return false;
            final CacheEntry<?> other = (CacheEntry<?>) o;
            if (this.getExpiry() != other.getExpiry()) return false;
            final Object thisValue = this.getValue();
            final Object otherValue = other.getValue();
            if (thisValue == null ? otherValue != null : !thisValue.equals(otherValue)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long expiry = this.getExpiry();
            result = result * PRIME + (int) (expiry >>> 32 ^ expiry);
            final Object value = this.getValue();
            result = result * PRIME + (value == null ? 43 : value.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "CachingConcurrentHashMap.CacheEntry(value=" + this.getValue() + ", expiry=" + this.getExpiry() + ")";
        }
    }

    /**
     * Additional check to determine if a CacheEntry is still relevant based on its value.
     *
     * @see CachingConcurrentHashMap
     */
    @FunctionalInterface
    public interface CacheEntryValidator<V> {
        /**
         * Called on reads through get and containsValue and on every entry during the sweep in
         * each put, so its cost is paid on each of those calls.
         */
        boolean isValid(V cacheEntryValue);
    }
}
