package android.telephony;

import android.os.Parcel;
import android.os.Parcelable;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The type and alpha tag that every cell identity carries. It is written in the form Robolectric's
 * instrumentation gives classes, because LteCellIdentity overrides its $$robo$init and the SDK
 * holds another class of this name.
 */
public abstract class CellIdentity implements Parcelable, ShadowedObject {
    public Object __robo_data__;

    private int mType;

    private String mAlphaLong;

    protected CellIdentity() {
        $$robo$init();
    }

    protected CellIdentity(int type, String alphaLong) {
        $$robo$init();
        mType = type;
        mAlphaLong = alphaLong;
    }

    /** Reads what writeToParcel writes, in the same order. */
    protected CellIdentity(Parcel in) {
        $$robo$init();
        mType = in.readInt();
        mAlphaLong = in.readString();
    }

    protected CellIdentity(CellIdentity cid) {
        $$robo$init();
        mType = cid.mType;
        mAlphaLong = cid.mAlphaLong;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeString(mAlphaLong);
    }

    /** No shadow stands for this class, so it keeps no data of its own; subclasses override this. */
    protected void $$robo$init() {
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }
}
