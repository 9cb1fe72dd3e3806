package com.zalnenex.installer.util;

import com.zerog.ia.api.pub.InstallerProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prepares the documentation description file that later install steps write to.
 */
public class DocumentationUtil
{
    /**
     * Creates the file named by $DOCUMENTATION_DESCRIPTION_FILE$ empty, replacing an earlier one, so
     * that later steps start from a fresh description. An empty variable leaves everything as it is.
     */
    public static void initializeDocumentationDescriptionFile(InstallerProxy installerProxy)
    {
        // An empty name leaves any existing file untouched.
        String name = installerProxy.substitute("$DOCUMENTATION_DESCRIPTION_FILE$");
        if (name.length() == 0)
            return;
        File file = new File(name);
        try
        {
            // getAbsoluteFile gives a bare file name a parent folder; without it getParentFile
            // would return null.
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null)
                dir.mkdirs();
            // Opening the stream truncates an existing file to zero bytes; closing it at once
            // writes nothing.
            new FileOutputStream(file).close();
        }
        catch (IOException e)
        {
            // A failure is only logged, and the install goes on.
            Log.getLog().printStackTrace(e);
        }
    }
}
