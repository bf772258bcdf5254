/*
 * Shared string names for six permission kinds plus an int result code; all are public static but
 * not final, so they can be reassigned and cannot serve as switch case labels.
 */
package org.cocos2dx.plugin;

public class HelperDefine
{
    /// 需要请求的权限
    static public String PERMISSION_NAME_CAMERA = "camera";
    static public String PERMISSION_NAME_LOCATION = "location";
    static public String PERMISSION_NAME_PHONE = "phone";
    static public String PERMISSION_NAME_READ = "read";
    static public String PERMISSION_NAME_RECORD = "record";
    static public String PERMISSION_NAME_WRITE = "write";
    
    /// 权限回调
    static public int PERMISSION_RESULT  = 1;
    
}
