package app.cache.key;

import B0.f_2;

import X0.k_2;

import java.security.MessageDigest;

/**
 * Cache key that wraps any object; equality, hash and digest all come from the wrapped object.
 */
public final class ObjectKey implements f_2 {
    private final Object b;

    public ObjectKey(Object key) {
        this.b = k_2.d(key);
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
    public void b(MessageDigest messageDigest) {
        // Feeds the object's toString bytes to the digest, so equal objects need equal toString
        // text.
        messageDigest.update(this.b.toString().getBytes(f_2.a));
    }
}
