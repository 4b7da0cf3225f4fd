/*
 * Holds a version number, starting at 0, and an initially empty list of file names.
 */
package com.zenlelor.nusdk.livetuning;

import java.util.ArrayList;

class PackSpec
{
    public int                Version = 0;
    public ArrayList<String>  Files   = new ArrayList<String>();
}
