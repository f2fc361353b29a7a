/*
 * Exposes ClearablePoster under a public SDK name without adding behavior.
 */
package com.zentania.sdk;

public class WZentaniaHandler extends ClearablePoster {}
