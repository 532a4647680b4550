/*
 * Keeps one random UUID in UuidPref, stored as plain text (algoCode 0) or as Blowfish-encrypted
 * hex under key (algoCode 1), and decodes it on each read. getUuidWithSha1 appends the last-update
 * time in seconds and hashes the result with SHA-1 into hex. The derived ID therefore changes
 * whenever updateLastUpdateUnix stamps a new time.
 */
package com.cf.common.android;

import android.content.Context;

import java.security.MessageDigest;
import java.util.UUID;

public class UuidManager {
	
	private UuidPref uuidPref = null;
	private int algoCode = 0;
	private String key = "";
	
	public UuidManager(Context context, int _algoCode, String _key) {
		algoCode = _algoCode;
		key = _key;
		uuidPref = new UuidPref(context);
	}
	
	/**
	 * Uuidの取得
	 */
	public String getUuid() throws Exception{
		String rawUuid = "";
		String uuid = uuidPref.getUuid();
		// If a stored value fails to decrypt, decUuid clears all UUID preferences and this call
		// returns an empty UUID; the next call then issues and saves a new one.
		if(!"".equals(uuid)){
			rawUuid = decUuid(uuid);
		} else {
			rawUuid = pubUuid();
			String encUuid = encUuid(rawUuid);
			// A failed save throws, so the caller never receives a UUID that was not stored.
			if(uuidPref.setUuuid(encUuid) == false){
				throw new Exception("uuid Saved error.");
			}
		}
		return rawUuid;
	}
	
	/**
	 * Uuidの取得（SHA-1でHash化してHex文字列にしたもの）
	 */
	String getUuidWithSha1() throws Exception{
		String rawUuid = getUuid();
		try{
			// If reading the time fails, the UUID is hashed without it.
			rawUuid += String.valueOf(uuidPref.getLastupdateTimeUnix());			
		}catch(Exception e){
			e.printStackTrace();
		}
	    MessageDigest digest = MessageDigest.getInstance("SHA-1");
	    digest.update(rawUuid.getBytes());
	    return HexUtil.bin2hex(digest.digest());
	}

	private String encUuid(String _rawUuid){
		switch(algoCode){
		case 0:
			break;
		case 1:
			try {
				_rawUuid = HexUtil.bin2hex(Blowfish.encrypt(key, _rawUuid));
			} catch (Exception e) {
				e.printStackTrace();
				_rawUuid = "";
			}
			break;
		default:
			_rawUuid = "";
			break;
		}
		return _rawUuid;
	}
	
	private String decUuid(String _encUuid){
		switch(algoCode){
		case 0:
			break;
		case 1:
			try {
				_encUuid = Blowfish.decrypt(key, HexUtil.hex2bin(_encUuid));
			} catch (Exception e) {
				uuidPref.clear();	// 復号に失敗した場合は保存値をクリアする
				e.printStackTrace();
				_encUuid = "";
			}
			break;
		default:
			_encUuid = "";
			break;
		}
		return _encUuid;
	}
	
	private String pubUuid(){
		String rawUuid = "";
		UUID guid = UUID.randomUUID();
		rawUuid = guid.toString();
		return rawUuid;
	}
	
	public void updateLastUpdateUnix(){
		uuidPref.updateLastUpdateTimeUnix();
	}
}
