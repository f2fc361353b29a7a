/*
 * Adds a screen name to ProviderData, read from screen_name and appended to the base JSON before
 * it is closed. ProviderData.fromJson builds this class only when type is 3, so the screen name
 * survives a round trip only for that type.
 */
package com.zentania.newsflash.common.datasets;

import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.fasterxml.jackson.jr.ob.comp.ObjectComposer;
import com.zentania.newsflash.common.Utils;

import java.io.IOException;
import java.util.Map;

public class TwitterProviderData extends ProviderData {

    public String screenName;

    public TwitterProviderData() {
        super();
    }

    /**
     * Public so ProviderData.fromJson can call it; exceptions from the base constructor propagate
     * to that caller.
     */
    public TwitterProviderData(final Map<String, Object> result) {
        super(result);
        if (result.containsKey("screen_name")) {
            screenName = (String) result.get("screen_name");
        }
    }

    @Override
    public String toString() {
        String stringifiedJson = "";
        try {
            ObjectComposer<JSONComposer<String>> composer = composeString();
            if (composer != null) {
                stringifiedJson = composer
                        .put("screen_name", screenName)
                        .end().finish();
            }
        } catch (IOException e) {
            log("JSON Stringify Error: " + e);
            e.printStackTrace();
        }

        return stringifiedJson;
    }

    private static void log(final String message) {
        Utils.logDebug(message, TwitterProviderData.class.getSimpleName());
    }
}
