// Stands in for the platform's hidden USSD interface com.android.internal.telephony.IExtendedNetworkService (AIDL, with Stub and Proxy).
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

public interface IExtendedNetworkService extends IInterface {
	void setMmiString(String number) throws RemoteException;

	CharSequence getMmiRunningText() throws RemoteException;

	CharSequence getUserMessage(CharSequence text) throws RemoteException;

	void clearMmiString() throws RemoteException;

	public static abstract class Stub extends Binder implements IExtendedNetworkService {
		private static final String DESCRIPTOR = "com.android.internal.telephony.IExtendedNetworkService";
		static final int TRANSACTION_setMmiString = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getMmiRunningText = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getUserMessage = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_clearMmiString = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IExtendedNetworkService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IExtendedNetworkService) return (IExtendedNetworkService) local;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static void writeText(Parcel p, CharSequence text) {
			if (text != null) {
				p.writeInt(1);
				TextUtils.writeToParcel(text, p, 0);
			} else p.writeInt(0);
		}

		private static CharSequence readText(Parcel p) {
			return p.readInt() != 0 ? TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(p) : null;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code >= TRANSACTION_setMmiString && code <= TRANSACTION_clearMmiString) data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_setMmiString:
				setMmiString(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_getMmiRunningText:
				CharSequence running = getMmiRunningText();
				reply.writeNoException();
				writeText(reply, running);
				return true;
			case TRANSACTION_getUserMessage:
				CharSequence message = getUserMessage(readText(data));
				reply.writeNoException();
				writeText(reply, message);
				return true;
			case TRANSACTION_clearMmiString:
				clearMmiString();
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IExtendedNetworkService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/** Sends one call: writes the text argument if any, returns the text answer if asked. */
			private CharSequence call(int code, String s, CharSequence text, boolean answer) throws RemoteException {
				Parcel data = Parcel.obtain(), reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (code == TRANSACTION_setMmiString) data.writeString(s);
					if (code == TRANSACTION_getUserMessage) writeText(data, text);
					remote.transact(code, data, reply, 0);
					reply.readException();
					return answer ? readText(reply) : null;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setMmiString(String number) throws RemoteException {
				call(TRANSACTION_setMmiString, number, null, false);
			}

			@Override
			public CharSequence getMmiRunningText() throws RemoteException {
				return call(TRANSACTION_getMmiRunningText, null, null, true);
			}

			@Override
			public CharSequence getUserMessage(CharSequence text) throws RemoteException {
				return call(TRANSACTION_getUserMessage, null, text, true);
			}

			@Override
			public void clearMmiString() throws RemoteException {
				call(TRANSACTION_clearMmiString, null, null, false);
			}
		}
	}
}
