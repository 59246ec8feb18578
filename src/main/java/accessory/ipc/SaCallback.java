/*
 * Declares a Binder callback interface with eight event methods, each taking an id, a boolean flag
 * and an optional Bundle, plus a stub that receives incoming transactions and dispatches them to
 * those methods. A caller writes the interface token, then an int id, an int read as a boolean,
 * and an int marker followed by a Bundle only when the marker is nonzero. The stub reads these
 * back in that same order. Subclasses of the stub supply the eight event methods.
 */
package accessory.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SaCallback extends IInterface {
  void onClose(int id, boolean remote, Bundle data);

  void onCancel(int id, boolean remote, Bundle data);

  void onComplete(int id, boolean remote, Bundle data);

  void onDataReady(int id, boolean remote, Bundle data);

  void onError(int id, boolean remote, Bundle data);

  void onProgress(int id, boolean remote, Bundle data);

  void onStateChanged(int id, boolean remote, Bundle data);

  void onTimeout(int id, boolean remote, Bundle data);

  abstract class CallbackStub extends Binder implements SaCallback {
    public CallbackStub() {
      // Attaching the descriptor lets queryLocalInterface on this binder return this object, so
      // callers in the same process can use it directly instead of parceling through a proxy.
      attachInterface(this, "com.msc.sa.aidl.ISACallback");
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Codes 1 to 8 map, in order, to onStateChanged, onProgress, onError, onComplete, onCancel,
      // onTimeout, onDataReady and onClose, so the sender must use the same numbering. Any other
      // code goes to Binder's default handling.
      switch (code) {
        case INTERFACE_TRANSACTION: {
          // Answers a descriptor query with the same token string that each case enforces.
          reply.writeString("com.msc.sa.aidl.ISACallback");
          return true;
        }
        case 1:
          // enforceInterface rejects a parcel whose token does not match before any argument is
          // read.
          data.enforceInterface("com.msc.sa.aidl.ISACallback");
          // Java evaluates arguments left to right, so the reads follow the wire order of id,
          // flag, then marker. For example, the ints 5, 1, 0 become onStateChanged(5, true, null),
          // and no Bundle is read.
          onStateChanged(
              data.readInt(),
              data.readInt() != 0,
              data.readInt() != 0 ?
                  (Bundle)Bundle.CREATOR.createFromParcel(data)
                  : null);
          // Writing no exception lets the caller's readException return normally before it reads
          // any result.
          reply.writeNoException();
          return true;
        case 2:
          data.enforceInterface("com.msc.sa.aidl.ISACallback");
          onProgress(
              data.readInt(),
              data.readInt() != 0,
              data.readInt() != 0 ?
                  (Bundle)Bundle.CREATOR.createFromParcel(data)
                  : null);
          reply.writeNoException();
          return true;
        case 3:
          data.enforceInterface("com.msc.sa.aidl.ISACallback");
          onError(
              data.readInt(),
              data.readInt() != 0,
              data.readInt() != 0 ?
                  (Bundle)Bundle.CREATOR.createFromParcel(data)
                  : null);
          reply.writeNoException();
          return true;
        case 4:
          data.enforceInterface("com.msc.sa.aidl.ISACallback");
          onComplete(
              data.readInt(),
              data.readInt() != 0,
              data.readInt() != 0 ?
                  (Bundle)Bundle.CREATOR.createFromParcel(data)
                  : null);
          reply.writeNoException();
          return true;
        case 5:
          data.enforceInterface("com.msc.sa.aidl.ISACallback");
          onCancel(
              data.readInt(),
              data.readInt() != 0,
              data.readInt() != 0 ?
                  (Bundle)Bundle.CREATOR.createFromParcel(data)
                  : null);
          reply.writeNoException();
          return true;
        case 6:
          data.enforceInterface("com.msc.sa.aidl.ISACallback");
          onTimeout(
              data.readInt(),
              data.readInt() != 0,
              data.readInt() != 0 ?
                  (Bundle)Bundle.CREATOR.createFromParcel(data)
                  : null);
          reply.writeNoException();
          return true;
        case 7:
          data.enforceInterface("com.msc.sa.aidl.ISACallback");
          onDataReady(
              data.readInt(),
              data.readInt() != 0,
              data.readInt() != 0 ?
                  (Bundle)Bundle.CREATOR.createFromParcel(data)
                  : null);
          reply.writeNoException();
          return true;
        case 8:
          data.enforceInterface("com.msc.sa.aidl.ISACallback");
          onClose(
              data.readInt(),
              data.readInt() != 0,
              data.readInt() != 0 ?
                  (Bundle)Bundle.CREATOR.createFromParcel(data)
                  : null);
          reply.writeNoException();
          return true;
      }
      // Any code not handled above, including unknown ones, falls through to Binder's default
      // handling.
      return super.onTransact(code, data, reply, flags);
    }
  }
}
