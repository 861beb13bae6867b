/*
 * Identifies one piece of artwork by its media kind and a numeric id, for use as a hash key and
 * for passing through a Parcel.
 */
package com.valreVel.androidPlayer;

import android.os.Parcel;
import android.os.Parcelable;

public class ArtworkKey implements Parcelable {
    private ArtKind kind;
    private long id;

    /**
     * writeToParcel writes the kind's ordinal and then the id, so the creator must read them back
     * in that order.
     */
    public static final Parcelable.Creator CREATOR = new ArtworkKeyCreator();

    public ArtworkKey(ArtKind pKind, long pId) {
        kind = pKind;
        id = pId;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ArtworkKey))
            return false;
        if (obj == this)
            return true;
        ArtworkKey it = (ArtworkKey)obj;
        return (it != null) && (it.id == id) && (it.kind == kind);
    }

    public int hashCode() {
        // The long id is cast to int before multiplying, so ids that differ only above bit 31 hash
        // alike. Any key with id 0 hashes to 0.
        int result = (int) id * (kind.hashCode() * 31);
        return result;
    }

    public String toString() {
        // super.hashCode gives the identity hash, shown in hex, next to the value-based hash.
        return "ArtworkKey@" + Long.toHexString(super.hashCode()) + "(" + hashCode() + "): {" + kind + ", " + id + "}";
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(kind.ordinal());
        dest.writeLong(id);
    }
}
