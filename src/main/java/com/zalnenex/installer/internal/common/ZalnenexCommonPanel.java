/*
 * Base for a panel's shared logic, used by the GUI, console and silent installs. Subclasses read
 * answers into variables, check them and throw PanelException when the installer can't go on, say
 * whether they apply and print summaries, while the base supplies the log, messages and the system
 * test. InstallerExample calls isSelected, then populateVariables, validate and
 * printPreInstallSummary, in that order, on one VariableAccess.
 */
package com.zalnenex.installer.internal.common;

import com.zalnenex.installer.exception.PanelException;
import com.zalnenex.installer.util.Log;
import com.zalnenex.installer.util.OSUtil;
import com.zerog.ia.api.pub.VariableAccess;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * The logic that a panel, its console form and the silent installer share.
 */
public abstract class ZalnenexCommonPanel
{
    public ZalnenexCommonPanel()
    {
    }

    public static Log getLog()
    {
        return Log.getLog();
    }

    protected String getResource(String key)
    {
        return LocaleResource.getResource(key);
    }

    protected boolean isWindows()
    {
        return OSUtil.isWindows();
    }

    /**
     * Prints "label: value", indented by four spaces when indent is true.
     */
    protected void printSummaryLine(PrintWriter pw, String label, String value, boolean indent)
    {
        pw.println((indent ? "    " : "") + label + ": " + value);
    }

    /**
     * InstallerExample passes a Properties here, which works because Properties is a Hashtable.
     */
    public abstract void populateVariables(Hashtable props, VariableAccess va);

    /**
     * Throws rather than returning a flag, so the caller gets a title and message to show.
     */
    public abstract void validate(VariableAccess va) throws PanelException;

    public abstract String getName();

    public abstract void printUpgradeSummary(PrintWriter pw, VariableAccess va);

    public abstract void printPreInstallSummary(PrintWriter pw, VariableAccess va);

    public abstract boolean isSelected(VariableAccess va);
}
