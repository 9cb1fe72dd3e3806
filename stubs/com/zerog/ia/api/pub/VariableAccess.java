/*
 * Stand-in for InstallAnywhere's custom-code API (com.zerog.ia.api.pub), which no registry serves:
 * only the members this project calls.
 */
package com.zerog.ia.api.pub;

public interface VariableAccess
{
    String substitute(String text);

    Object getVariable(String name);

    void setVariable(String name, Object value);
}
