/*
 * Holds the custom permission name string for JPush messages.
 */
package cn.jalvovio.FTDIInput;

public final class Manifest { 
  public static final class permission {
    public static final String JPUSH_MESSAGE="cn.jalvovio.FTDIInput.permission.JPUSH_MESSAGE";
  }
}
