/*
 * Builds a nested map for one link module: an optional "mod" section name and a "links" list whose
 * entries hold "name" and "params". Setters return this so calls can be chained. get puts the same
 * list into the same module map on every call, so links added afterwards also appear in a module
 * already returned.
 */
package jp.co.weltalin.android.yssens;

public class YSSensLinkModuleCreator
{
    private YSSensMap module;
    private YSSensList<YSSensMap> links;


    public YSSensLinkModuleCreator()
    {
        module = new YSSensMap();
        links = new YSSensList<YSSensMap>();
    }

    public YSSensLinkModuleCreator(final String sec)
    {
        this();
        setSec(sec);
    }

    /**
     * The caller's linkParams map is changed in place when pos is given.
     */
    public YSSensLinkModuleCreator addLinks(final String slk, final String pos, YSSensMap linkParams)
    {
        try
        {
            // An empty slk adds nothing and logs nothing.
            if (SdkUtils.isNotEmpty(slk))
            {
                YSSensMap subModule = new YSSensMap();
                subModule.put("name", slk);
                if (linkParams == null)
                {
                    linkParams = new YSSensMap();
                }
                if (SdkUtils.isNotEmpty(pos))
                {
                    linkParams.put("pos", pos);
                }
                subModule.put("params", linkParams);
                links.add(subModule);
            }
        }
        catch (Throwable e)
        {
            SdkUtils.logException("YSSensLinkModuleCreator.addLinks", e);
        }
        return this;
    }

    public YSSensMap get()
    {
        try
        {
            module.put("links", links);
        }
        catch (Throwable e)
        {
            SdkUtils.logException("YSSensLinkModuleCreator.get", e);
        }

        return module;
    }

    public YSSensLinkModuleCreator setSec(String sec)
    {
        try
        {
            if (SdkUtils.isNotEmpty(sec))
            {
                module.put("mod", sec);
            }
        }
        catch (Throwable e)
        {
            SdkUtils.logException("YSSensLinkModuleCreator.setSec", e);
        }

        return this;
    }
}
