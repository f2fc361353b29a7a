/*
 * Exposes ZentaniaChromeClient under a public SDK name without adding behavior.
 */
package com.zentania.sdk;

public class WZentaniaWebChromeClient extends ZentaniaChromeClient {}
