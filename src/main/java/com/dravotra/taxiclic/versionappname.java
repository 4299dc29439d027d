/*
 * A preference that looks up this app's own package info through the context it was built with,
 * returning the version name, or null, and the version code, or 0, when there is no package
 * manager or the package is not found.
 */
package com.dravotra.taxiclic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;

public class versionappname extends Preference{
	Context cntx;
	public versionappname(Context context) {
		super(context);
		cntx = context;
	}
	
	public String getVersionName(){
		// Stays null on a failed lookup, so callers must handle null.
		String versionName = null;
		    PackageManager packageManager =  cntx.getPackageManager();
		    if (packageManager != null){
		        try {
		          PackageInfo packageInfo = 
		          packageManager.getPackageInfo(cntx.getPackageName(),0);
		          versionName = packageInfo.versionName;
		        } catch (PackageManager.NameNotFoundException e1) {
		        }
		    }
		    return versionName;
	}
	
	public int getVersionCode(){
		// A failed lookup also returns 0, so it cannot be told apart from a real code of 0.
		int versionCode = 0;
		    PackageManager packageManager =  cntx.getPackageManager();
		    if (packageManager != null){
		        try {
		          PackageInfo packageInfo = 
		          packageManager.getPackageInfo(cntx.getPackageName(),0);
		          versionCode = packageInfo.versionCode;
		        } catch (PackageManager.NameNotFoundException e1) {
		        }
		    }
		    return versionCode;
	}
}
