/*
 * Builds readable Japanese summaries of page views, events and link data for a debug toast, and
 * shows one such message when run. The static helpers turn parameter maps into "key = value"
 * lines. Link data becomes one line per module and link name, with its positions collapsed into
 * ranges. formatLinkData first groups the data through addLinkMod, groupLinks, getModName, getName
 * and getLinkPos, then formats each position list with formatPageRanges. Each static helper
 * catches its own exceptions instead of throwing.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SDKのイベントログや画面ログ送信の様子をトーストで表示する
 */
class ToastLogTask implements Runnable {
	
	Context context;
	long spaceId;
	String logName;
	String logMessage;
    
	/**
	 * A null context makes run show nothing.
	 */
	ToastLogTask(Context context, long spaceId, String logName, String logMessage){
    	this.context = context;
    	this.spaceId = spaceId;
    	this.logName = logName;
    	this.logMessage = logMessage;
    }

	/**
	 * Sorts the given list in place, numbers first by value and then other strings alphabetically,
	 * and collapses runs of consecutive integers. The argument must be an ArrayList of strings;
	 * otherwise the cast fails and "" is returned. Example: ["3","1","2","5","a"] sorts to
	 * 1,2,3,5,a. Then 1 to 3 form "1..3", 5 stands alone and "a" is copied, giving the parts 1..3,
	 * 5 and a joined with ','.
	 */
	@SuppressWarnings("unchecked")
	static String formatPageRanges(Object pages) {
		String ranges = "";
		try{
			if (pages != null && pages instanceof List<?>) {
				ArrayList<String> rangeList = (ArrayList<String>)pages;
				// 数値は数値の順で先に、文字列はその後に並べる
				Collections.sort(rangeList, new Comparator<String>() {
					public int compare(String a, String b) {
						boolean numA = SdkUtils.isInteger(a), numB = SdkUtils.isInteger(b);
						return (numA && numB) ? new BigInteger(a).compareTo(new BigInteger(b))
								: (numA != numB) ? (numA ? -1 : 1) : a.compareTo(b);
					}
				});
				
				String startRange = "";
				String endRange = "";
				List<String> list = new ArrayList<String>();
				for (String page : rangeList) {
					// 文字列が数値かどうかを調べる
					if(SdkUtils.isInteger(page)){
						// 今までにレンジスタートがない場合（最近の追加が文字列の場合を含む）
						if(startRange.equals("")){
							startRange = page;
						} else {
							// すでにレンジスタートがあるので、レンジが終わったかをチェック
							int endInt, currentInt;
							// If parseInt fails, for example for a value beyond int range, the
							// page is skipped and endRange is not updated.
							try{
								endInt = Integer.parseInt(endRange);
								currentInt = Integer.parseInt(page);
								// A gap closes the open range, for example end 3 and current 5. A
								// current equal to end + 1 just extends the range through the
								// endRange update below.
								if ((endInt+1) != currentInt) {
									// レンジ終了
									if(startRange.equals(endRange)){
										list.add(startRange);
									} else {
										list.add(startRange + ".." + endRange);
									}
									startRange = page;
								}
							}catch(Exception e){
								// 数値として扱えない場合はレンジの終わりを更新しない
								continue;
							}
						}
						
					} else {
						// 今までに開始ページを記録していたなら、レンジの終わり処理
						if(!startRange.equals("")){
							if(startRange.equals(endRange)){
								list.add(startRange);
							} else {
								list.add(startRange + ".." + endRange);
							}
							startRange = "";
							endRange = "";
						}
						list.add(page);
						// 文字列はレンジの終わりとして扱わない
						continue;
					}
					// Reached only for integer pages. The first page of a new range also becomes
					// its end, so a lone page is printed without "..".
					endRange = page;
				} // for
				
				// レンジの終わり処理
				if(!startRange.equals("")){
					if(startRange.equals(endRange)){
						list.add(startRange);
					} else {
						list.add(startRange + ".." + endRange);
					}
				}
				
				ranges = SdkUtils.join(list, ',');
			}
		}catch(Exception e){
		}
		
		return ranges;
	}
	
	/**
	 * Joins the event, page and site names with ", ", leaving out empty ones, then appends the
	 * parameter lines. A null name throws inside and yields "".
	 */
	static String formatPageEvent(String eventName, String pageName, 
			String siteId, HashMap<String, String> params) {
		String str = "";
        try {
			str = eventName;
			if(!pageName.equals("")){
				str += ", " + pageName;
			}
			if(!siteId.equals("")){
				str += ", " + siteId;
			}
			String paramStr = formatPageParams(params);
			if(!paramStr.equals("")){
				str += "\nページパラメータ:\n" + paramStr;
			}
        } catch (Exception e) {
        	str = "";
        }
		
		return str;
	}
	
	/**
	 * Like formatPageEvent but with only an event-name label; the parameter block is left out when
	 * params is null or empty.
	 */
	static String formatEvent(String name, HashMap<String, String> params) {
		String str = "";
        try {
			str = "イベント名: " + name;
			String paramStr = formatPageParams(params);
			if(!paramStr.equals("")){
				str += "\nページパラメータ:\n" + paramStr;
			}
        } catch (Exception e) {
        	str = "";
        }
		
		return str;
	}

	/**
	 * Writes one "key = value" line per entry in HashMap iteration order, which is not insertion
	 * order; null params give "".
	 */
	static String formatPageParams(HashMap<String, String> params){
		String str = "";
        try {
			if(params != null){
				Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
				while(it.hasNext()){
					HashMap.Entry<String, String> entry = it.next();
					str += entry.getKey() + " = " + entry.getValue() + "\n";
				}
			}
        } catch (Exception e) {
        	str = "";
        }
		
		return str;
	}

	/**
	 * Writes one line per module and link name as "module, link, ranges", where the ranges come
	 * from formatPageRanges over that link's pos values. A module with no named links prints its
	 * name alone. When the ranges text is "", the line is just "module, link". Null input gives
	 * "".
	 */
	@SuppressWarnings({ "unchecked" })
	static String formatLinkData(YSSensList linkData) {
		String str = "";
        try {
			if(linkData == null) return str; 

			YSSensMap groupLinks = new YSSensMap();
			for(Object mod : linkData){
				addLinkMod(mod, groupLinks);
			}
			
        	Iterator<HashMap.Entry<String, Object>> it = groupLinks.entrySet().iterator();
        	HashMap.Entry<String,Object> entry;
			while(it.hasNext()){
				entry = it.next();
				String linkName = entry.getKey();
				String line = linkName;

				if(!(entry.getValue() instanceof YSSensMap) || ((YSSensMap)entry.getValue()).size() == 0) {
					str += line + "\n";
					continue;
				}

				YSSensMap posMap = (YSSensMap)entry.getValue();
				Iterator<HashMap.Entry<String, Object>> iter = posMap.entrySet().iterator();
				HashMap.Entry<String,Object> posEntry;
				while(iter.hasNext()){
					posEntry = iter.next();
					String pos = posEntry.getKey();
					String pageStr = formatPageRanges(posEntry.getValue());

					if(pageStr.equals("")){
						line = linkName + ", " + pos;
					} else {
						line = linkName + ", " + pos + ", " + pageStr;
					}
					str += line + "\n";
				}
			}
        } catch (Exception e) {
        	str = "";
        }
		
		return str;
	}

	/**
	 * Reads the "linkData" list and the "keys" map from linkInfo; missing or mistyped entries
	 * become empty. A null linkInfo throws inside and yields "".
	 */
	@SuppressWarnings("unchecked")
	static String formatLinkInfo(YSSensMap linkInfo) {
		String str = "";
        try {
			YSSensList linkData = toLinkList(linkInfo.get("linkData"));
			HashMap<String, String> params = toParamMap(linkInfo.get("keys"));

			str = "リンクデータ:\n" + formatLinkData(linkData);
			String paramStr = formatPageParams(params);
			if(!paramStr.equals("")){
				str += "ページパラメータ:\n" + paramStr;
			}
		} catch (Exception e) {
			str = "";
	    }
		
		return str;
	}

	/**
	 * Ignores anything that is not a YSSensMap. Otherwise it ensures groupLinks has a map for the
	 * module name ("" when the mod entry is missing or unusable) and adds the module's links to
	 * it.
	 */
	static void addLinkMod(Object mod, YSSensMap groupLinks) {
		try {
			if(groupLinks == null) groupLinks = new YSSensMap();
			if(mod == null || !(mod instanceof YSSensMap)) return;
			
			String modName = getModName(((YSSensMap)mod).get("mod"));
			
			if(groupLinks.get(modName) == null){
				groupLinks.put(modName, new YSSensMap());
			}
			groupLinks((((YSSensMap)mod).get("links")), (YSSensMap)groupLinks.get(modName));
		} catch (Exception e) {
	    }
	}

	/**
	 * Returns "" for a null map or a missing name, so callers can test the result with equals("").
	 */
	@SuppressWarnings("unchecked")
	static String getName(YSSensMap linkInfo) {
		String name = null;
		
		try {
			name = "";
			if(linkInfo != null){
				if(linkInfo.get("name") != null){
					name = linkInfo.get("name").toString();
				}
			}
		} catch (Exception e) {
	    }
		
		return name;
	}

	/**
	 * Anything that is not a YSSensList, including null, becomes a new empty list; a real list is
	 * returned itself, not copied.
	 */
	@SuppressWarnings("unchecked")
	static YSSensList toLinkList(Object linkDataToCheck) {
		YSSensList linkList = null;

		try {
			linkList = new YSSensList();

			if (linkDataToCheck != null && linkDataToCheck instanceof YSSensList) {
				linkList = (YSSensList) linkDataToCheck;
			}
		} catch (Exception e) {
			linkList = new YSSensList();
		}

		return linkList;
	}
	
	/**
	 * Each named link gets a list of its pos strings, in input order with duplicates kept. Links
	 * without a name are skipped, and a named link without pos still gets an empty list, so it is
	 * still printed.
	 */
	@SuppressWarnings("unchecked")
	static void groupLinks(Object linksObj, YSSensMap groupLinks) {
		try {
			String name = "";
			if(groupLinks == null) groupLinks = new YSSensMap();

			// linksが空でないリストの場合のみ処理する
			if(linksObj != null && linksObj instanceof YSSensList && ((YSSensList)linksObj).size() != 0){
				for(Object linkObj : (YSSensList)linksObj){
				if(linkObj == null || !(linkObj instanceof YSSensMap)){
					continue;
				}
				
				name = getName((YSSensMap)linkObj);
				if(!name.equals("") && groupLinks.get(name) == null){
					groupLinks.put(name, new ArrayList<String>());
				}
				// リンク名があれば位置情報を追加する
				if(!name.equals("")){
					String pos = getLinkPos((YSSensMap)linkObj);
					if(!pos.equals("")){
						((List<String>)groupLinks.get(name)).add(pos);
					}
				}
			   }
			}
		}catch(Exception e){
		}
	}

	/**
	 * Reads params.pos from a link entry. Returns "" when params is missing or not a YSSensMap, or
	 * when pos is absent.
	 */
	@SuppressWarnings("unchecked")
	static String getLinkPos(YSSensMap linkInfo) {
		String pos = "";
		
		try {
			if(linkInfo != null && linkInfo.get("params") != null 
					  && (linkInfo.get("params") instanceof YSSensMap)) {
					YSSensMap params = (YSSensMap)linkInfo.get("params");

					if(params.get("pos") != null){
						pos = params.get("pos").toString();
					}
			}
		}catch (Exception e){
	    }
		
		return pos;
	}
	
	/**
	 * Only a HashMap is accepted, and it is returned itself through an unchecked cast; anything
	 * else gives a new empty map.
	 */
	@SuppressWarnings("unchecked")
	static HashMap<String, String> toParamMap(Object templateToCheck) {

		HashMap<String, String> params = null;

		try {
			params = new HashMap<String, String>();

			if (templateToCheck != null && templateToCheck instanceof HashMap) {
				params = (HashMap<String, String>) templateToCheck;
			}
		} catch (Exception e) {
			params = new HashMap<String, String>();
		}

		return params;
	}
	
	//Mod名はStringの場合そのまま、YSSensMapの場合は name キーの値
	//それ以外は空文字列
	static String getModName(Object modNameToCheck) {
		String name = "";
		try {
			if(modNameToCheck instanceof String){
				name = modNameToCheck.toString();
			} else if (modNameToCheck instanceof YSSensMap){ 
				if(((YSSensMap)modNameToCheck).get("name") != null){
					name = ((YSSensMap)modNameToCheck).get("name").toString();
				}
			} else {
				name = "";
			}
		} catch (Exception e) {
		}
		
		return name;
	}
	
    /**
     * Toast.makeText needs a thread with a Looper, so this task must run on the main thread or
     * another Looper thread. The text starts with the log name and the space ID, followed by the
     * message.
     */
    @Override
    public void run() {
        // ログを表示
    	if(context != null){
    		String log = logName + "ログ（SpaceID: " + spaceId + "）\n" + logMessage;
            Toast.makeText(context, log, Toast.LENGTH_LONG).show();
    	}
    }
}
