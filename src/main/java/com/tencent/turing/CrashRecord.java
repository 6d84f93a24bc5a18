/*
 * One upload batch: encoded crash bytes plus the file paths they came from.
 */
package com.tencent.turing;

import java.util.ArrayList;

public final class CrashRecord
{
  public byte[] crashData;
  public ArrayList<String> crashFiles;
}
