/*
 * Starts the service by binding to it with an intent limited to this app's package. Once the
 * connection arrives, it sends the start transaction by building by hand the same parcel layout
 * that Proxy.start writes.
 */
package com.pelvorix.android.permmgrservice.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class PermServiceUtil {
	/**
	 * Returns as soon as the bind is requested; the transaction runs later, in onServiceConnected.
	 */
	public static void start(final boolean startByUser) throws RemoteException {
		ServiceConnection serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The descriptor and code 1 must stay in step with the values in
				// IESPermMgrService.Stub.
				final String DESCRIPTOR = "com.pelvorix.android.permmgrservice.service.IESPermMgrService";
				final int TRANSACTION_start = 1;
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(startByUser ? 1 : 0);
					service.transact(TRANSACTION_start, _data, _reply, 0);
					_reply.readException();
					// The boolean result is read and dropped. Failures are printed rather than
					// thrown, so the callback never surfaces a RemoteException to the caller.
					_reply.readInt();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		};
		try {
			// BIND_AUTO_CREATE creates the service if it is not already running, and setPackage
			// keeps the intent inside this app.
			PMApplication.instance().bindService(
					new Intent("ESPermMgrService").setPackage(PMApplication
							.instance().getPackageName()), serviceConnection,
					Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
