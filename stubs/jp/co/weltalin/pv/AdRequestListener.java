// Stands in for the request listener of the page-view (PV) ad library.
package jp.co.weltalin.pv;

public interface AdRequestListener {

    void requestStart();

    void requestSuccess();

    void requestFailed(AdError error);
}
