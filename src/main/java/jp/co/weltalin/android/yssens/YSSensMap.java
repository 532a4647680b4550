/*
 * Map with string keys that keeps the insertion order of its entries.
 */
package jp.co.weltalin.android.yssens;

import java.util.LinkedHashMap;

public class YSSensMap extends LinkedHashMap<String, Object> {
}
