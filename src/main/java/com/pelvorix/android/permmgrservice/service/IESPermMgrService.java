/*
 * Defines the Binder contract for a permission-manager service: starting it, fetching the
 * permission list for a package in a language as one string, enabling or disabling a permission by
 * key, and asking whether the service is available and what its status is. Stub is the receiving
 * side: onTransact checks the interface token, reads the arguments in the order Proxy writes them,
 * calls the implementing method and writes a no-exception header before any result. Proxy is the
 * calling side, which asInterface returns only when the binder is not in this process. Both sides
 * must agree on DESCRIPTOR, the transaction codes and the argument order.
 */
package com.pelvorix.android.permmgrservice.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IESPermMgrService extends IInterface {
	/**
	 * The boolean result travels over the wire as an int, 1 or 0.
	 */
	public boolean start(boolean startByUser) throws RemoteException;

	/**
	 * The returned string is passed through unchanged; its format is whatever the implementation
	 * produces.
	 */
	public String getPermissionList(String pkg, String lang) throws RemoteException;

	public void disablePermission(String pkg, String key) throws RemoteException;

	public void enablePermission(String pkg, String key) throws RemoteException;

	public boolean isServiceAvalibale() throws RemoteException;
	
	public int getServiceStatus() throws RemoteException;

	public static abstract class Stub extends Binder implements
			IESPermMgrService {
		/**
		 * Every Proxy call writes this token first and every Stub case checks it with
		 * enforceInterface; PermServiceUtil repeats the same literal, so a change here must be
		 * made there too.
		 */
		private static final String DESCRIPTOR = "com.pelvorix.android.permmgrservice.service.IESPermMgrService";
		/**
		 * These codes are the wire identifiers shared by Stub and Proxy, and code 1 is also
		 * hard-coded in PermServiceUtil; renumbering breaks any caller still using the old values.
		 */
		static final int TRANSACTION_start = 1;
		static final int TRANSACTION_getPermissionList = 2;
		static final int TRANSACTION_disablePermission = 3;
		static final int TRANSACTION_enablePermission = 4;
		static final int TRANSACTION_isServiceAvalibale = 5;
		static final int TRANSACTION_getServiceStatus = 6;

		public Stub() {
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface in
			// asInterface hand it back directly to callers in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder from this process returns the Stub itself, so calls
		 * become plain Java calls with no parceling. Any other binder is wrapped in a new Proxy.
		 */
		public static IESPermMgrService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && (iin instanceof IESPermMgrService)) {
				return (IESPermMgrService) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// The descriptor query is answered without enforceInterface because the caller sends
			// no token for it.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_start: {
				// The token sits before the arguments in the parcel, so it must be checked first;
				// a parcel carrying a different token is rejected here.
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				// Any nonzero int reads as true, which matches Proxy writing 1 or 0.
				_arg0 = 0 != data.readInt();
				boolean _result = this.start(_arg0);
				// The header has to come before the result because Proxy calls readException
				// before it reads the payload.
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getPermissionList: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				// Arguments are read as pkg and then lang, the order Proxy writes them; swapping
				// the reads would silently exchange the two values.
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				String _result = this.getPermissionList(_arg0, _arg1);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_disablePermission: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				// Void methods reply with only the no-exception header, which Proxy consumes with
				// readException.
				this.disablePermission(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_enablePermission: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();
				this.enablePermission(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			
			case TRANSACTION_isServiceAvalibale: {
				data.enforceInterface(DESCRIPTOR);
				boolean ret = this.isServiceAvalibale();
				reply.writeNoException();
				reply.writeInt(ret ? 1 : 0);
				return true;
			}
			
			case TRANSACTION_getServiceStatus: {
				data.enforceInterface(DESCRIPTOR);
				int ret = this.getServiceStatus();
				reply.writeNoException();
				reply.writeInt(ret);
				return true;
			}
			
			}
			// Codes not handled above fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * On every call Proxy obtains two pooled parcels, writes the token and arguments, makes a
		 * blocking transact, reads the exception header and then the result, and recycles both
		 * parcels in finally, even when transact or readException throws.
		 */
		private static class Proxy implements IESPermMgrService {

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public boolean start(boolean startByUser) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(startByUser ? 1 : 0);
					// Flags 0 make this a two-way call, so the thread waits until the remote
					// onTransact returns.
					mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
					// Any exception the remote side reported is rethrown here, so the result is
					// never read on failure.
					_reply.readException();
					_result = 0 != _reply.readInt();
				} finally {
					// Recycling in finally returns the parcels to the pool on every path; _result
					// is used only after a normal exit from try.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public String getPermissionList(String pkg, String lang)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(pkg);
					_data.writeString(lang);
					mRemote.transact(Stub.TRANSACTION_getPermissionList, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void disablePermission(String pkg, String key)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(pkg);
					_data.writeString(key);
					mRemote.transact(Stub.TRANSACTION_disablePermission, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void enablePermission(String pkg, String key)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(pkg);
					_data.writeString(key);
					mRemote.transact(Stub.TRANSACTION_enablePermission, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public boolean isServiceAvalibale() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isServiceAvalibale, _data, _reply, 0);
					_reply.readException();
					_result = (_reply.readInt() != 0);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * This is the binder given to asInterface, and every call is sent through it.
			 */
			private IBinder mRemote;
			
			@Override
			public int getServiceStatus() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getServiceStatus, _data, _reply, 0);
					_reply.readException();
					// The status int is passed back as sent, with no decoding.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
