/*
 * Binder base that registers itself under a descriptor and routes incoming transactions. Codes up
 * to 0xffffff must carry the matching interface token before reaching handleTransact. Higher codes
 * go to Binder's own handling first.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder base that checks the interface descriptor before passing a transaction to {@link #handleTransact}. */
public abstract class BinderStub extends Binder implements IInterface {
  /**
   * Fixed at 1, so onTransact always takes the descriptor-checking path.
   */
  public final int transactMode = 1;

  public BinderStub(String descriptor) {
    // Attaching the descriptor lets queryLocalInterface return this object to callers in the same
    // process.
    this.attachInterface(this, descriptor);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  /** Handle the transaction. Return true if handled, or return false for system handling. */
  public boolean handleTransact(int code, Parcel data, Parcel reply){
    return false;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws
      RemoteException {
    switch (transactMode) {
      case 1: {
        // Codes above 0xffffff, such as the interface query, go to Binder first and reach
        // handleTransact only if Binder does not handle them. Code 1 instead goes through
        // enforceInterface, which throws on a token mismatch.
        if (code > 0xffffff) {
          if (super.onTransact(code, data, reply, flags)) {
            return true;
          }
        } else {
          data.enforceInterface(this.getInterfaceDescriptor());
        }
        return this.handleTransact(code, data, reply);
      }
      default: {
        return super.onTransact(code, data, reply, flags);
      }
    }
  }
}
