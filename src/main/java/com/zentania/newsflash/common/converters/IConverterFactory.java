/*
 * Extension point that ConverterFactory calls with a provider's raw config map when its type is
 * not one of the built-in kinds.
 */
package com.zentania.newsflash.common.converters;

import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.util.Map;

public interface IConverterFactory {


    public ITextConverter getConverter(ApplicationContext context, ProviderData provider, Map<String,Object> conf);

}
