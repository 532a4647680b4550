package jp.co.weltalin.android.yssens;

import java.util.HashMap;
import java.util.Map;

/* package */class LinkModuleCreator {
    /**
     * Every value becomes a string and null becomes "". If iteration fails, the entries copied so
     * far are returned.
     */
    private HashMap<String, String> convertToHashMap(YSSensPageParams pp) {
        HashMap<String, String> ret = new HashMap<String, String>();
        try {
            for (Map.Entry<String, Object> entry : pp.entrySet()) {
                ret.put(entry.getKey(), (entry.getValue() != null) ? entry.getValue().toString() : "");
            }
        } catch (Exception e) {
            SdkUtils.logException("YSSensLinkModuleCreatorInternal.convertPageParamToHashMap", e);
        }
        return ret;
    }

    /**
     * Set ModuleId.
     * 
     * @param module
     *            Target moduleId or resource name.
     * @param pageParams
     *            Properties stored as ylk. If pageParams is null, ModuleId is
     *            also set.
     * @return True if succeeded in setting module id or resource name.
     */
    private boolean setInternalModule(String module, YSSensPageParams pageParams) {
        boolean retFlg = false;
        try {
            if (SdkUtils.isNotEmpty(module)) {
                if (pageParams != null) {
                    // "ylk" is written only when page params are given, so setModule leaves an
                    // earlier ylk in place.
                    internalParams.put("ylk", pageParams);
                }
                // Each call overwrites the module stored under "m".
                internalParams._put("m", module);
                retFlg = true;
            }
        } catch (Exception e) {
            SdkUtils.logException("YSSensLinkModuleCreatorInternal.setInternalMod", e);
        }
        return retFlg;
    }

    /**
     * Add a link with elementId and parameters.
     * 
     * @param elementId
     *            Link's element id; must not be null or empty.
     * @param pageParams
     *            Properties of the link.
     * @return True if succeeded in adding link data to linkList.
     */
    private boolean addInternalLink(String elementId, YSSensPageParams pageParams) {
        boolean retFlg = false;
        try {
            // An empty element id adds nothing and returns false.
            if (SdkUtils.isNotEmpty(elementId)) {
                YSSensPageParams param = new YSSensPageParams();
                /* set linkParams */
                if (pageParams != null) {
                    param.putAll(pageParams.get());
                }
                /* elementId must not be null */
                param._put("slk", elementId);

                /* simulate pp format */
                ParamsMap linkObj = new ParamsMap();
                linkObj.putAll(convertToHashMap(param));

                linkList.add(linkObj);
                retFlg = true;
            }
        } catch (Exception e) {
            SdkUtils.logException("YSSensLinkModuleCreatorInternal.addInternalLinks", e);
        }
        return retFlg;
    }

    /**
     * @return Collected parameter.
     */
    public ParamsMap build() {
        // Each call rewrites "l" and returns internalParams itself, not a copy.
        internalParams._put("l", linkList);
        return internalParams;
    }

    /**
     * @see jp.co.weltalin.android.yssens.LinkModuleCreator#setInternalModule
     */
    public boolean setModule(String moduleId) {
        return setInternalModule(moduleId, null);
    }

    /**
     * @see jp.co.weltalin.android.yssens.LinkModuleCreator#setInternalModule
     */
    public boolean setModuleWithParams(String moduleId, YSSensPageParams pageParams) {
        return setInternalModule(moduleId, pageParams);
    }

    /**
     * @see jp.co.weltalin.android.yssens.LinkModuleCreator#addInternalLink
     */
    public boolean addLink(String resourceName, YSSensPageParams pageParams) {
        return addInternalLink(resourceName, pageParams);
    }

    /**
     * Collected parameters of link and module.
     */
    ParamsMap internalParams = new ParamsMap();

    /**
     * Collected link parameters.
     */
    ParamsList linkList = new ParamsList();
}
