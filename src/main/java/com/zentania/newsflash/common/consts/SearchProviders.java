/*
 * Fixed registry of search providers keyed by integer id, holding one entry with id 0.
 */
package com.zentania.newsflash.common.consts;

import com.zentania.newsflash.common.datasets.SearchProviderData;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

public class SearchProviders {




    public static final Map<Integer, SearchProviderData> providers;
    static {
        Map<Integer, SearchProviderData> providerMap = new Hashtable<Integer, SearchProviderData>();
        // The id given to setId matches the map key, and the URL ends in the query parameter so a
        // search term can be appended to it.
        providerMap.put(0, new SearchProviderData().setId(0).setName("Feedly").setUrl("http://cloud.feedly.com/v3/search/feeds?count=30&query="));

        //make unmodifiable
        providers = Collections.unmodifiableMap(providerMap);

    }


}
