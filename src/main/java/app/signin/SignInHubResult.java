/*
 * Parcelable result holding a version, a result code and an extras Bundle, written as safe-parcel
 * fields 1, 2 and 3; SignInHubResultCreator reads the same ids back.
 */
package app.signin;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public class SignInHubResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInHubResult> CREATOR = new SignInHubResultCreator();
    final int version;
    private int resultCode;
    private Bundle extras;

    SignInHubResult(int version, int resultCode, Bundle extras) {
        this.version = version;
        this.resultCode = resultCode;
        this.extras = extras;
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The header start must be passed to finishObjectHeader after every field is written, so
        // any new field belongs between these two calls.
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.version);
        SafeParcelWriter.writeInt(out, 2, this.getResultCode());
        SafeParcelWriter.writeBundle(out, 3, this.extras, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
