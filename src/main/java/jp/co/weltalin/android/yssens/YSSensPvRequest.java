/*
 * Wraps the SdkInfo client for page-view requests and cookie handling. Each call passes the
 * context and a test flag that the constructor stores. On SDK level 8 and below, every method logs
 * and returns early (getBcookie returns null). In that case the constructor leaves context null
 * and testMode false. Each call catches any Throwable and logs its stack trace, so no exception
 * reaches the caller.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class YSSensPvRequest
{
    /**
     * Obtained from SdkInfo.getInstance; every public call below delegates to it.
     */
    private final jp.co.weltalin.pv.SdkInfo client;
    private Context context;
    private boolean testMode;

    public YSSensPvRequest(Context context)
    {
        this.client = jp.co.weltalin.pv.SdkInfo.getInstance();
        // These defaults stay in place when the version check below returns early.
        this.context = null;
        this.testMode = false;

        // SDK_INT 8 or lower means Android 2.2 and earlier.
        if (isPvUnsupport())
        {
            SdkUtils.logDebug("YSSensPvRequest : Android2.3未満では動作しません");
            return;
        }

        try
        {
            this.context = context;
            if (this.context != null)
            {
                // Keeps the application context rather than the given component.
                this.context = context.getApplicationContext();
            }
            else if (SensCore.getInstance().context != null)
            {
                // Falls back to the context held by SensCore. If that is also null, context stays
                // null and is passed as null to the client.
                this.context = SensCore.getInstance().context;
            }

            // Any server name other than "production" turns on testMode, which generateBCookie and
            // pvRequest pass on. If getYqlServer returns null, the call throws; the error is
            // logged, testMode stays false and the custom user agent is not set.
            if (!SensCore.getInstance().getYqlServer().equals("production"))
            {
                this.testMode = true;
            }
            if (SdkUtils.isNotEmpty(SensCore.getInstance().getCustomUserAgent()))
            {
                this.client.setCustomUserAgent(SensCore.getInstance().getCustomUserAgent());
            }
        }
        catch (final Throwable throwable)
        {
            // Renders the full stack trace to a string so that SdkUtils.logError can log it.
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            SdkUtils.logError(writer.toString());
        }
    }

    private boolean isPvUnsupport() {
        return Build.VERSION.SDK_INT <= 8;
    }

    void generateBCookie(String spaceId) {
        if (isPvUnsupport()) {
            SdkUtils.logDebug("generateBCookie : Android2.3未満では動作しません");
            return;
        }

        try
        {
            // Uses the context and test flag chosen in the constructor.
            this.client.generateBCookie(this.context, spaceId, this.testMode);
        }
        catch (final Throwable throwable)
        {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            SdkUtils.logError(writer.toString());
        }
    }

    public final String getBcookie() {
        if (isPvUnsupport())
        {
            SdkUtils.logDebug("getBcookie : Android2.3未満では動作しません");
            return null;
        }

        String bcookie = null;
        try
        {
            bcookie = this.client.getBcookie();
            // When the client holds no value in memory, it is loaded using the stored context.
            if (bcookie == null)
            {
                bcookie = this.client.loadBcookie(this.context);
            }
        }
        catch (final Throwable throwable)
        {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            SdkUtils.logError(writer.toString());
        }
        return bcookie;
    }

    public final void pvRequest(final String spaceId, final String accessToken) {
        if (isPvUnsupport())
        {
            SdkUtils.logDebug("pvRequest : Android2.3未満では動作しません");
            return;
        }

        try
        {
            // Delegates with pageless false; the overload repeats the version check.
            pvRequest(spaceId, accessToken, false);
        }
        catch (final Throwable throwable)
        {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            SdkUtils.logError(writer.toString());
        }
    }

    public final void pvRequest(final String spaceId, final String accessToken, boolean pageless) {
        if (isPvUnsupport())
        {
            SdkUtils.logDebug("pvRequest : Android2.3未満では動作しません");
            return;
        }

        try
        {
            this.client.pvRequest(this.context, spaceId, accessToken, pageless, this.testMode);
        }
        catch (final Throwable throwable)
        {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            SdkUtils.logError(writer.toString());
        }
    }

    public final void setYSSensPvRequestListener(final YSSensPvRequestListener listener) {
        if (isPvUnsupport())
        {
            SdkUtils.logDebug("setYSSensPvRequestListener : Android2.3未満では動作しません");
            return;
        }

        try
        {
            // A YSSensPvRequestListener turns failures into YSSensPvRequestErrorInfo before
            // calling requestFail.
            this.client.setPvRequestListener(listener);
        }
        catch (final Throwable throwable)
        {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            SdkUtils.logError(writer.toString());
        }
    }

    public final void startBcookieSync() {
        if (isPvUnsupport())
        {
            SdkUtils.logDebug("startBcookieSync : Android2.3未満では動作しません");
            return;
        }

        try
        {
            this.client.startBcookieSync(this.context);
        }
        catch (final Throwable throwable)
        {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            SdkUtils.logError(writer.toString());
        }
    }
}
