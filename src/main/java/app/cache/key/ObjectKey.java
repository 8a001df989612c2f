/*
 * Wraps one non-null object as a Glide cache key whose equality, hash and disk-cache digest all
 * derive from that object.
 */
package app.cache.key;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public final class ObjectKey implements Key {
    private final Object b;

    public ObjectKey(Object key) {
        this.b = Preconditions.checkNotNull(key);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return this.b.equals(other.b);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.b.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{object=" + this.b + "}";
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Two wrapped objects with the same toString text produce the same disk digest, even when
        // equals says they differ.
        messageDigest.update(this.b.toString().getBytes(Key.CHARSET));
    }
}
