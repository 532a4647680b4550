/*
 * Deprecated interface with no methods to implement.
 */
package jp.co.weltalin.android.yssens;

@Deprecated
public interface YSSensPublishListener
{
}
