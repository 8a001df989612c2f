package app.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/** Implementation of an IPC interface based on a receiver of a result. */
public interface IResultReceiver extends IInterface {
	/** Static helper for reading a parcelable that may be absent. */
	abstract class ParcelUtils {
	    private static Object readParcelable(Parcel in, Parcelable.Creator c) {
	        // A leading int flag marks whether a value follows; zero means the sender wrote null
	        // and nothing else is read.
	        return (in.readInt()!=0) ? c.createFromParcel(in) : null;
	    }
	}

	/** Local-side IPC implementation stub class. */
	abstract class Stub extends Binder implements IResultReceiver {
		public Stub() {
			// Registering under DESCRIPTOR lets asInterface in the same process return this object
			// directly instead of a proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IResultReceiver interface, generating a
		 * proxy if needed.
		 */
		public static IResultReceiver asInterface(IBinder obj) {
			if (obj==null) return null;

			// A local match means caller and receiver share a process, so calls skip marshalling.
			IInterface iface = obj.queryLocalInterface(Stub.DESCRIPTOR);
			if (iface!=null && iface instanceof IResultReceiver)
				return (IResultReceiver)iface;

			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only ordinary call codes carry the interface token; system codes such as
			// INTERFACE_TRANSACTION are sent without it.
			if (code >= IBinder.FIRST_CALL_TRANSACTION && code <=
					IBinder.LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}

			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}

				case IBinder.FIRST_CALL_TRANSACTION: {
					// Read order must match the writer: result code first, then the optional
					// Bundle.
					this.onReceiveResult(data.readInt(), (Bundle)ParcelUtils.readParcelable(data,
							Bundle.CREATOR));
					return true;
				}
			}

			// Unknown codes fall through to Binder so standard transactions keep working.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IResultReceiver {
			private IBinder remote;

			Proxy(IBinder iBinder) {
				remote = iBinder;
			}

			public IBinder asBinder() {
				return remote;
			}

			// Only local delivery is supported.
			public void onReceiveResult(int resultCode, Bundle resultData) {
				// Any call through a proxy fails here, so results can only be delivered to a
				// receiver in this process.
				throw new UnsupportedOperationException();
			}
		}
	}


	/** Delivers result data to receiver. */
	void onReceiveResult(int resultCode, Bundle resultData);

	/**
	 * The dots are restored at runtime, so the token equals the dotted name the remote side
	 * checks.
	 */
	public static final String DESCRIPTOR = "android$support$v4$os$IResultReceiver".replace('$', '.');
}
