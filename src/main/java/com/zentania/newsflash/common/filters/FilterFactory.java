package com.zentania.newsflash.common.filters;

import android.text.TextUtils;

import com.fasterxml.jackson.jr.ob.JSON;
import com.zentania.celebs.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Builds text filters for a provider from the rules in the bundled raw providers resource, as
 * ConverterFactory does for converters.
 */
public class FilterFactory {

    /**
     * The provider's "link_filter" rule; null when it has none. {"type": "regex", "regex": r}
     * keeps the articles whose link contains a match of r.
     */
    public static ITextFilter getLinkFilter(ApplicationContext context, ProviderData provider) {
        return getFilter(context, provider, "link_filter");
    }

    private static ITextFilter getFilter(ApplicationContext context, ProviderData provider, String configName) {
        InputStream inputStream = context.getResources().openRawResource(R.raw.providers);
        try {
            Map root = JSON.std.mapFrom(inputStream);
            if (root.containsKey("providers")) {
                for (Map p : (List<Map>) root.get("providers")) {
                    if (TextUtils.equals(provider.rssUrl, (String) p.get("id")) && p.get(configName) instanceof Map) {
                        Map conf = (Map) p.get(configName);
                        if (TextUtils.equals((String) conf.get("type"), "regex")) {
                            final Pattern pattern = Pattern.compile((String) conf.get("regex"));
                            return new ITextFilter() {
                                @Override
                                public boolean filter(String str, Map<String, Object> node) {
                                    return str != null && pattern.matcher(str).find();
                                }
                            };
                        }
                    }
                }
            }
        } catch (IOException e) {
            ExceptionHandler.logException(e);
        }
        return null;
    }
}
