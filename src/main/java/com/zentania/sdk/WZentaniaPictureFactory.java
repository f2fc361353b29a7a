/*
 * Exposes IconFactory under a public SDK name, adding no members.
 */
package com.zentania.sdk;

public class WZentaniaPictureFactory extends IconFactory {
}
