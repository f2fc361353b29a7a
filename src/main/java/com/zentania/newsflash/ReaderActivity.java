/*
 * Uses InternalReaderActivity unchanged under this package's class name.
 */
package com.zentania.newsflash;

import com.zentania.newsflash.common.InternalReaderActivity;

public class ReaderActivity extends InternalReaderActivity {
}
