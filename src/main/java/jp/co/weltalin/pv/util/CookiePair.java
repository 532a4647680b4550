/*
 * Holds two cookie strings that are set together. Both start as null, and isValid is true only
 * when both are non-null.
 */
package jp.co.weltalin.pv.util;

public class CookiePair
{
    private String first;
    private String second;

    /**
     * Package-private, so only code in this package creates pairs.
     */
    CookiePair()
    {
        this.clear();
    }

    private void setFirst(String first)
    {
        this.first = first;
    }

    private void setSecond(String second)
    {
        this.second = second;
    }

    private void clear()
    {
        this.setFirst(null);
        this.setSecond(null);
    }

    public String getFirst()
    {
        return first;
    }

    /**
     * Replaces both values at once; either may be null, which makes isValid false.
     */
    public void setCookies(String first, String second)
    {
        this.setFirst(first);
        this.setSecond(second);
    }

    public String getSecond()
    {
        return second;
    }

    public boolean isValid()
    {
        return (first != null && second != null);
    }
}
