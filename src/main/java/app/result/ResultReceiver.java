package app.result;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * General purpose local receiver that we are using as a callback for results from async
 * requests.
 */
public class ResultReceiver implements Parcelable {
	/** Parcelable class creator for ResultReceiver. */
	public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
		public ResultReceiver createFromParcel(Parcel in) {
			return new ResultReceiver(in);
		}

		public ResultReceiver[] newArray(int size) {
			return new ResultReceiver[size];
		}
	};

	final Handler handler;
	final boolean local;

	IResultReceiver receiver;

	/**
	 * A receiver rebuilt from a parcel has no handler and is not local; it only forwards through
	 * the binder it read.
	 */
	ResultReceiver(Parcel p) {
		local = false;
		handler = null;
		receiver = IResultReceiver.Stub.asInterface(p.readStrongBinder());
	}

	/**
	 * Callback method to be invoked when a result is available.
	 */
	protected void onReceiveResult(int resultCode, Bundle resultData) { }

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Flatten the ResultReceiver into a parcel.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Locking makes concurrent writes share one lazily created stub rather than each making
		// its own.
		synchronized (this) {
			if (receiver==null) {
				receiver = new ResultReceiver.ReceiverStub();
			}
			// Only the binder is written; the handler and subclass callback stay behind in this
			// process.
			out.writeStrongBinder(receiver.asBinder());
		}
	}

	// Runnable that executes the callback method.
	class ResultRunnable implements Runnable {
		final int resultCode;
		final Bundle resultData;

		ResultRunnable(int resultCode, Bundle resultData) {
			this.resultCode = resultCode;
			this.resultData = resultData;
		}

		public void run() {
			onReceiveResult(resultCode, resultData);
		}
	}

	// Local implementation stub class.
	class ReceiverStub extends IResultReceiver.Stub {
		ReceiverStub() {
		}

		/**
		 * With a handler, the callback runs on that handler's thread; otherwise it runs on the
		 * binder thread that delivered it.
		 */
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// Callback to the final implementation, posted to the handler if there is one.
			Handler handler = ResultReceiver.this.handler;
			if (handler!=null) {
				handler.post(new ResultRunnable(resultCode, resultData));
			} else {
				ResultReceiver.this.onReceiveResult(resultCode, resultData);
			}
		}
	}
}
