/*
 * Checks that DataVectorFieldCodec writes a list field as its item type name followed by bracketed
 * values and reads it back, and that it rejects scalar types.
 */
package it.reply.sytel.flowapp;

import static org.junit.Assert.assertEquals;

import it.reply.sytel.flowapp.data.Data;
import it.reply.sytel.flowapp.data.DataVectorFieldCodec;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DataVectorFieldCodecTest {

    @Test
    public void integerVectorRoundTripKeepsNullPositions() {
        List<Integer> field = Arrays.asList(1, null, 3);
        // INTEGER_L is the list type. Encoding writes its item type INTEGER and spells null
        // entries as null; decoding gives back the item type and the list with nulls in place.
        String encoded = DataVectorFieldCodec.encode(field, Data.Types.INTEGER_L);
        assertEquals("INTEGER[1,null,3]", encoded);
        DataVectorFieldCodec.Decoded decoded = DataVectorFieldCodec.decode(encoded);
        assertEquals(Data.Types.INTEGER, decoded.getItemType());
        assertEquals(field, decoded.getVField());
    }

    @Test(expected = IllegalArgumentException.class)
    public void scalarTypeIsRefused() {
        DataVectorFieldCodec.encode(Arrays.asList("a"), Data.Types.STRING);
    }
}
