/*
 * Base for client-side Binder proxies. Subclasses get a request parcel already stamped with the
 * interface descriptor, write their arguments into it and pass it to transact, which sends it
 * synchronously and returns the reply.
 */
package app.ipc2;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderProxy implements IInterface {
   private final IBinder binder;
   private final String descriptor;

   protected BinderProxy(IBinder binder, String descriptor) {
      this.binder = binder;
      this.descriptor = descriptor;
   }

   @Override
   public final IBinder asBinder() {
      return binder;
   }

   protected final Parcel obtainRequest() {
      Parcel data = Parcel.obtain();
      data.writeInterfaceToken(descriptor);
      return data;
   }

   /**
    * Always recycles the request parcel, while the caller takes ownership of the returned reply.
    * readException rethrows any exception the remote side wrote into the reply, and a
    * RuntimeException recycles the reply before it is rethrown.
    */
   protected final Parcel transact(int code, Parcel data) throws RemoteException {
      Parcel reply = Parcel.obtain();

      try {
         binder.transact(code, data, reply, 0);
         reply.readException();
      } catch (RuntimeException e) {
         reply.recycle();
         throw e;
      } finally {
         data.recycle();
      }

      return reply;
   }
}
