// Stands in for the sign-in SDK core's link data; the stand-in SDK never signs in.
package jp.co.weltalin.yconnect.core.ult;

public class LinkData {
}
