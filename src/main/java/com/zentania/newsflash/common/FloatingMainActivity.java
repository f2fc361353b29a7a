package com.zentania.newsflash.common;

import com.zentania.newsflash.MainScreen;

/**
 * What the floating bubble opens (the content intent of its mini app, Common.showZentaniaBubble):
 * the main screen's article list as the sdk's mini-app activity, in the ".zentania" task.
 */
public class FloatingMainActivity extends MainScreen {
}
