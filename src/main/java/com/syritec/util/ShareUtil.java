/*
 * Writes a bitmap as PNG to a fixed "share.png" file and returns a reference a share channel can
 * open. On API 30 and above it writes under the app's external files directory. It returns a
 * content URI for "WeiXin", a file path for "QQ" and "" for other channels. Below 30 it writes to
 * the external storage root, or to the cache directory when that root is missing and cannot be
 * created, and returns the path. Write failures return "".
 */
package com.syritec.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtil {
	
	private static ShareUtil instance = null;

	private ShareUtil(){
	}
	
	public static ShareUtil getInstance(){
		// Lazily created without locking.
		if(instance == null){
			instance = new ShareUtil();
		}
		return instance;
	}
	
	public String saveImageToGallery(Bitmap bmp, Context context, String shareChannel) {	
		if (Build.VERSION.SDK_INT >= 30)
			return saveImageForShareNewFunc(bmp, context, shareChannel);

		return saveImageForShareOriFunc(bmp, context);
	}

 	private String saveImageForShareNewFunc(Bitmap bmp, Context context, String shareChannel) {
		try {
			File appDir = new File(context.getExternalFilesDir(null), "Images/tmp");
			if (!appDir.exists()) {
				appDir.mkdirs();
			}else{
				// Only files are deleted, not subdirectories; share.png is overwritten each call
				// anyway.
				File[] files = appDir.listFiles();
				for(int i=0; i<files.length; i++){
					if(files[i].isFile()){
						files[i].delete();
					}
				}
			}
			String fileName = "share.png";
			File file = new File(appDir, fileName);
			

			try (FileOutputStream fos = new FileOutputStream(file)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			}

			if("WeiXin".equals(shareChannel)) {
				// The authority is the package name plus ".mFileProvider" and must equal the
				// authority the provider is declared with, or getUriForFile throws.
				Uri uri = MyFileProvider.getUriForFile(context, context.getPackageName()+ ".mFileProvider", file);
				// let WeChat read the shared file
				context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				return uri.toString();
			}
			else if("QQ".equals(shareChannel))
			return file.toString();
			else
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	private String saveImageForShareOriFunc(Bitmap bmp, Context context) {
		String fileFolderPathOri = Environment.getExternalStorageDirectory().getAbsolutePath();
    	File file = new File(fileFolderPathOri);        	
		// The cache fallback applies only when the root does not exist and mkdir fails; an
		// existing root is written to directly.
		if (!file.exists()) {
	    	if (!file.mkdir()) {
			    fileFolderPathOri = context.getCacheDir().getAbsolutePath();
			    file = new File(fileFolderPathOri);
			    if (!file.exists())
			    {
			    	file.mkdirs();
			    }		    	
		    }
		}
		String fileNameOri = "share.png";
		File file2 = new File(file, fileNameOri);
		try (FileOutputStream fos = new FileOutputStream(file2)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		// Built from the folder string, so it names the cache path when the fallback was taken.
		return fileFolderPathOri + "/" + fileNameOri;

	}
}
