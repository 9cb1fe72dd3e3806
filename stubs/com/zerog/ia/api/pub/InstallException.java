/*
 * Stand-in for InstallAnywhere's custom-code API (com.zerog.ia.api.pub), which no registry serves:
 * the exception a custom code action may throw.
 */
package com.zerog.ia.api.pub;

public class InstallException extends Exception
{
}
