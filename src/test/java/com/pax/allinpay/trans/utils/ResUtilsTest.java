/*
 * Checks that the shared ResUtils instance gives its built-in Chinese prompt for a key, and that a
 * separate instance given its own ResourceMap returns the mapped text instead.
 */
package com.pax.allinpay.trans.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResUtilsTest {
    @Test
    public void defaultStringsAndAGivenMap() {
        assertEquals("处理中, 请稍等...",
                ResUtils.getInstance().getStringValue(ResUtils.ResourceMap.STRING_PROCESS_PLEASE_WAIT));

        ResUtils res = new ResUtils();
        ResUtils.ResourceMap map = new ResUtils.ResourceMap();
        map.put(ResUtils.ResourceMap.STRING_REFUSED_BY_HOST, "Declined by host");
        res.setResourceMap(map);
        assertEquals("Declined by host", res.getStringValue(ResUtils.ResourceMap.STRING_REFUSED_BY_HOST));
    }
}
