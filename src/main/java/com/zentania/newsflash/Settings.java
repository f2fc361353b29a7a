/*
 * Uses InternalSettings unchanged under this package's class name.
 */
package com.zentania.newsflash;

import com.zentania.newsflash.common.InternalSettings;

public class Settings extends InternalSettings {
}
