/*
 * Empty FileProvider subclass; ShareUtil uses its inherited getUriForFile.
 */
package com.syritec.util;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider {
	
}
