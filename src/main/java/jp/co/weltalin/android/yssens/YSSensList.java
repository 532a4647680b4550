/*
 * ArrayList subtype with no added behavior, giving a distinct list type.
 */
package jp.co.weltalin.android.yssens;

import java.util.ArrayList;

public class YSSensList<E> extends ArrayList<E> {
}
