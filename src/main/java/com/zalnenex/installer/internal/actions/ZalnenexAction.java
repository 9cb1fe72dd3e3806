package com.zalnenex.installer.internal.actions;

import com.zalnenex.installer.internal.common.LocaleResource;
import com.zalnenex.installer.util.Log;
import com.zalnenex.installer.util.OSUtil;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.SimpleRegistryManager;

/**
 * Base of the installer's custom code actions: the installer they run in, its log, system,
 * registry and messages.
 */
public abstract class ZalnenexAction extends CustomCodeAction
{
    /**
     * Not set here. It must be assigned before getSrm is called, because getSrm reads it.
     */
    protected InstallerProxy installerProxy;

    protected Log getLog()
    {
        return Log.getLog();
    }

    protected boolean isWindows()
    {
        return OSUtil.isWindows();
    }

    /**
     * The cast relies on the installer returning a SimpleRegistryManager for this class.
     */
    protected SimpleRegistryManager getSrm()
    {
        return (SimpleRegistryManager) installerProxy.getService(SimpleRegistryManager.class);
    }

    /**
     * Messages come in the locale that LocaleResource was last initialized with.
     */
    protected String getResource(String key)
    {
        return LocaleResource.getResource(key);
    }
}
