/*
 * Holds certificate bytes supplied by subclasses and compares them with a remote IBoundService.
 * Equality first requires the remote count to match this object's hash. It then unwraps the remote
 * session into a byte array and compares the contents with getBytes. The hash is computed once
 * from the constructor bytes and is returned by both hashCode and getCount, so two instances
 * exchange the hash through getCount and the bytes through getSession.
 */
package unnamed;

import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public abstract class CertificateHash extends Certificate {

    public final int hash;

    public CertificateHash(byte[] certificateBytes) {

        // Only 25-byte inputs are accepted; any other length fails the argument check before a
        // hash is computed.
        ArgChecks.checkArgument(certificateBytes.length == 25);

        hash = Arrays.hashCode(certificateBytes);
    }

    /**
     * Encodes the string as ISO-8859-1. The checked encoding exception is treated as impossible
     * and rethrown as AssertionError.
     */
    public static byte[] toLatin1Bytes(String fromString) {
        try {
            return fromString.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final boolean equals(Object o) {

        if (o == null || !(o instanceof IBoundService)) {
            return false;
        }

        // obtain certificate bytes from binder object
        byte[] certificateBytes;

        try {
            if (false) {
                throw (RemoteException) null;
            }

            IBoundService session = (IBoundService) o;

            // The hash is compared before the session is fetched and unwrapped, so a mismatched
            // hash returns false without transferring any bytes.
            if (session.getCount() != hash) {
                return false;
            }
            IObjectWrapper remoteBinder = session.getSession();

            if (remoteBinder == null) {
                return false;
            }
            certificateBytes = (byte[]) ObjectWrapper.unwrap(remoteBinder);
        } catch (RemoteException e) {

            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            return false;
        }

        // compare certificates
        return Arrays.equals(getBytes(), certificateBytes);
    }

    public abstract byte[] getBytes();

    @Override
    public final IObjectWrapper getSession() {
        return ObjectWrapper.wrap(getBytes());
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final int getCount() {
        return hash;
    }
}
