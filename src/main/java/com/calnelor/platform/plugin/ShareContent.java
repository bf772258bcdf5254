/*
 * For types other than image, imageUrl is the link the share opens.
 */
package com.calnelor.platform.plugin;

/**
 * What a share plug-in shares; type "image" shares the local file in imageUrl.
 */
public class ShareContent {
	public String title;
	public String des;
	public String thumbImage;
	public String imageUrl;
	public String type;
}
