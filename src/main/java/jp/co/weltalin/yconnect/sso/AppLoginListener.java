package jp.co.weltalin.yconnect.sso;

import java.util.EventListener;
import java.util.HashMap;
import java.util.List;

import jp.co.weltalin.yconnect.core.ult.LinkData;

/**
 * Implementers must handle every callback; ULT data arrives as a HashMap of strings, and the
 * callbacks that show a screen also receive that screen's LinkData list.
 */
public interface AppLoginListener extends EventListener {

    /**
     * ログイン開始時の処理
     */
    void onStartLogin(HashMap<String, String> ults);

    /**
     * yconnect認証画面での処理
     */
    void onFinishedYConnectLogin();

    /**
     * ログインモーダルの表示
     *
     * @param ults ULT情報
     */
    void onShowLoginModal(HashMap<String, String> ults,List<LinkData> loginLinks);

    /**
     * AUTHORIZATION CODE 取得処理
     */
    void onFinishedRequestLogin(HashMap<String, String> ults);

    /**
     * Unlike most callbacks here, this one takes three plain strings and no ULT map.
     */
    void onClickLink(String event,String context,String link);

    /**
     * ログインスキップ時の処理
     */
    void onFinishedLoginSkip();

    /**
     * ログアウト処理
     */
    void onFinishedLogout();

    /**
     * ログインAPI利用のログイン
     *
     * @param ults ULT情報
     */
    void onFinishedZeroTapLogin(HashMap<String, String> ults);

    /**
     * 他のアカウントでログインボタンの処理
     */
    void onFinishedLoginAnotherAccount(HashMap<String, String> ults);

    /**
     * ユーザーの選択画面を表示
     *
     * @param ults ULT情報
     */
    void onShowUserSelect(HashMap<String, String> ults,List<LinkData> switchLinks);

    /**
     * ユーザーの選択
     *
     * @param yid ユーザーの選択したYID
     */
    void onSelectYid(String yid);

    /**
     * ログイン促進画面を表示
     *
     * @param ults ULT情報
     */
    void onShowPromotion(HashMap<String, String> ults,List<LinkData> promotionLinks);

    /**
     * ログアウトダイアログ表示
     */
    void onShowLogoutDialog(HashMap<String, String> ults,List<LinkData> logoutLinks);

    /**
     * ディープリンクのログイン処理
     *
     * @param ults ULT情報
     */
    void onFinishedDeepLinkLogin(HashMap<String, String> ults);


    /**
     * 無効なブラウザの時の処理
     */
    void invalidBrowser();
}
