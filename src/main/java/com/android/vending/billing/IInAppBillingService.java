/*
 * The app's copy of the Play Store's in-app billing (version 3) interface, written as the Java that
 * aidl makes from IInAppBillingService.aidl, with only the methods the app calls. The transaction
 * codes keep the interface's order (isBillingSupported first), so the Play Store answers them.
 */
package com.android.vending.billing;

public interface IInAppBillingService extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.android.vending.billing.IInAppBillingService {
        /**
         * Interface token that each Proxy call writes ahead of its arguments and that onTransact
         * checks with enforceInterface before reading them. It is also the key under which the
         * constructor registers the stub, so that queryLocalInterface can find it.
         */
        private static final java.lang.String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR lets asInterface return the stub itself to
            // callers in the same process, so those calls skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.android.vending.billing.IInAppBillingService interface,
         * generating a proxy if needed.
         */
        public static com.android.vending.billing.IInAppBillingService asInterface(android.os.IBinder obj) {
            // A null binder gives a null service rather than a proxy, so callers must check the
            // result before calling through it.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns non-null only when the binder lives in this process and
            // was attached under the same descriptor.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.android.vending.billing.IInAppBillingService))) {
                return ((com.android.vending.billing.IInAppBillingService) iin);
            }
            // Any other binder belongs to another process, so each call on the result is
            // marshalled by Proxy.
            return new com.android.vending.billing.IInAppBillingService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The stub is its own binder, while Proxy hands back the remote one.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Each case reads the arguments in exactly the order the matching Proxy method writes
            // them. Changing the order on one side only would make every later field be read as
            // the wrong type or value.
            switch (code) {
                // Answers the framework's descriptor query, which carries no interface token, so
                // no enforceInterface is done here.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_getSkuDetails: {
                    // The token comes first in the parcel, so it must be read and checked before
                    // any argument. A parcel written under another descriptor is rejected here
                    // instead of being misread.
                    data.enforceInterface(descriptor);
                    int _arg0 = data.readInt();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    // The Bundle is preceded by a 0/1 presence flag, which readBundle consumes
                    // together with the Bundle.
                    android.os.Bundle _arg3 = readBundle(data);
                    android.os.Bundle _result = this.getSkuDetails(_arg0, _arg1, _arg2, _arg3);
                    // Proxy's readException reads this header before the result. Leaving it out
                    // would make the proxy take the result's first int as an exception header.
                    reply.writeNoException();
                    // Marks the bundle as a return value for its own writeToParcel.
                    writeBundle(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getBuyIntent: {
                    data.enforceInterface(descriptor);
                    int _arg0 = data.readInt();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    java.lang.String _arg3 = data.readString();
                    java.lang.String _arg4 = data.readString();
                    android.os.Bundle _result = this.getBuyIntent(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    writeBundle(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getPurchases: {
                    data.enforceInterface(descriptor);
                    int _arg0 = data.readInt();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    java.lang.String _arg3 = data.readString();
                    android.os.Bundle _result = this.getPurchases(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    writeBundle(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_consumePurchase: {
                    data.enforceInterface(descriptor);
                    int _arg0 = data.readInt();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    // consumePurchase returns a plain int, so it is written without the presence
                    // flag that bundles carry.
                    int _result = this.consumePurchase(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default: {
                    // Codes not listed, including FIRST_CALL_TRANSACTION itself, go to Binder's
                    // default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Mirror of writeBundle. A flag of 0 means a null was written and nothing follows, so
         * writeBundle(p, null, 0) followed by readBundle(p) returns null after reading a single
         * int. Any non-zero flag reads a Bundle.
         */
        static android.os.Bundle readBundle(android.os.Parcel parcel) {
            if ((0 != parcel.readInt())) {
                return android.os.Bundle.CREATOR.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Writes 1 and then the bundle, or 0 alone for null. This is the form readBundle expects
         * on both the call and the reply side.
         */
        static void writeBundle(android.os.Parcel parcel, android.os.Bundle bundle, int flags) {
            if ((bundle != null)) {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }

        /**
         * Each method obtains a request and a reply parcel and writes the token and arguments. It
         * then makes a blocking two-way transact (flags 0), lets readException rethrow any remote
         * failure, and reads the result. Both parcels are recycled in finally, even when transact
         * throws RemoteException.
         */
        private static class Proxy implements com.android.vending.billing.IInAppBillingService {
            /**
             * Set once in the constructor, and used for every call and by asBinder.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * The same token the proxy writes and the stub enforces.
             */
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public android.os.Bundle getSkuDetails(int apiVersion, java.lang.String packageName, java.lang.String type, android.os.Bundle skusBundle) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token must precede the arguments because the stub checks it first.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(apiVersion);
                    _data.writeString(packageName);
                    _data.writeString(type);
                    // skusBundle may be null: writeBundle then sends only the 0 flag, and the stub
                    // passes null to getSkuDetails.
                    writeBundle(_data, skusBundle, 0);
                    // Blocks the calling thread until the service writes its reply, so this should
                    // not run on the main thread.
                    mRemote.transact(Stub.TRANSACTION_getSkuDetails, _data, _reply, 0);
                    // Throws the exception the service reported, or consumes the no-exception
                    // header so the reply is positioned at the result.
                    _reply.readException();
                    // Returns null when the service replied with no bundle, so callers must check
                    // before reading keys.
                    return readBundle(_reply);
                } finally {
                    // The return value is evaluated before this finally runs, so recycling cannot
                    // discard the result. After recycle, neither parcel may be touched again.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public android.os.Bundle getBuyIntent(int apiVersion, java.lang.String packageName, java.lang.String sku, java.lang.String type, java.lang.String developerPayload) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(apiVersion);
                    _data.writeString(packageName);
                    _data.writeString(sku);
                    _data.writeString(type);
                    // writeString carries null, so a null payload reaches the service as null
                    // rather than as an empty string.
                    _data.writeString(developerPayload);
                    mRemote.transact(Stub.TRANSACTION_getBuyIntent, _data, _reply, 0);
                    _reply.readException();
                    return readBundle(_reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public android.os.Bundle getPurchases(int apiVersion, java.lang.String packageName, java.lang.String type, java.lang.String continuationToken) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(apiVersion);
                    _data.writeString(packageName);
                    _data.writeString(type);
                    // A null continuationToken is carried through as null in the same way.
                    _data.writeString(continuationToken);
                    mRemote.transact(Stub.TRANSACTION_getPurchases, _data, _reply, 0);
                    _reply.readException();
                    return readBundle(_reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int consumePurchase(int apiVersion, java.lang.String packageName, java.lang.String purchaseToken) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(apiVersion);
                    _data.writeString(packageName);
                    _data.writeString(purchaseToken);
                    mRemote.transact(Stub.TRANSACTION_consumePurchase, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException has consumed the header. A non-zero value is a
                    // response code, not an exception.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Stub and Proxy both use these constants, so each value must match the service's slot for
         * that method. Shifting getSkuDetails off FIRST_CALL_TRANSACTION + 1 would send its
         * arguments to a different remote method.
         */
        static final int TRANSACTION_getSkuDetails = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getBuyIntent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getPurchases = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_consumePurchase = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    }

    /**
     * Details (a JSON string each, under DETAILS_LIST) of the products named in ITEM_ID_LIST.
     */
    public android.os.Bundle getSkuDetails(int apiVersion, java.lang.String packageName, java.lang.String type, android.os.Bundle skusBundle) throws android.os.RemoteException;

    /**
     * RESPONSE_CODE and, when 0, the PendingIntent under BUY_INTENT that starts the purchase.
     */
    public android.os.Bundle getBuyIntent(int apiVersion, java.lang.String packageName, java.lang.String sku, java.lang.String type, java.lang.String developerPayload) throws android.os.RemoteException;

    /**
     * The owned items: INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST
     * and INAPP_CONTINUATION_TOKEN for the next page.
     */
    public android.os.Bundle getPurchases(int apiVersion, java.lang.String packageName, java.lang.String type, java.lang.String continuationToken) throws android.os.RemoteException;

    /**
     * 0 when the purchase with this token was consumed, else a billing response code.
     */
    public int consumePurchase(int apiVersion, java.lang.String packageName, java.lang.String purchaseToken) throws android.os.RemoteException;
}
