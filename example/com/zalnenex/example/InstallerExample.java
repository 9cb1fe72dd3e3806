/*
 * Replays the installer's early steps from the command line. The first properties file is loaded
 * into a fresh InstallerProxy, and InitialSetup's install runs on that proxy. When a second file
 * is given, its answers are set as variables too, and the WebLogic panel, if it reports itself
 * selected, reads, validates and summarizes them. The proxy is the state every step reads and
 * changes, and at the end each of its variables is printed as name=value.
 */
package com.zalnenex.example;

import com.zalnenex.installer.actions.InitialSetup;
import com.zalnenex.installer.common.ConfigureWebLogicCommon;
import com.zalnenex.installer.exception.PanelException;
import com.zalnenex.installer.internal.common.ZalnenexCommonPanel;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Does the installer's part: runs InitialSetup with the variables of installer.properties, then,
 * with the answers of answers.properties, the WebLogic panel, and prints every variable.
 * Usage: InstallerExample installer.properties [answers.properties]
 */
public class InstallerExample
{
    public static void main(String[] args) throws Exception
    {
        InstallerProxy proxy = new InstallerProxy();
        // InitialSetup may send System.out to $PROGRESS_FILE$; this output stays on the console.
        PrintWriter console = new PrintWriter(System.out, true);
        setVariables(proxy, load(args[0]));
        // Answers are set after this call, so an answer replaces any value of the same name that
        // setup left behind.
        new InitialSetup().install(proxy);
        if (args.length > 1)
        {
            Properties answers = load(args[1]);
            setVariables(proxy, answers);
            ZalnenexCommonPanel panel = ConfigureWebLogicCommon.getInstance();
            if (panel.isSelected(proxy))
            {
                panel.populateVariables(answers, proxy);
                try
                {
                    panel.validate(proxy);
                }
                catch (PanelException e)
                {
                    // A validation failure is only printed, so the summary below still shows what
                    // the given answers lead to.
                    console.println(e.getTitle() + ": " + e.getMessage());
                }
                panel.printPreInstallSummary(console, proxy);
            }
        }
        for (Iterator it = proxy.getVariables().entrySet().iterator(); it.hasNext();)
        {
            Map.Entry variable = (Map.Entry) it.next();
            // A null value prints as nothing rather than as the word null.
            console.println(variable.getKey() + "=" + (variable.getValue() == null ? "" : variable.getValue()));
        }
    }

    private static void setVariables(InstallerProxy proxy, Properties properties)
    {
        for (Iterator it = properties.stringPropertyNames().iterator(); it.hasNext();)
        {
            String name = (String) it.next();
            proxy.setVariable(name, properties.getProperty(name));
        }
    }

    /**
     * Package-private so DeployExample reads its settings the same way; the finally closes the
     * stream even when parsing fails.
     */
    static Properties load(String file) throws IOException
    {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try
        {
            properties.load(in);
        }
        finally
        {
            in.close();
        }
        return properties;
    }
}
