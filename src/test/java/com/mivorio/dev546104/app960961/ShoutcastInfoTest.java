/*
 * Checks ShoutcastInfo.parse on SHOUTcast status pages. The seven comma-separated fields sit
 * inside the body, and the title keeps any further commas. A line that is too short, is not
 * numeric, or has no page around it gives one shared empty instance.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ShoutcastInfoTest {
    @Test
    public void statusLineGivesEachFieldAndTheWholeTitleWithItsCommas() {
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,37,500,11,128,Crosby, Stills & Nash - Wooden Ships, live</body></html>\n");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(37, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(11, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Crosby, Stills & Nash - Wooden Ships, live", info.getSongTitle());
    }

    @Test
    public void shortOrGarbageLineGivesTheSharedEmptyInfo() {
        // assertSame needs the very same empty object, not just an equal one. Six fields, letters
        // in place of numbers, and a line without HTML all give it.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>12,1,37,500,11,128</body></html>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>a,b,c,d,e,f,title</body></html>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("12,1,37,500,11,128,no page around it"));
    }
}
