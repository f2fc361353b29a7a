package com.zentania.sdk;

/**
 * Helper for common utils which may be required for handling Zentania Interfaces
 */
public class WUtils extends CommonUtils {

}
