/*
 * Declares a class with no fields or methods.
 */
package com.zenlelor.iap;

public class GoogleIAPActivity {
}
