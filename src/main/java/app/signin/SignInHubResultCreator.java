/*
 * Rebuilds a SignInHubResult from a safe-parcel. It reads the object header and loops over field
 * headers until the end position. Along the way it maps ids 1, 2 and 3 to the version, the result
 * code and the extras.
 */
package app.signin;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelReader;

public final class SignInHubResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.readObjectHeader(in);
        // Fields missing from the parcel keep these defaults: zero for the version and the result
        // code, and null for the bundle.
        Bundle bundle = null;
        int version = 0;
        int resultCode = 0;
        while (in.dataPosition() < end) {
            int type = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(type)) {
                case 1:
                    version = SafeParcelReader.readInt(in, type);
                    break;
                case 2:
                    resultCode = SafeParcelReader.readInt(in, type);
                    break;
                case 3:
                    bundle = SafeParcelReader.readBundle(in, type);
                    break;
                default:
                    // Unknown ids are skipped so the loop still advances to the end position.
                    SafeParcelReader.skipUnknownField(in, type);
                    break;
            }
        }
        SafeParcelReader.finishObjectHeader(in, end);
        return new SignInHubResult(version, resultCode, bundle);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInHubResult[size];
    }
}
