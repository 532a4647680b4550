/*
 * Compares the version name offered in server XML data (the "verinfo" entry of SeleneXmlData) with
 * the installed app's versionName. The constructor reads the installed version, falling back to
 * "0.0.0" if lookup fails, and immediately stores the server version in VersionUpPref. The
 * notification flag is delegated to that same preference store.
 */
package com.privinex.selene;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cf.common.android.VersionUpPref;
import com.privinex.selene.server.SeleneXmlData;

public class VersionInfoManager{
	
	SeleneXmlData xmlData = null;
	VersionUpPref versionPref = null;
	Context context;
	String currentVersion = "0.0.0";
	
	public VersionInfoManager(Context context, SeleneXmlData xmlData){
		this.context = context;
		this.xmlData = xmlData;
		this.versionPref = new VersionUpPref(context);
		try{
			this.currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
		}catch(PackageManager.NameNotFoundException ne){
			ne.printStackTrace();
		}
		setVersionInfo();
	}
	
	
	//アップデートバージョンがある場合はtrueを返す、無い場合はfalseを返す
	public boolean hasNewVersion(){
		boolean hasNewVersion = false;
		// Returns false without comparing when the server name is null or empty.
		String newVersionStr = (String)xmlData.getInfo("verinfo").get("vername");
		if(newVersionStr != null && !newVersionStr.equals("")){
			// サーバーから取得したxmlデータのversion名を"."の数で分割する(major,minior,bugfix)
			String[] newVersionSplit = newVersionStr.split("\\.");
			// 現在のversion名を"."の数で分割する(major,minior,bugfix)
			String[] currentVersionSplit = this.currentVersion.split("\\.");
			
			// アプリのバージョン名のチェック
			if(newVersionSplit.length != 3){
				return false;
			}
			if(currentVersionSplit.length != 3){
				return false;
			}
			// Parts are compared numerically from major to bugfix, and the first unequal part
			// decides. Server "2.1.0" against installed "2.0.5" has equal majors and a minor of 1
			// > 0, so it returns true. Equal versions fall to the final else and return false. A
			// non-numeric part makes Integer.valueOf throw.
			if(Integer.valueOf(newVersionSplit[0]) > Integer.valueOf(currentVersionSplit[0])){
				// 新しいメジャーバージョンがある場合
				hasNewVersion = true;
			}
			else if(Integer.valueOf(newVersionSplit[0]) < Integer.valueOf(currentVersionSplit[0])){
				// 現在インストールされているアプリのverが新しい場合
				return false;
			}
			else if(Integer.valueOf(newVersionSplit[1]) > Integer.valueOf(currentVersionSplit[1])){
				// 新しいマイナーバージョンがある場合
				hasNewVersion = true;
			}
			else if(Integer.valueOf(newVersionSplit[1]) < Integer.valueOf(currentVersionSplit[1])){
				// 現在インストールされているアプリのverが新しい場合
				return false;
			}
			else if(Integer.valueOf(newVersionSplit[2]) > Integer.valueOf(currentVersionSplit[2])){
				// 新しいバグフィックスバージョンがある場合
				hasNewVersion = true;
			}
			else{
				return false;
			}
			
		}
		return hasNewVersion;
	}
	
	public boolean needForceVerUp() {
		boolean forceVup = false;
		Object forceVupStr = xmlData.getInfo("verinfo").get("forceverup");
		// Only the exact string "1" forces an update; null or any other value means no.
		if("1".equals(forceVupStr)) {
			forceVup = true;
		}
		return forceVup;
	}

	public boolean isNotified(){
		return versionPref.isNotified();
	}

	public void setNotify(){
		versionPref.setNotify();
	}

	/**
	 * 新しいversion名をセットする
	 */
	private void setVersionInfo(){
		// A separate VersionUpPref is created here because this runs from the constructor, where
		// the field is already set but either object reads the same preferences.
		VersionUpPref verPref = new VersionUpPref(context);

		// 保存されているversionと異なる場合に上書きする
		if(!verPref.getVersion().equals(xmlData.getInfo("verinfo").get("vername"))){
			verPref.setVersion((String)xmlData.getInfo("verinfo").get("vername"));
		}
	}
	
}
