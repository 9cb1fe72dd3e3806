/*
 * Stand-in for InstallAnywhere's custom-code API (com.zerog.ia.api.pub), which no registry serves:
 * in place of the Windows registry it returns what was set for a key and value name, else null.
 */
package com.zerog.ia.api.pub;

import java.util.HashMap;
import java.util.Map;

public class SimpleRegistryManager
{
    private final Map values = new HashMap();

    public Object getRegistryKeyValue(String key, String valueName)
    {
        return values.get(key + "\n" + valueName);
    }

    public void setRegistryKeyValue(String key, String valueName, Object value)
    {
        // Memory only; InstallAnywhere writes the registry.
        values.put(key + "\n" + valueName, value);
    }
}
