/*
 * Base for Binder client proxies. A subclass passes in the binder and the interface descriptor. It
 * then gets a request parcel from obtainRequestParcel, writes its arguments, and hands the parcel
 * to transactAndRead with a transaction code. transactAndRead makes the call synchronously,
 * rethrows any exception the remote side reported, and recycles both parcels.
 */
package app.credential.proxy;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class BaseCredentialServiceProxy implements IInterface {
   private final IBinder binder;
   private final String descriptor;

   protected BaseCredentialServiceProxy(IBinder binder, String descriptor) {
      this.binder = binder;
      // Each proxy writes the interface token given by its subclass.
      this.descriptor = descriptor;
   }

   protected Parcel obtainRequestParcel() {
      Parcel parcel = Parcel.obtain();
      parcel.writeInterfaceToken(this.descriptor);
      return parcel;
   }

@Override
public IBinder asBinder() {
   return this.binder;
}

/**
 * This method owns data from here on. It is recycled in the finally block whether or not the call
 * fails, so callers must not touch it afterwards. Any throwable, including RemoteException, leaves
 * unchecked through sneakyThrow.
 */
protected void transactAndRead(int code, Parcel data) {
   try {
      Parcel reply = Parcel.obtain();

      try {
         this.binder.transact(code, data, reply, 0);
         reply.readException();
      } finally {
         data.recycle();
         reply.recycle();
      }

   } catch (Throwable e) {
      throw sneakyThrow(e);
   }
}

// Rethrows the given throwable, checked or not, without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
   throw (T) thrown;
}
}
