/*
 * Declares a Binder service interface for checking a connection and for sending requests, commands
 * and data, plus a client side that turns an IBinder into that interface. asInterface returns the
 * local object when one is registered in this process. Otherwise it wraps the binder in a proxy.
 * Each proxy call writes its arguments into a Parcel, transacts with a fixed code, rethrows any
 * remote exception through readException and then reads the result. Both parcels are recycled in
 * finally, even when the call throws.
 */
package accessory.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SaService extends IInterface {
  boolean isConnected(String code) throws RemoteException;

  boolean sendCommand(int id, String code, Bundle bundle) throws RemoteException;

  String sendRequest(String code, String type, String port,
                     SaCallback callback) throws RemoteException;

  boolean sendData(int id, String code, Bundle bundle) throws RemoteException;

  abstract class ServiceStub extends Binder implements SaService {
    public static SaService asInterface(IBinder binder) {
      // A null binder yields null instead of a proxy.
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.msc.sa.aidl.ISAService");
      // A proxy is used whenever no local object implementing SaService is registered under the
      // descriptor.
      if (localInterface == null || !(localInterface instanceof SaService)) {
        return new ServiceProxy(binder);
      }
      return (SaService)localInterface;
    }

    private static class ServiceProxy implements SaService {
      private IBinder remote;

      ServiceProxy(IBinder binder) {
        this.remote = binder;
      }

      @Override
      public IBinder asBinder() {
        return this.remote;
      }

      @Override
      public String sendRequest(String code, String type, String port, SaCallback callback)
          throws RemoteException {
        Parcel send = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          send.writeInterfaceToken("com.msc.sa.aidl.ISAService");
          send.writeString(code);
          send.writeString(type);
          send.writeString(port);
          // The callback travels as its binder so the service can call back through SaCallback's
          // stub. A null callback is sent as a null binder.
          send.writeStrongBinder(callback != null ? callback.asBinder() : null);
          // Flags of 0 make this a blocking call that waits for the reply.
          this.remote.transact(1, send, reply, 0);
          // readException throws here if the service reported an exception, before the result is
          // read.
          reply.readException();
          return reply.readString();
        } finally {
          reply.recycle();
          send.recycle();
        }
      }

      @Override
      public boolean isConnected(String code) throws RemoteException {
        Parcel send = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          send.writeInterfaceToken("com.msc.sa.aidl.ISAService");
          send.writeString(code);
          this.remote.transact(2, send, reply, 0);
          reply.readException();
          // The service replies with an int, and any nonzero value means true.
          return reply.readInt() != 0;
        } finally {
          reply.recycle();
          send.recycle();
        }
      }

      @Override
      public boolean sendCommand(int id, String code, Bundle bundle) throws RemoteException {
        Parcel send = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          send.writeInterfaceToken("com.msc.sa.aidl.ISAService");
          send.writeInt(id);
          send.writeString(code);
          // The marker int, 1 or 0, tells the receiver whether a Bundle follows. This is the same
          // convention that SaCallback's stub reads.
          if (bundle != null) {
            send.writeInt(1);
            bundle.writeToParcel(send, 0);
          } else {
            send.writeInt(0);
          }
          this.remote.transact(3, send, reply, 0);
          reply.readException();
          int i = reply.readInt();
          return i != 0;
        } finally {
          reply.recycle();
          send.recycle();
        }
      }

      @Override
      public boolean sendData(int id, String code, Bundle bundle) throws RemoteException {
        Parcel send = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          send.writeInterfaceToken("com.msc.sa.aidl.ISAService");
          send.writeInt(id);
          send.writeString(code);
          if (bundle != null) {
            send.writeInt(1);
            bundle.writeToParcel(send, 0);
          } else {
            send.writeInt(0);
          }
          // The parcel layout is identical to sendCommand, and only the transaction code, 6,
          // differs.
          this.remote.transact(6, send, reply, 0);
          reply.readException();
          int i = reply.readInt();
          return i != 0;
        } finally {
          reply.recycle();
          send.recycle();
        }
      }
    }
  }
}
