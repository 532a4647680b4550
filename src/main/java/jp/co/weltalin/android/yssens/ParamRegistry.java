/*
 * Holds no fields yet; getInstance is synchronized, so concurrent first calls still create one
 * instance.
 */
package jp.co.weltalin.android.yssens;

/**
 * SDK全体で共有するパラメータ置き場（シングルトン）。
 */
final class ParamRegistry {

	private static ParamRegistry instance = null;

	private ParamRegistry() {
	}

	static synchronized ParamRegistry getInstance() {
		if (instance == null) {
			instance = new ParamRegistry();
		}
		return instance;
	}
}
