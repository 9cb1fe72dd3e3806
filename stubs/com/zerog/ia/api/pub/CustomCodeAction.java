/*
 * Stand-in for InstallAnywhere's custom-code API (com.zerog.ia.api.pub), which no registry serves:
 * the type the installer runs custom code actions as.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction
{
    public abstract void install(InstallerProxy installerProxy) throws InstallException;
}
