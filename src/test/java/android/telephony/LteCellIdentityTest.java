/*
 * Round-trips an LTE cell identity through a parcel and the copy constructor, comparing marshalled
 * bytes, and pins down the parcel layout that writeToParcel produces.
 */
package android.telephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import framework.FrameworkTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FrameworkTestRunner.class)
public class LteCellIdentityTest {

    @Test
    public void theValuesAndTheAlphaTagSurviveAParcelAndACopy() {
        // Mcc, mnc, ci, pci, tac and an alpha tag, in that order, as the getters below confirm.
        LteCellIdentity cell = new LteCellIdentity(310, 260, 1234567, 42, 7, "Carrier");
        assertEquals(310, cell.getMcc());
        assertEquals(260, cell.getMnc());
        assertEquals(1234567, cell.getCi());
        assertEquals(42, cell.getPci());
        assertEquals(7, cell.getTac());

        Parcel parcel = Parcel.obtain();
        cell.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LteCellIdentity read = LteCellIdentity.CREATOR.createFromParcel(parcel);
        // createFromParcel read exactly what writeToParcel wrote, leaving nothing.
        assertEquals(0, parcel.dataAvail());
        // Equal marshalled bytes also cover the alpha tag, which has no getter here.
        assertArrayEquals(bytesOf(cell), bytesOf(read));
        assertEquals(1234567, read.getCi());

        LteCellIdentity copy = new LteCellIdentity(cell);
        assertArrayEquals(bytesOf(cell), bytesOf(copy));
        assertEquals(7, copy.getTac());

        LteCellIdentity[] array = LteCellIdentity.CREATOR.newArray(2);
        assertEquals(2, array.length);
        // newArray only allocates; its entries start null.
        assertNull(array[0]);
    }

    /** The type and the alpha tag come first, then the five values in order. */
    @Test
    public void theParcelHoldsTheTypeAndTheTagBeforeTheValues() {
        Parcel parcel = Parcel.obtain();
        new LteCellIdentity(1, 2, 3, 4, 5, "tag").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // 2 is the type value written first; the tag follows as a string.
        assertEquals(2, parcel.readInt());
        assertEquals("tag", parcel.readString());
        for (int value = 1; value <= 5; value++) {
            assertEquals(value, parcel.readInt());
        }
    }

    /**
     * Marshals one write of the identity, so two identities compare field by field as bytes.
     */
    private static byte[] bytesOf(LteCellIdentity cell) {
        Parcel parcel = Parcel.obtain();
        cell.writeToParcel(parcel, 0);
        return parcel.marshall();
    }
}
