/*
 * Stand-in for InstallAnywhere's custom-code API (com.zerog.ia.api.pub), which no registry serves:
 * the installer's variables kept in a map, where NAME and $NAME$ name the same variable.
 */
package com.zerog.ia.api.pub;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy implements VariableAccess
{
    private static final Pattern VARIABLE = Pattern.compile("\\$([^$\\s]+)\\$");

    private final Map variables = new TreeMap();

    private final SimpleRegistryManager registry = new SimpleRegistryManager();

    private static String plainName(String name)
    {
        return name.length() > 1 && name.startsWith("$") && name.endsWith("$") ? name.substring(1, name.length() - 1) : name;
    }

    /** Replaces each $NAME$ by its value; an unset $prop.NAME$ by system property NAME; else by "". */
    public String substitute(String text)
    {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (m.find())
        {
            String name = m.group(1);
            Object value = variables.get(name);
            if (value == null && name.startsWith("prop."))
                value = System.getProperty(name.substring("prop.".length()));
            m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        m.appendTail(result);
        return result.toString();
    }

    public Object getVariable(String name)
    {
        return variables.get(plainName(name));
    }

    public void setVariable(String name, Object value)
    {
        variables.put(plainName(name), value);
    }

    /** The variables by name, sorted, for a caller that lists them. */
    public Map getVariables()
    {
        return variables;
    }

    public Object getService(Class serviceClass)
    {
        return serviceClass == SimpleRegistryManager.class ? registry : null;
    }

    public void abortInstallation(int code)
    {
        System.err.println("Installation aborted with code " + code);
        System.exit(code);
    }
}
