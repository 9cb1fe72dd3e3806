package com.zalnenex.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * An XML file read through DOM, not namespace aware.
 */
public class XmlFile
{
    /**
     * Must be set before getElements is called.
     */
    private File xmlFile;

    private boolean validating;

    public void setXmlFile(File xmlFile)
    {
        this.xmlFile = xmlFile;
    }

    public void setValidating(boolean validating)
    {
        this.validating = validating;
    }

    /**
     * Returns the elements of the tag name in document order, or null when there is none.
     */
    public NodeList getElements(String tagName) throws DataException
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // This turns on DTD validation only. The factory is left not namespace aware.
            dbf.setValidating(validating);
            // The file is parsed again on every call.
            NodeList nodes = dbf.newDocumentBuilder().parse(xmlFile).getElementsByTagName(tagName);
            // An empty list becomes null, so callers test for null rather than for length.
            return nodes.getLength() == 0 ? null : nodes;
        }
        catch (Exception e)
        {
            // Any failure, including an unset or missing file, becomes a DataException.
            throw new DataException(e);
        }
    }
}
