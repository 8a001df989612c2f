/*
 * Builds object pools that wrap a pools.Pool with a factory and a resetter. acquire takes an
 * instance from the wrapped pool, or makes one with the factory when the pool returns null.
 * release resets the instance and then hands it back. Poolable instances are marked recycled on
 * release and unmarked on acquire. createListPool gives a synchronized pool of ArrayLists that are
 * cleared on release.
 */
package app.pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class PoolFactory {

  /**
   * A shared resetter that leaves released objects unchanged.
   */
  private static final Resetter NO_OP_RESETTER = new Resetter() {
    @Override
    public void reset(Object object) {}
  };

  /** Allows the recycled instance to be reset before it is reused. */
  public interface Resetter {
    /**
     * Implementers should clear the instance to make it reusable. For example, by clearing any
     * inner lists.
     *
     * @param object The instance to reset.
     */
    void reset(Object object);
  }

  /** Creates a new instance of the pooled object type. */
  public interface Factory {
    Object create();
  }

  /** Interface for getting a {@link PoolState} instance. */
  public interface Poolable {
    PoolState getPoolState();
  }

  private static pools.Pool createPool(pools.Pool pool, Factory factory) {
    return createPool(pool, factory, noOpResetter());
  }

  private static pools.Pool createPool(pools.Pool pool, Factory factory, Resetter resetter) {
    return new PoolImpl(pool, factory, resetter);
  }

  private static Resetter noOpResetter() {
    return NO_OP_RESETTER;
  }

  /**
   * Wraps a SynchronizedPool of the given size; released objects are not reset.
   */
  public static pools.Pool createSizedPool(int size, Factory factory) {
    return createPool(new pools.SynchronizedPool(size), factory);
  }

  /**
   * A list pool with size 20.
   */
  public static pools.Pool createDefaultPool() {
    return createListPool(20);
  }

  public static pools.Pool createListPool(int size) {
    return createPool(new pools.SynchronizedPool(size), new Factory() {
      public List create() {
        return new ArrayList();
      }
    }, new Resetter() {
      public void reset(Object object) {
        clearList((List) object);
      }

      private void clearList(List list) {
        list.clear();
      }
    });
  }

  private static final class PoolImpl implements pools.Pool {
    private final Factory factory;
    private final Resetter resetter;
    private final pools.Pool pool;

    PoolImpl(pools.Pool pool, Factory factory, Resetter resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public boolean release(Object instance) {
      if (instance instanceof Poolable) {
        ((Poolable)instance).getPoolState().setRecycled(true);
      }

      resetter.reset(instance);
      return pool.release(instance);
    }

    @Override
    public Object acquire() {
      // When the wrapped pool returns null, the factory makes a new instance. Verbose logging
      // (level 2) for the FactoryPools tag records each creation.
      Object instance = pool.acquire();
      if (instance == null) {
        instance = factory.create();
        if (Log.isLoggable("FactoryPools", 2)) {
          Log.v("FactoryPools", "Created new " + instance.getClass());
        }
      }

      if (instance instanceof Poolable) {
        ((Poolable)instance).getPoolState().setRecycled(false);
      }

      return instance;
    }
  }
}
