/*
 * Fixed lookup from ad status codes to display messages: 0 means an ad is ready, and -1, 1 and 2
 * each give a reason no ad is shown.
 */
package com.zentania.newsflash.common.consts;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

public class AdStatus {

    /**
     * Read-only after class load; a code not in the table looks up as null.
     */
    public static final Map<Long,String> adStatusMessages;
    static {
        Map<Long,String> messages = new Hashtable<Long, String>();
        messages.put(-1L, "No Ad - Premium Version");
        messages.put(0L, "Ad Ready");
        messages.put(1L, "No Ad - Ad Not Loaded");
        messages.put(2L, "No Ad - Seen Less then X Articles in Y Minutes");
        //make unmodifiable
        adStatusMessages = Collections.unmodifiableMap(messages);

    }


}
