/*
 * Makes synchronous binder calls through a stored IBinder. zaa() gives a request Parcel already
 * stamped with the descriptor token; the caller fills it and sends it with zaa(int, Parcel), which
 * returns the reply, or zab(int, Parcel), which discards it. Both use flags 0, raise any exception
 * carried in the reply through readException, and recycle the request parcel.
 */
package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zab
implements IInterface {
    private final IBinder a;
    private final String b;

    protected zab(IBinder binder, String descriptor) {
        this.a = binder;
        this.b = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.a;
    }

    protected final Parcel zaa() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.b);
        return parcel;
    }

    /**
     * The caller must read and recycle the returned reply; it is recycled here only when a
     * RuntimeException escapes.
     */
    protected final Parcel zaa(int n, Parcel data) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            this.a.transact(n, data, parcel, 0);
            parcel.readException();
            return parcel;
        }
        catch (RuntimeException runtimeException) {
            parcel.recycle();
            throw runtimeException;
        }
        finally {
            data.recycle();
        }
    }

    protected final void zab(int n, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.a.transact(n, parcel, reply, 0);
            reply.readException();
            return;
        }
        finally {
            parcel.recycle();
            reply.recycle();
        }
    }
}
