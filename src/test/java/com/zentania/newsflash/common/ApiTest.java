package com.zentania.newsflash.common;

import static org.junit.Assert.assertEquals;

import com.zentania.newsflash.common.datasets.ProviderData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Test
    public void aStoredCustomChannelKeepsItsNames() {
        Api api = Api.getInstance(ApplicationContext.get(RuntimeEnvironment.getApplication()));
        ProviderData channel = new ProviderData();
        channel.id = channel.channelId = "1492";
        channel.setProviderName("Court Side").setProviderSelectionName("Court Side (basketball)");
        api.setCustomProviders(Arrays.asList(channel));

        assertEquals("Court Side (basketball)", api.getCustomProvider("1492").getProviderSelectionName());
        assertEquals("Court Side", api.getChannelName("1492"));
    }
}
