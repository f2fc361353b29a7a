/*
 * Exposes ThreeFilter under a public SDK name without adding members.
 */
package com.zentania.sdk;

public class WZentaniaURLWhiteList extends ThreeFilter{

}
