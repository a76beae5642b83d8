/*
 * Checks the text and codes of billing exceptions. A message is the kind, the code in brackets and
 * its description, then a semicolon followed by any detail. Codes outside the known set, such as
 * 12, 9000 or -2, become 9999, and the detail is kept as given.
 */
package com.dallania.billing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultExceptionTest {

    @Test
    public void pageGetsNormalisedCodesAndMessages() {
        assertEquals("Response(1) Canceled;", new ResponseException(1).getMessage());
        assertEquals("Response(8012) Server Error (12);no such product", new ResponseException(8012, "no such product").getMessage());
        assertEquals("Response(9996) Server return invalid token;", new ResponseException(9996).getMessage());
        assertEquals(9999, new ResponseException(12).getCode());
        assertEquals(9999, new ResponseException(9000).getCode());
        assertEquals("Response(9999) Unknown;Server Return Code (0)", new ResponseException(-2, "Server Return Code (0)").getMessage());
        assertEquals("System(-3) Purchase Locked;", new SystemException(-3).getMessage());
    }
}
