/*
 * Carries calls between a client and a service through Android Binder. A caller gets an
 * ISocialNetworkManager from asInterface, which returns the in-process Stub directly or wraps a
 * remote IBinder in a Proxy. Each Proxy method writes the interface token and its arguments into a
 * Parcel in declaration order, makes a blocking transact with a fixed code, then reads the
 * exception header and any result. On the service side, Stub.onTransact switches on that code,
 * checks the token, reads the arguments back in the same order, invokes the method a subclass
 * implements and writes the reply. Proxy and stub must share the code constants and argument
 * order, because a Parcel stores neither field names nor types.
 */
package com.teltario.socialnetwork;

import com.teltario.socialnetwork.callback.CurrentLoginResponse;
import com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback;
import com.teltario.socialnetwork.model.Version;
import com.teltario.socialnetwork.parameter.limitation.CommentTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.PhotoTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.StreamTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.UserListTimeLimitation;
import java.util.List;

/**
 * Binder interface of the social network manager (ISocialNetworkManager), written out the way the aidl tool
 * generates it. Transaction codes follow the method numbers.
 */
public interface ISocialNetworkManager extends android.os.IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.teltario.socialnetwork.ISocialNetworkManager {
        /**
         * Interface token that every proxy call writes first and every numbered case of onTransact
         * checks with enforceInterface. The stub also registers itself under this key. Changing it
         * on one side makes every call from a peer built with the old value fail that check.
         */
        private static final java.lang.String DESCRIPTOR = "com.teltario.socialnetwork.ISocialNetworkManager";

        /**
         * attachInterface registers this object under DESCRIPTOR. That registration lets
         * queryLocalInterface in asInterface find it when client and service share a process. A
         * subclass supplies the sixty-five abstract methods that onTransact dispatches to.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into the interface. A null binder gives null. A binder whose local
         * interface is an ISocialNetworkManager is returned as is, so calls run directly with no
         * parceling. Any other binder, such as one from another process, is wrapped in a new Proxy
         * on each call.
         */
        public static com.teltario.socialnetwork.ISocialNetworkManager asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test guards the cast: a local interface registered under this
            // descriptor but of another type falls through to a Proxy instead of throwing
            // ClassCastException.
            if (iin != null && iin instanceof com.teltario.socialnetwork.ISocialNetworkManager) {
                return (com.teltario.socialnetwork.ISocialNetworkManager) iin;
            }
            return new com.teltario.socialnetwork.ISocialNetworkManager.Stub.Proxy(obj);
        }

        /**
         * Returns the stub itself, since Stub extends Binder. Writing it into a Parcel hands the
         * peer a reference to this object, and transactions sent on that reference arrive in
         * onTransact below.
         */
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Runs on the service side for each incoming transaction. The code picks a case, and each
         * case checks the token, reads the arguments in exactly the order the matching Proxy
         * method wrote them, calls the implementation, then writes a zero exception header and any
         * result. Returning true tells Binder the code was handled; codes outside the switch go to
         * Binder's own handling at the end.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers Binder's descriptor query by writing DESCRIPTOR into the reply. No token
                // is read in this case, unlike every numbered case below.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_social00000000: {
                    // enforceInterface reads the token the proxy wrote with writeInterfaceToken
                    // and throws SecurityException if it differs from DESCRIPTOR, so a call meant
                    // for another interface never reaches the implementation. Every numbered case
                    // starts with this check.
                    data.enforceInterface(DESCRIPTOR);
                    // Parcel reads are positional. The int must be read before the string because
                    // the proxy wrote them in that order, and no tag in the Parcel would catch a
                    // mismatch.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.social00000000(_arg0, _arg1);
                    // The header is written only after the implementation returns. If the
                    // implementation throws, the exception propagates out of onTransact to
                    // Binder's dispatch, and this line is never reached.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000001: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.social00000001(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000002: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.social00000002(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000003: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _result = this.social00000003(_arg0, _arg1);
                    reply.writeNoException();
                    // The boolean result goes back as the int 1 or 0 after the header. For
                    // example, a true result leaves the zero header and then 1 in reply, and the
                    // proxy treats any nonzero int as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_social00000004: {
                    data.enforceInterface(DESCRIPTOR);
                    CurrentLoginResponse _result = this.social00000004();
                    reply.writeNoException();
                    // A Parcelable result uses a presence marker: int 1 followed by the object's
                    // own fields, or int 0 alone for null. The marker is what lets social00000004
                    // return null across the call.
                    if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, 0);
                    } else {
                    reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_social00000005: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Mirrors the proxy's marker. A nonzero int means UserListTimeLimitation
                    // fields follow, and CREATOR rebuilds the object from them. A 0 yields null
                    // with nothing more to read, so the implementation can receive a null
                    // limitation here.
                    UserListTimeLimitation _arg1 = (0 != data.readInt()) ? UserListTimeLimitation.CREATOR.createFromParcel(data) : null;
                    this.social00000005(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000006: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Reads only the source int. The reply holds nothing but the exception header.
                    this.social00000006(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000007: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Same marker scheme for StreamTimeLimitation. The object's field layout is
                    // defined by its own writeToParcel and CREATOR, so both processes need
                    // matching versions of that class.
                    StreamTimeLimitation _arg1 = (0 != data.readInt()) ? StreamTimeLimitation.CREATOR.createFromParcel(data) : null;
                    this.social00000007(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000008: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    // The order is int, string, then the marked StreamTimeLimitation. The marker
                    // sits after the string, the same position the proxy writes it in, so a null
                    // limitation costs one int on the wire.
                    StreamTimeLimitation _arg2 = (0 != data.readInt()) ? StreamTimeLimitation.CREATOR.createFromParcel(data) : null;
                    this.social00000008(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000009: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    UserListTimeLimitation _arg1 = (0 != data.readInt()) ? UserListTimeLimitation.CREATOR.createFromParcel(data) : null;
                    this.social00000009(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000010: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    StreamTimeLimitation _arg1 = (0 != data.readInt()) ? StreamTimeLimitation.CREATOR.createFromParcel(data) : null;
                    this.social00000010(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000011: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.social00000011(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000012: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    StreamTimeLimitation _arg1 = (0 != data.readInt()) ? StreamTimeLimitation.CREATOR.createFromParcel(data) : null;
                    this.social00000012(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000013: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    StreamTimeLimitation _arg1 = (0 != data.readInt()) ? StreamTimeLimitation.CREATOR.createFromParcel(data) : null;
                    this.social00000013(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000014: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.social00000014(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000015: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.social00000015(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000016: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    // Two strings are read back to back. Because both have the same type, a swap
                    // on either side would go unnoticed and each value would arrive in the other's
                    // place.
                    String _arg2 = data.readString();
                    this.social00000016(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000017: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.social00000017(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000018: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.social00000018(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000019: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.social00000019(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000020: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    // Three consecutive strings after the int. As with any run of same-typed
                    // values, only the agreed order keeps them apart.
                    String _arg3 = data.readString();
                    this.social00000020(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000021: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    // createStringArray reads a count and then that many strings into a new array.
                    // A count of -1, which writeStringArray writes for a null array, gives back
                    // null.
                    String[] _arg3 = data.createStringArray();
                    this.social00000021(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000022: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    // Booleans travel as ints: the proxy writes 1 or 0, and any nonzero value read
                    // here becomes true.
                    boolean _arg2 = (0 != data.readInt());
                    this.social00000022(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000023: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = (0 != data.readInt());
                    this.social00000023(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000024: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    // idType is read before the boolean, and both are ints on the wire. Reading
                    // them in the wrong order would not fail but would swap their meanings: idType
                    // 2 with isLike false would arrive as idType 0 with isLike true.
                    boolean _arg3 = (0 != data.readInt());
                    this.social00000024(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000025: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = (0 != data.readInt());
                    this.social00000025(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000026: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.social00000026(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000027: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    // The two doubles arrive in the order the proxy wrote them, its longitude and
                    // then its latitude. Because they share one type, a swapped read would
                    // transpose the coordinates without any error, and the same holds for the two
                    // ints after them.
                    double _arg2 = data.readDouble();
                    double _arg3 = data.readDouble();
                    int _arg4 = data.readInt();
                    int _arg5 = data.readInt();
                    this.social00000027(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000028: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    UserListTimeLimitation _arg2 = (0 != data.readInt()) ? UserListTimeLimitation.CREATOR.createFromParcel(data) : null;
                    this.social00000028(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000029: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    UserListTimeLimitation _arg2 = (0 != data.readInt()) ? UserListTimeLimitation.CREATOR.createFromParcel(data) : null;
                    this.social00000029(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000030: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    // CommentTimeLimitation uses the same 1-or-0 presence marker as the other
                    // limitation types. A zero means null, and nothing further belongs to this
                    // argument.
                    CommentTimeLimitation _arg2 = (0 != data.readInt()) ? CommentTimeLimitation.CREATOR.createFromParcel(data) : null;
                    this.social00000030(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000031: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    // Here the marked limitation comes after two strings, so the stub must consume
                    // both strings before it checks the marker.
                    CommentTimeLimitation _arg3 = (0 != data.readInt()) ? CommentTimeLimitation.CREATOR.createFromParcel(data) : null;
                    this.social00000031(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000032: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.social00000032(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000033: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.social00000033(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000034: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.social00000034(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000035: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    // PhotoTimeLimitation is read only in this case, again behind a presence
                    // marker placed after the two strings.
                    PhotoTimeLimitation _arg3 = (0 != data.readInt()) ? PhotoTimeLimitation.CREATOR.createFromParcel(data) : null;
                    this.social00000035(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000036: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Six values in a fixed mix of ints and strings: int, int, string, string,
                    // int, string. social00000064 sends the same six plus a trailing int under its
                    // own code, so the two layouts never share a case.
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    int _arg4 = data.readInt();
                    String _arg5 = data.readString();
                    this.social00000036(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000037: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.social00000037(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000038: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.social00000038(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000039: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = (0 != data.readInt());
                    this.social00000039(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000040: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = (0 != data.readInt());
                    this.social00000040(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000041: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.social00000041(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000042: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = (0 != data.readInt());
                    this.social00000042(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000043: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    this.social00000043(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000044: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.social00000044(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000045: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.social00000045(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000046: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // The user ids arrive as an array. A null array sent by the proxy comes back
                    // as null rather than an empty array.
                    String[] _arg1 = data.createStringArray();
                    this.social00000046(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000047: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.social00000047(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000048: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    this.social00000048(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000049: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.social00000049(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000050: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.social00000050(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000051: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = (0 != data.readInt());
                    this.social00000051(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000052: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = (0 != data.readInt());
                    this.social00000052(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000053: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.social00000053(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000054: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    this.social00000054(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000055: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.social00000055(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000056: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.social00000056(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000057: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.social00000057(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000058: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.social00000058(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000059: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // createStringArrayList builds a new ArrayList from what writeStringList
                    // wrote, or returns null when the proxy sent a null list. This call takes a
                    // List where social00000046 takes an array, though both carry strings.
                    List<String> _arg1 = data.createStringArrayList();
                    this.social00000059(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000060: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder reference rather than copied data.
                    // ISocialNetworkManagerCallback.Stub.asInterface turns it into a callable
                    // object; for a caller in another process, that object sends its calls back to
                    // the caller. A null binder from the proxy is passed to asInterface unchanged.
                    ISocialNetworkManagerCallback _arg0 = com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback.Stub.asInterface(data.readStrongBinder());
                    this.social00000060(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000061: {
                    data.enforceInterface(DESCRIPTOR);
                    // Decoded exactly like the previous case. social00000060 and social00000061
                    // have the same signature, so only the transaction code tells them apart.
                    ISocialNetworkManagerCallback _arg0 = com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback.Stub.asInterface(data.readStrongBinder());
                    this.social00000061(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_social00000062: {
                    data.enforceInterface(DESCRIPTOR);
                    // This call has no leading source int; the string is the first value after the
                    // token.
                    String _arg0 = data.readString();
                    // The Version argument uses the presence marker, so a null version crosses as
                    // a single 0 and reaches the implementation as null.
                    Version _arg1 = (0 != data.readInt()) ? Version.CREATOR.createFromParcel(data) : null;
                    Version _result = this.social00000062(_arg0, _arg1);
                    reply.writeNoException();
                    // The Version result is marked the same way. The proxy reads the marker after
                    // the exception header and rebuilds the object only when the marker is
                    // nonzero.
                    if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, 0);
                    } else {
                    reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_social00000063: {
                    data.enforceInterface(DESCRIPTOR);
                    // Also has no source int. The order is string, int, int, string, and the two
                    // ints must stay in that order because nothing on the wire distinguishes them.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    String _arg3 = data.readString();
                    int _result = this.social00000063(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    // The int result is written raw after the header, with no presence marker,
                    // since an int cannot be null.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_social00000064: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    int _arg4 = data.readInt();
                    String _arg5 = data.readString();
                    int _arg6 = data.readInt();
                    this.social00000064(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes with no case here, such as FIRST_CALL_TRANSACTION plus 65 or one of Binder's
            // own system codes, go to Binder.onTransact. It handles the framework's codes and
            // returns false for codes it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.teltario.socialnetwork.ISocialNetworkManager {
            /**
             * Binder of the remote Stub, assigned once by the constructor. Every transact goes
             * through it, and asBinder returns it, so writing this Proxy into a Parcel passes the
             * original remote reference along.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            /**
             * Returns the wrapped remote binder, not the proxy itself, because the proxy is not a
             * Binder and cannot be sent across.
             */
            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Gives the same DESCRIPTOR that the proxy writes as its token and the stub checks.
             */
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Pattern that every proxy call follows. Obtain a data parcel and a reply parcel from
             * Parcel's pool, write the token and then the arguments, and transact with flags 0 so
             * the thread blocks until the service replies. readException then rethrows any
             * exception the service recorded, and finally recycles both parcels even when transact
             * throws RemoteException.
             */
            @Override
            public void social00000000(int source, String accountName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token must come before every argument because the stub's
                    // enforceInterface reads it first. Without it, the stub throws before reading
                    // any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    // transact returns only after onTransact on the other side has finished, so
                    // the calling thread waits on the service. A dead remote process surfaces here
                    // as a RemoteException, such as DeadObjectException.
                    mRemote.transact(Stub.TRANSACTION_social00000000, _data, _reply, 0);
                    // Reads the header the stub wrote. A zero from writeNoException returns
                    // quietly; an exception recorded during Binder's dispatch is rethrown here on
                    // the caller's thread.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool here and must not be used afterwards. That
                    // is why any result is read into a local inside try, before this block runs.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000001(int source, String id) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(id);
                    mRemote.transact(Stub.TRANSACTION_social00000001, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000002(int source, String id) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(id);
                    mRemote.transact(Stub.TRANSACTION_social00000002, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean social00000003(int source, String accountName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                // Declared outside try so it can be returned after finally. It is assigned only if
                // transact, readException and the read all succeed; otherwise the exception leaves
                // the method first.
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    mRemote.transact(Stub.TRANSACTION_social00000003, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, matching the stub's 1-or-0 encoding.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public CurrentLoginResponse social00000004() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                CurrentLoginResponse _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_social00000004, _data, _reply, 0);
                    _reply.readException();
                    // A 0 marker means the service returned null, and no fields follow. Otherwise
                    // CREATOR reads exactly the fields the service's writeToParcel wrote, so both
                    // sides need matching CurrentLoginResponse layouts.
                    _result = (0 != _reply.readInt()) ? CurrentLoginResponse.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void social00000005(int source, UserListTimeLimitation limitation) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    // A null limitation is sent as the int 0 alone, and a non-null one as 1
                    // followed by its own fields. The stub mirrors this with its nonzero check, so
                    // null is an accepted argument for this call.
                    if (limitation != null) {
                    _data.writeInt(1);
                    limitation.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000005, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000006(int source) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000006, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000007(int source, StreamTimeLimitation limitation) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    if (limitation != null) {
                    _data.writeInt(1);
                    limitation.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000007, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000008(int source, String friendId, StreamTimeLimitation limitation) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    // friendId goes before the limitation marker, the same position the stub reads
                    // it from. Moving either write would shift every later read on the service
                    // side.
                    _data.writeString(friendId);
                    if (limitation != null) {
                    _data.writeInt(1);
                    limitation.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000008, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000009(int source, UserListTimeLimitation limitation) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    if (limitation != null) {
                    _data.writeInt(1);
                    limitation.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000009, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000010(int source, StreamTimeLimitation limitation) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    if (limitation != null) {
                    _data.writeInt(1);
                    limitation.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000010, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000011(int source, String accountName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    mRemote.transact(Stub.TRANSACTION_social00000011, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000012(int source, StreamTimeLimitation limitation) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    if (limitation != null) {
                    _data.writeInt(1);
                    limitation.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000012, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000013(int source, StreamTimeLimitation limitation) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    if (limitation != null) {
                    _data.writeInt(1);
                    limitation.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000013, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000014(int source) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000014, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000015(int source, String url) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(url);
                    mRemote.transact(Stub.TRANSACTION_social00000015, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000016(int source, String picUrl, String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(picUrl);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000016, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000017(int source, String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000017, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000018(int source, String postId, String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000018, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000019(int source, String commentId, String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(commentId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000019, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000020(int source, String accountName, String photoId, String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    _data.writeString(photoId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000020, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000021(int source, String message, String placeId, String[] tagUserIds) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(message);
                    _data.writeString(placeId);
                    // tagUserIds goes last, as a counted string array. A null array is written
                    // with a -1 count and comes back as null; an empty array is written with count
                    // 0 and comes back empty.
                    _data.writeStringArray(tagUserIds);
                    mRemote.transact(Stub.TRANSACTION_social00000021, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000022(int source, String commentId, boolean isLike) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(commentId);
                    // The boolean becomes 1 or 0, because the wire carries plain ints for
                    // booleans. The stub turns any nonzero int back into true.
                    _data.writeInt(isLike ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000022, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000023(int source, String photoId, boolean isLike) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(photoId);
                    _data.writeInt(isLike ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000023, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000024(int source, String id, int idType, boolean isLike) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(id);
                    // idType is written before the isLike int, matching the stub's read order.
                    // Both are ints, so only that order keeps them apart.
                    _data.writeInt(idType);
                    _data.writeInt(isLike ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000024, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000025(int source, String postId, boolean isLike) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeInt(isLike ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000025, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000026(int source, String notificationId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(notificationId);
                    mRemote.transact(Stub.TRANSACTION_social00000026, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000027(int source, String keyword, double longitude, double latitude, int range, int limit) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(keyword);
                    // The values are written exactly as given, longitude first, with no range
                    // check in this code on either side. The stub reads the doubles back in the
                    // same order.
                    _data.writeDouble(longitude);
                    _data.writeDouble(latitude);
                    _data.writeInt(range);
                    _data.writeInt(limit);
                    mRemote.transact(Stub.TRANSACTION_social00000027, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000028(int source, String postId, UserListTimeLimitation limitation) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    if (limitation != null) {
                    _data.writeInt(1);
                    limitation.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000028, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000029(int source, String photoId, UserListTimeLimitation limitation) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(photoId);
                    if (limitation != null) {
                    _data.writeInt(1);
                    limitation.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000029, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000030(int source, String postId, CommentTimeLimitation limitation) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    if (limitation != null) {
                    _data.writeInt(1);
                    limitation.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000030, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000031(int source, String accountName, String photoId, CommentTimeLimitation limitation) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    _data.writeString(photoId);
                    if (limitation != null) {
                    _data.writeInt(1);
                    limitation.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000031, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000032(int source, String photoId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(photoId);
                    mRemote.transact(Stub.TRANSACTION_social00000032, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000033(int source, String accountName, String id) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    _data.writeString(id);
                    mRemote.transact(Stub.TRANSACTION_social00000033, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000034(int source, String accountName, String albumId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    _data.writeString(albumId);
                    mRemote.transact(Stub.TRANSACTION_social00000034, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000035(int source, String accountName, String albumId, PhotoTimeLimitation limitation) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    _data.writeString(albumId);
                    if (limitation != null) {
                    _data.writeInt(1);
                    limitation.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000035, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000036(int source, int action, String id, String accountName, int type, String backupPhotoId) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(action);
                    _data.writeString(id);
                    _data.writeString(accountName);
                    _data.writeInt(type);
                    // Sends the same six values in the same order as the stub's case for this
                    // code. A change here needs the same change there, or the strings and ints
                    // will be read in the wrong places.
                    _data.writeString(backupPhotoId);
                    mRemote.transact(Stub.TRANSACTION_social00000036, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000037(int source) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000037, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000038(int source) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000038, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000039(int source, String messageId, boolean isReTweet) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(messageId);
                    _data.writeInt(isReTweet ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000039, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000040(int source, String postId, boolean isMute) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeInt(isMute ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000040, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000041(int source, String postId, String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000041, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000042(int source, String postId, boolean isReSylelin) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeInt(isReSylelin ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000042, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000043(int source, String title, String message, String videoPath) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(title);
                    _data.writeString(message);
                    _data.writeString(videoPath);
                    mRemote.transact(Stub.TRANSACTION_social00000043, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000044(int source, String albumName, String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(albumName);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000044, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000045(int source) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000045, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000046(int source, String[] userIds) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    // A null userIds array is allowed on the wire; it is sent as a -1 count and
                    // arrives at the service as null.
                    _data.writeStringArray(userIds);
                    mRemote.transact(Stub.TRANSACTION_social00000046, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000047(int source) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000047, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000048(int source, String tokenId, String accountName, String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(tokenId);
                    _data.writeString(accountName);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000048, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000049(int source) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000049, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000050(int source) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000050, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000051(int source, String jobId, boolean isBookmark) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(jobId);
                    _data.writeInt(isBookmark ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000051, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000052(int source, String postId, boolean isFollow) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeInt(isFollow ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_social00000052, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000053(int source, String postId, String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000053, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000054(int source, String id, int idType) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(id);
                    _data.writeInt(idType);
                    mRemote.transact(Stub.TRANSACTION_social00000054, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000055(int source, String albumId, String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(albumId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000055, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000056(int source, String postId, String message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(postId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_social00000056, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000057(int source, String accountName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeString(accountName);
                    mRemote.transact(Stub.TRANSACTION_social00000057, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000058(int source) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    mRemote.transact(Stub.TRANSACTION_social00000058, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000059(int source, List<String> userIds) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    // writeStringList writes a count and then each string. A null list is written
                    // with a -1 count, which the stub's createStringArrayList turns back into
                    // null.
                    _data.writeStringList(userIds);
                    mRemote.transact(Stub.TRANSACTION_social00000059, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000060(ISocialNetworkManagerCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback as a live binder reference, not a copy, so the service
                    // can call back into this process through it. A null callback is sent as a
                    // null binder.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_social00000060, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void social00000061(ISocialNetworkManagerCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_social00000061, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Version social00000062(String accountName, Version version) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                Version _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(accountName);
                    // The version argument uses the presence marker. The reply's Version result is
                    // decoded the same way below, so null can travel in both directions.
                    if (version != null) {
                    _data.writeInt(1);
                    version.writeToParcel(_data, 0);
                    } else {
                    _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_social00000062, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilds the returned Version only when the marker is nonzero; otherwise
                    // this method returns null.
                    _result = (0 != _reply.readInt()) ? Version.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int social00000063(String clientName, int versionCode, int builtNumber, String versionName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientName);
                    _data.writeInt(versionCode);
                    _data.writeInt(builtNumber);
                    _data.writeString(versionName);
                    mRemote.transact(Stub.TRANSACTION_social00000063, _data, _reply, 0);
                    _reply.readException();
                    // The reply holds a raw int after the header, with no marker, and it is
                    // returned unchanged.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void social00000064(int source, int action, String id, String accountName, int type, String backupPhotoId, int priorityLvl) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(source);
                    _data.writeInt(action);
                    _data.writeString(id);
                    _data.writeString(accountName);
                    _data.writeInt(type);
                    _data.writeString(backupPhotoId);
                    // priorityLvl is appended after the six values shared with social00000036. The
                    // code differs too, so a service tells the two forms apart by code, not by
                    // length.
                    _data.writeInt(priorityLvl);
                    mRemote.transact(Stub.TRANSACTION_social00000064, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Transaction codes are consecutive offsets from FIRST_CALL_TRANSACTION, which Binder
         * defines as 1, so social00000000 travels as code 1 and social00000027 as code 28. Both
         * Proxy and onTransact use these constants. Inserting a method in the middle would shift
         * every later code and break peers built with the old numbering.
         */
        static final int TRANSACTION_social00000000 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_social00000001 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_social00000002 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_social00000003 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_social00000004 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_social00000005 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_social00000006 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_social00000007 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_social00000008 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_social00000009 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_social00000010 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_social00000011 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_social00000012 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_social00000013 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_social00000014 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_social00000015 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_social00000016 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_social00000017 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_social00000018 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_social00000019 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_social00000020 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_social00000021 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_social00000022 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_social00000023 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_social00000024 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_social00000025 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_social00000026 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_social00000027 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_social00000028 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_social00000029 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_social00000030 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_social00000031 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 31);
        static final int TRANSACTION_social00000032 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 32);
        static final int TRANSACTION_social00000033 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 33);
        static final int TRANSACTION_social00000034 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 34);
        static final int TRANSACTION_social00000035 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 35);
        static final int TRANSACTION_social00000036 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 36);
        static final int TRANSACTION_social00000037 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 37);
        static final int TRANSACTION_social00000038 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 38);
        static final int TRANSACTION_social00000039 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 39);
        static final int TRANSACTION_social00000040 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 40);
        static final int TRANSACTION_social00000041 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 41);
        static final int TRANSACTION_social00000042 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 42);
        static final int TRANSACTION_social00000043 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 43);
        static final int TRANSACTION_social00000044 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 44);
        static final int TRANSACTION_social00000045 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 45);
        static final int TRANSACTION_social00000046 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 46);
        static final int TRANSACTION_social00000047 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 47);
        static final int TRANSACTION_social00000048 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 48);
        static final int TRANSACTION_social00000049 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 49);
        static final int TRANSACTION_social00000050 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 50);
        static final int TRANSACTION_social00000051 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 51);
        static final int TRANSACTION_social00000052 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 52);
        static final int TRANSACTION_social00000053 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 53);
        static final int TRANSACTION_social00000054 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 54);
        static final int TRANSACTION_social00000055 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 55);
        static final int TRANSACTION_social00000056 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 56);
        static final int TRANSACTION_social00000057 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 57);
        static final int TRANSACTION_social00000058 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 58);
        static final int TRANSACTION_social00000059 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 59);
        static final int TRANSACTION_social00000060 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 60);
        static final int TRANSACTION_social00000061 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 61);
        static final int TRANSACTION_social00000062 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 62);
        static final int TRANSACTION_social00000063 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 63);
        /**
         * Offset 64 is the highest code the switch in onTransact accepts. Anything above it falls
         * through to Binder's default handling.
         */
        static final int TRANSACTION_social00000064 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 64);
    }

    /**
     * Sent as code offset 0. Although the call is void, the proxy still waits for the reply
     * header, so an exception thrown by the implementation reaches the caller.
     */
    public void social00000000(int source, String accountName) throws android.os.RemoteException;

    /**
     * Offset 1 has the same int-then-string layout as offset 2, so only the code separates them on
     * the wire.
     */
    public void social00000001(int source, String id) throws android.os.RemoteException;

    /**
     * Offset 2 shares its layout and parameter names with offset 1; the stub dispatches it only by
     * code.
     */
    public void social00000002(int source, String id) throws android.os.RemoteException;

    /**
     * Offset 3 returns a boolean, carried as 1 or 0 after the reply header.
     */
    public boolean social00000003(int source, String accountName) throws android.os.RemoteException;

    /**
     * Offset 4 takes no arguments, so its request holds only the token. It may return null, which
     * is sent as a 0 marker.
     */
    public CurrentLoginResponse social00000004() throws android.os.RemoteException;

    /**
     * Offset 5: limitation may be null, which crosses as a single 0 marker and reaches the
     * implementation as null.
     */
    public void social00000005(int source, UserListTimeLimitation limitation) throws android.os.RemoteException;

    /**
     * Offset 6: the request holds only the token and source.
     */
    public void social00000006(int source) throws android.os.RemoteException;

    /**
     * Offset 7 has the same int-plus-marked-StreamTimeLimitation layout as offsets 10, 12 and 13.
     */
    public void social00000007(int source, StreamTimeLimitation limitation) throws android.os.RemoteException;

    /**
     * Offset 8 is the only call that sends a string between source and a StreamTimeLimitation.
     */
    public void social00000008(int source, String friendId, StreamTimeLimitation limitation) throws android.os.RemoteException;

    /**
     * Offset 9 has the same wire layout as offset 5, with the UserListTimeLimitation behind a
     * presence marker.
     */
    public void social00000009(int source, UserListTimeLimitation limitation) throws android.os.RemoteException;

    /**
     * Offset 10: limitation is sent behind a 1-or-0 marker, so null is accepted.
     */
    public void social00000010(int source, StreamTimeLimitation limitation) throws android.os.RemoteException;

    /**
     * Offset 11: the int then the string, with nothing returned but the header.
     */
    public void social00000011(int source, String accountName) throws android.os.RemoteException;

    /**
     * Offset 12 shares its layout with offsets 7, 10 and 13.
     */
    public void social00000012(int source, StreamTimeLimitation limitation) throws android.os.RemoteException;

    /**
     * Offset 13 shares its layout with offsets 7, 10 and 12.
     */
    public void social00000013(int source, StreamTimeLimitation limitation) throws android.os.RemoteException;

    /**
     * Offset 14 is one of nine calls whose request holds only the token and source.
     */
    public void social00000014(int source) throws android.os.RemoteException;

    /**
     * Offset 15: one int and one string; the proxy writes url unchanged.
     */
    public void social00000015(int source, String url) throws android.os.RemoteException;

    /**
     * Offset 16: two strings follow source, in the order picUrl then message.
     */
    public void social00000016(int source, String picUrl, String message) throws android.os.RemoteException;

    /**
     * Offset 17: a single string follows source.
     */
    public void social00000017(int source, String message) throws android.os.RemoteException;

    /**
     * Offset 18: two strings in the order postId then message. The same layout is used by offsets
     * 41, 53 and 56.
     */
    public void social00000018(int source, String postId, String message) throws android.os.RemoteException;

    /**
     * Offset 19: commentId then message, both strings.
     */
    public void social00000019(int source, String commentId, String message) throws android.os.RemoteException;

    /**
     * Offset 20: three strings follow source, and their relative order is the only thing that
     * keeps them apart.
     */
    public void social00000020(int source, String accountName, String photoId, String message) throws android.os.RemoteException;

    /**
     * Offset 21: tagUserIds is a counted array written last. A null array arrives as null at the
     * service.
     */
    public void social00000021(int source, String message, String placeId, String[] tagUserIds) throws android.os.RemoteException;

    /**
     * Offset 22: the boolean crosses as 1 or 0.
     */
    public void social00000022(int source, String commentId, boolean isLike) throws android.os.RemoteException;

    /**
     * Offset 23: photoId then a boolean carried as an int.
     */
    public void social00000023(int source, String photoId, boolean isLike) throws android.os.RemoteException;

    /**
     * Offset 24: idType and isLike are both ints on the wire and are written in that order.
     */
    public void social00000024(int source, String id, int idType, boolean isLike) throws android.os.RemoteException;

    /**
     * Offset 25: postId then a boolean carried as an int.
     */
    public void social00000025(int source, String postId, boolean isLike) throws android.os.RemoteException;

    /**
     * Offset 26: one string follows source.
     */
    public void social00000026(int source, String notificationId) throws android.os.RemoteException;

    /**
     * Offset 27: two doubles and then two ints follow the keyword. No value is range-checked in
     * this code.
     */
    public void social00000027(int source, String keyword, double longitude, double latitude, int range, int limit) throws android.os.RemoteException;

    /**
     * Offset 28: a string and then a UserListTimeLimitation behind a presence marker.
     */
    public void social00000028(int source, String postId, UserListTimeLimitation limitation) throws android.os.RemoteException;

    /**
     * Offset 29 has the same layout as offset 28, so only the code distinguishes them.
     */
    public void social00000029(int source, String photoId, UserListTimeLimitation limitation) throws android.os.RemoteException;

    /**
     * Offset 30: a string and then a CommentTimeLimitation behind a presence marker.
     */
    public void social00000030(int source, String postId, CommentTimeLimitation limitation) throws android.os.RemoteException;

    /**
     * Offset 31: two strings come before the marked CommentTimeLimitation.
     */
    public void social00000031(int source, String accountName, String photoId, CommentTimeLimitation limitation) throws android.os.RemoteException;

    /**
     * Offset 32: one string follows source.
     */
    public void social00000032(int source, String photoId) throws android.os.RemoteException;

    /**
     * Offset 33: two strings, accountName then id.
     */
    public void social00000033(int source, String accountName, String id) throws android.os.RemoteException;

    /**
     * Offset 34 has the same two-string layout as offset 33.
     */
    public void social00000034(int source, String accountName, String albumId) throws android.os.RemoteException;

    /**
     * Offset 35 is the only call that carries a PhotoTimeLimitation. It is sent after two strings
     * and may be null.
     */
    public void social00000035(int source, String accountName, String albumId, PhotoTimeLimitation limitation) throws android.os.RemoteException;

    /**
     * Offset 36: six values in a fixed int and string order. social00000064 extends this layout
     * with one more int.
     */
    public void social00000036(int source, int action, String id, String accountName, int type, String backupPhotoId) throws android.os.RemoteException;

    /**
     * Offset 37: the request holds only the token and source.
     */
    public void social00000037(int source) throws android.os.RemoteException;

    /**
     * Offset 38: the request holds only the token and source.
     */
    public void social00000038(int source) throws android.os.RemoteException;

    /**
     * Offset 39: messageId then a boolean carried as an int.
     */
    public void social00000039(int source, String messageId, boolean isReTweet) throws android.os.RemoteException;

    /**
     * Offset 40: postId then a boolean carried as an int.
     */
    public void social00000040(int source, String postId, boolean isMute) throws android.os.RemoteException;

    /**
     * Offset 41: postId then message, the same layout as offset 18.
     */
    public void social00000041(int source, String postId, String message) throws android.os.RemoteException;

    /**
     * Offset 42: postId then a boolean carried as an int.
     */
    public void social00000042(int source, String postId, boolean isReSylelin) throws android.os.RemoteException;

    /**
     * Offset 43: three strings after source, in the order title, message, videoPath.
     */
    public void social00000043(int source, String title, String message, String videoPath) throws android.os.RemoteException;

    /**
     * Offset 44: two strings, albumName then message.
     */
    public void social00000044(int source, String albumName, String message) throws android.os.RemoteException;

    /**
     * Offset 45: the request holds only the token and source.
     */
    public void social00000045(int source) throws android.os.RemoteException;

    /**
     * Offset 46 takes the ids as an array. Offset 59 takes a List instead, and each decodes its
     * own form.
     */
    public void social00000046(int source, String[] userIds) throws android.os.RemoteException;

    /**
     * Offset 47: the request holds only the token and source.
     */
    public void social00000047(int source) throws android.os.RemoteException;

    /**
     * Offset 48: three strings after source, tokenId first.
     */
    public void social00000048(int source, String tokenId, String accountName, String message) throws android.os.RemoteException;

    /**
     * Offset 49: the request holds only the token and source.
     */
    public void social00000049(int source) throws android.os.RemoteException;

    /**
     * Offset 50: the request holds only the token and source.
     */
    public void social00000050(int source) throws android.os.RemoteException;

    /**
     * Offset 51: jobId then a boolean carried as an int.
     */
    public void social00000051(int source, String jobId, boolean isBookmark) throws android.os.RemoteException;

    /**
     * Offset 52: postId then a boolean carried as an int.
     */
    public void social00000052(int source, String postId, boolean isFollow) throws android.os.RemoteException;

    /**
     * Offset 53: postId then message, both strings.
     */
    public void social00000053(int source, String postId, String message) throws android.os.RemoteException;

    /**
     * Offset 54: a string and an int, the same as offset 24 without its trailing boolean.
     */
    public void social00000054(int source, String id, int idType) throws android.os.RemoteException;

    /**
     * Offset 55: albumId then message, both strings.
     */
    public void social00000055(int source, String albumId, String message) throws android.os.RemoteException;

    /**
     * Offset 56: postId then message, both strings.
     */
    public void social00000056(int source, String postId, String message) throws android.os.RemoteException;

    /**
     * Offset 57: one string follows source.
     */
    public void social00000057(int source, String accountName) throws android.os.RemoteException;

    /**
     * Offset 58: the last of the nine calls whose request holds only the token and source.
     */
    public void social00000058(int source) throws android.os.RemoteException;

    /**
     * Offset 59: the list crosses with writeStringList and arrives as a new ArrayList, or as null
     * if null was sent.
     */
    public void social00000059(int source, List<String> userIds) throws android.os.RemoteException;

    /**
     * Offset 60 passes the callback as a live binder reference that the service can call through.
     */
    public void social00000060(ISocialNetworkManagerCallback callback) throws android.os.RemoteException;

    /**
     * Offset 61 has the same signature as offset 60 and is told apart only by its code.
     */
    public void social00000061(ISocialNetworkManagerCallback callback) throws android.os.RemoteException;

    /**
     * Offset 62 has no source int. Both the argument and the result are Versions behind presence
     * markers, so either can be null.
     */
    public Version social00000062(String accountName, Version version) throws android.os.RemoteException;

    /**
     * Offset 63 has no source int, and its int result is returned raw after the reply header.
     */
    public int social00000063(String clientName, int versionCode, int builtNumber, String versionName) throws android.os.RemoteException;

    /**
     * Offset 64 sends the six values of offset 36 plus a trailing priorityLvl int, under its own
     * code.
     */
    public void social00000064(int source, int action, String id, String accountName, int type, String backupPhotoId, int priorityLvl) throws android.os.RemoteException;
}
