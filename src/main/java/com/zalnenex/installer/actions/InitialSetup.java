/*
 * Sets up an installer run's variables before later steps use them. install first binds the proxy,
 * locale resources and platform checks, then decides from a marker file in the install image
 * whether this is a DWE or a standalone install, and fills in per-platform default paths, ports
 * and names from that choice. Product name and version are split out of $PRODUCT_NAME$, a bundled
 * webapps folder is looked up, and $AAS_HOME$ starts as the default install directory. A silent
 * run checks for an earlier install and a valid upgrade and aborts on failure; a Windows run with
 * a UI may instead take both directories from the registry.
 */
package com.zalnenex.installer.actions;

import com.zalnenex.installer.common.InstallLocationCommon;
import com.zalnenex.installer.exception.InvalidPatchInstallationException;
import com.zalnenex.installer.exception.InvalidVersionUpgradeException;
import com.zalnenex.installer.internal.actions.ZalnenexAction;
import com.zalnenex.installer.internal.common.LocaleResource;
import com.zalnenex.installer.util.DocumentationUtil;
import com.zalnenex.installer.util.IAVariableStore;
import com.zalnenex.installer.util.Log;
import com.zalnenex.installer.util.OSUtil;
import com.zalnenex.installer.util.PatchInstaller;
import com.zalnenex.installer.util.Version;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.VariableAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Locale;

public class InitialSetup extends ZalnenexAction
{
    /**
     * Entry point for the action. The order of the steps is load-bearing: the installation type
     * must be set before the defaults are filled in, because those defaults read $INSTALLER_TYPE$.
     * The product names must be set before the registry lookup, because the lookup substitutes
     * $SHORT_PRODUCT_NAME$.
     */
    public void install(InstallerProxy installerProxy)
        throws InstallException
    {
        // Stored in the inherited field so that the private helpers, which take no proxy argument,
        // can substitute variables.
        this.installerProxy = installerProxy;
        LocaleResource.initialize(installerProxy);
        // OSUtil must be initialized before setupInstallationType and the isWindows checks, all of
        // which ask it for the platform.
        OSUtil.init(installerProxy);
        
        setupInstallationType();
        setIsPatchInstaller(installerProxy);

        // When the progress file exists and is writable, System.out is sent to it for the rest of
        // the run. Opening it without append mode empties whatever it held.
        File progressFile = new File(installerProxy.substitute("$PROGRESS_FILE$"));
        if(progressFile.exists() && progressFile.isFile() && progressFile.canWrite())
        {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(progressFile);
                System.setOut(new PrintStream(fos));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } 
        }
        
        DocumentationUtil.initializeDocumentationDescriptionFile(installerProxy);
		initializeDefaultVariables(installerProxy);
		if(this.isWindows())
		{
			deleteOldJNIDLLs(installerProxy);
		}
		setupProductNames(installerProxy);
		setupL10NFolderNames(installerProxy);
		tryToFindInternalWebappsDirectory();
		// $AAS_HOME$ copies the default install directory chosen in initializeDefaultVariables.
		// findEntry may later replace both values with a previous install's path.
		IAVariableStore.setVariable(installerProxy, "$AAS_HOME$", installerProxy.substitute("$USER_INSTALL_DIR$"));
		
		// Silent runs cannot prompt, so an invalid upgrade or patch ends the run with a distinct
		// exit code: -2 for a bad version upgrade and -3 for a bad patch.
		if(installerProxy.substitute("$INSTALLER_UI$").equalsIgnoreCase("silent"))
		{
			//This is to check for version to upgrade and/or patch install.
			try
			{
				InstallLocationCommon.detectPreviousInstallation(installerProxy, installerProxy);
				InstallLocationCommon.checkValidUpgrade(installerProxy);
			}
			catch (InvalidVersionUpgradeException e)
			{
				e.printStackTrace();
				installerProxy.abortInstallation(-2);
			}
			catch(InvalidPatchInstallationException e)
			{
				e.printStackTrace();
				installerProxy.abortInstallation(-3);
			}
		}
				
		// Only interactive Windows runs look in the registry, so there a found earlier install
		// becomes the suggested location.
		if(isWindows() && !installerProxy.substitute("$INSTALLER_UI$").equalsIgnoreCase("silent"))
		{
			checkRegistryForPreviousInstalls();
		}
    }
    



	/**
	 * Stores the string "true" when PatchInstaller finds a patch installer class, otherwise
	 * "false".
	 */
	private void setIsPatchInstaller(InstallerProxy installerProxy) {
		String isPatchInstaller = (PatchInstaller.getPatchInstallerClass() == null) ? "false" : "true";
		getLog().println("InitialSetup: Is this a Patch/FixPack installer? "+isPatchInstaller);
		installerProxy.setVariable("$PATCH_INSTALLER$", isPatchInstaller);
	}

	/**
	 * Only the platform-neutral defaults use the parameter's type alone. Branch conditions are
	 * substituted through the installerProxy field, so install must have set that field first. If
	 * no platform check matches, the platform-specific variables such as $USER_INSTALL_DIR$ are
	 * not set here.
	 */
	private void initializeDefaultVariables(VariableAccess variableAccess)
	{
		IAVariableStore.setVariable(variableAccess, "$WAS$", "WebSphere");
        
        IAVariableStore.setVariable(variableAccess, "$AAS_INSTANCE_NAME$", "ZalnenexAnalytics");
        IAVariableStore.setVariable(variableAccess, "$CLUSTER_ENABLED$", "false");
        IAVariableStore.setVariable(variableAccess, "$CLUSTER_PORT$", "7855");
        IAVariableStore.setVariable(variableAccess, "$CLUSTER_SUBNET_MASK$", "255.255.255.0");
        IAVariableStore.setVariable(variableAccess, "$SERVER_LOG_FILENAME$", "Server.log");
        IAVariableStore.setVariable(variableAccess, "$ENABLE_SERVER_LOG$", "true");
        IAVariableStore.setVariable(variableAccess, "$DEFAULT_MESSAGE_LEVEL$", "INFO");
        IAVariableStore.setVariable(variableAccess, "$SAVE_ON_EXIT$", "true");
        IAVariableStore.setVariable(variableAccess, "$DEVELOPER_DISK_SPACE_ADDITIONAL$", "110000000");
        IAVariableStore.setVariable(variableAccess, "$LOG_FILENAME$", "zalnenex_install_log.html");
        IAVariableStore.setVariable(variableAccess, "$JRE_HEAP_INITIAL$", "256");
        IAVariableStore.setVariable(variableAccess, "$JRE_HEAP_MAX$", "512");
        IAVariableStore.setVariable(variableAccess, "$REQUEST_PORT$", "80");
        if(OSUtil.isWindows())
        {
            IAVariableStore.setVariable(variableAccess, "$APACHE_MOD_DIR$", "modules");
            // A DWE install, as decided in setupInstallationType, places the product under the
            // warehouse tree and takes the application server and Java from $DWE_INSTALL_DIR$.
            // Only this branch reads datatools.properties, through metaDbLocPrePath.
            if(installerProxy.substitute("$INSTALLER_TYPE$").equalsIgnoreCase("DWE")){
            	IAVariableStore.setVariable(variableAccess, "$USER_INSTALL_DIR$", "c:\\Program Files\\IBM\\ISWarehouse\\Zalnenex");
                IAVariableStore.setVariable(variableAccess, "$WAS_HOME$", installerProxy.substitute("$DWE_INSTALL_DIR$")+"\\AppServer");
                IAVariableStore.setVariable(variableAccess, "$JAVA_HOME$", installerProxy.substitute("$DWE_INSTALL_DIR$")+"\\AppServer\\java");
                IAVariableStore.setVariable(variableAccess, "$METADB_FILE$", metaDbLocPrePath()+"\\Config\\metadb.properties");
            }else{
            	IAVariableStore.setVariable(variableAccess, "$USER_INSTALL_DIR$", "c:\\Program Files\\IBM\\Zalnenex");
            }
            IAVariableStore.setVariable(variableAccess, "$TELNET_CONSOLE_PORT$", "23");
            IAVariableStore.setVariable(variableAccess, "$IIS_WEB_SERVER$", "Default Web Site");
            IAVariableStore.setVariable(variableAccess, "$IIS_EXECUTABLE_DIR$", "Scripts");
            
            IAVariableStore.setVariable(variableAccess, "$WEBSPHERE_START_FILE$", "setupCmdLine.bat");
            IAVariableStore.setVariable(variableAccess, "$WIN_JAVA_CODEPAGE$", "1252");
            IAVariableStore.setVariable(variableAccess, "$WIN_DOS_CODEPAGE$", "437");
        }else
        if(OSUtil.isAIX())
        {
            IAVariableStore.setVariable(variableAccess, "$APACHE_MOD_DIR$", "libexec");
            if(installerProxy.substitute("$INSTALLER_TYPE$").equalsIgnoreCase("DWE")){
            	IAVariableStore.setVariable(variableAccess, "$USER_INSTALL_DIR$", "/opt/IBM/ISWarehouse/Zalnenex");
                IAVariableStore.setVariable(variableAccess, "$WAS_HOME$", installerProxy.substitute("$DWE_INSTALL_DIR$")+"/appServer");
                IAVariableStore.setVariable(variableAccess, "$JAVA_HOME$", installerProxy.substitute("$DWE_INSTALL_DIR$")+"/appServer/java");
                IAVariableStore.setVariable(variableAccess, "$METADB_FILE$", metaDbLocPrePath()+"/Config/metadb.properties");
            }else{
            	IAVariableStore.setVariable(variableAccess, "$USER_INSTALL_DIR$", "/usr/Zalnenex");
            }
            // Unix platforms use 20023 where Windows uses 23.
            IAVariableStore.setVariable(variableAccess, "$TELNET_CONSOLE_PORT$", "20023");
            
            // The name of the library search path variable differs by platform: LIBPATH on AIX,
            // LD_LIBRARY_PATH on the others.
            IAVariableStore.setVariable(variableAccess, "$LIBPATH_VAR$", "LIBPATH");
            IAVariableStore.setVariable(variableAccess, "$WEBSPHERE_START_FILE$", "setupCmdLine.sh");
        }else
        if(OSUtil.isSolaris())
        {
            IAVariableStore.setVariable(variableAccess, "$APACHE_MOD_DIR$", "libexec");
            if(installerProxy.substitute("$INSTALLER_TYPE$").equalsIgnoreCase("DWE")){
            	IAVariableStore.setVariable(variableAccess, "$USER_INSTALL_DIR$", "/opt/IBM/ISWarehouse/Zalnenex");
              IAVariableStore.setVariable(variableAccess, "$WAS_HOME$", installerProxy.substitute("$DWE_INSTALL_DIR$")+"/appServer");
              IAVariableStore.setVariable(variableAccess, "$JAVA_HOME$", installerProxy.substitute("$DWE_INSTALL_DIR$")+"/appServer/java");
              IAVariableStore.setVariable(variableAccess, "$METADB_FILE$", metaDbLocPrePath()+"/Config/metadb.properties");
            }else{
            	IAVariableStore.setVariable(variableAccess, "$USER_INSTALL_DIR$", "/opt/Zalnenex");
            }
            IAVariableStore.setVariable(variableAccess, "$TELNET_CONSOLE_PORT$", "20023");
            IAVariableStore.setVariable(variableAccess, "$LIBPATH_VAR$", "LD_LIBRARY_PATH");
            IAVariableStore.setVariable(variableAccess, "$WEBSPHERE_START_FILE$", "setupCmdLine.sh");
        }else
        if(OSUtil.isLinux())
        {
            IAVariableStore.setVariable(variableAccess, "$APACHE_MOD_DIR$", "libexec");
            if(installerProxy.substitute("$INSTALLER_TYPE$").equalsIgnoreCase("DWE")){
            	IAVariableStore.setVariable(variableAccess, "$USER_INSTALL_DIR$", "/opt/IBM/ISWarehouse/Zalnenex");
              IAVariableStore.setVariable(variableAccess, "$WAS_HOME$", installerProxy.substitute("$DWE_INSTALL_DIR$")+"/appServer");
              IAVariableStore.setVariable(variableAccess, "$JAVA_HOME$", installerProxy.substitute("$DWE_INSTALL_DIR$")+"/appServer/java");
              IAVariableStore.setVariable(variableAccess, "$METADB_FILE$", metaDbLocPrePath()+"/Config/metadb.properties");
            }else{
            	IAVariableStore.setVariable(variableAccess, "$USER_INSTALL_DIR$", "/opt/Zalnenex");
            }
            IAVariableStore.setVariable(variableAccess, "$TELNET_CONSOLE_PORT$", "20023");
            IAVariableStore.setVariable(variableAccess, "$LIBPATH_VAR$", "LD_LIBRARY_PATH");
            IAVariableStore.setVariable(variableAccess, "$WEBSPHERE_START_FILE$", "setupCmdLine.sh");
        }else
        if(OSUtil.isHPUX())
        {
            IAVariableStore.setVariable(variableAccess, "$APACHE_MOD_DIR$", "libexec");
            if(installerProxy.substitute("$INSTALLER_TYPE$").equalsIgnoreCase("DWE")){
            	IAVariableStore.setVariable(variableAccess, "$USER_INSTALL_DIR$", "/opt/IBM/ISWarehouse/Zalnenex");
                IAVariableStore.setVariable(variableAccess, "$WAS_HOME$", installerProxy.substitute("$DWE_INSTALL_DIR$")+"/appServer");
                IAVariableStore.setVariable(variableAccess, "$JAVA_HOME$", installerProxy.substitute("$DWE_INSTALL_DIR$")+"/appServer/java");
                IAVariableStore.setVariable(variableAccess, "$METADB_FILE$", metaDbLocPrePath()+"/Config/metadb.properties");
            }else{
            	IAVariableStore.setVariable(variableAccess, "$USER_INSTALL_DIR$", "/opt/Zalnenex");
            }
            IAVariableStore.setVariable(variableAccess, "$TELNET_CONSOLE_PORT$", "20023");
            IAVariableStore.setVariable(variableAccess, "$LIBPATH_VAR$", "LD_LIBRARY_PATH");
            IAVariableStore.setVariable(variableAccess, "$WEBSPHERE_START_FILE$", "setupCmdLine.sh");
        }
	}
	
	/**
	 * Fills the folder name variables with localized text taken from the locale resources.
	 */
	protected void setupL10NFolderNames(InstallerProxy installerProxy)
	{
		IAVariableStore.setVariable(installerProxy, "$L10N_DOCUMENTATION$", getResource("Documentation.Documentation"));
		IAVariableStore.setVariable(installerProxy, "$L10N_JAVADOC$", getResource("Global.Javadoc"));
		IAVariableStore.setVariable(installerProxy, "$L10N_UTILITIES$", getResource("Global.Utilities"));
	}
    
    /**
     * Tries one registry location after another and stops at the first whose stored directory
     * still exists. First comes "lastinstalldir8" under the product's short-name key, then
     * "lastinstalldir55", "lastinstalldir50" and finally plain "lastinstalldir" under the
     * corporation key. The outcome is not used here, because findEntry sets the variables itself.
     */
    private void checkRegistryForPreviousInstalls()
    {
        String lookingFor = "lastinstalldir8";
        String topLevelKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\$SHORT_PRODUCT_NAME$";
        topLevelKey = installerProxy.substitute(topLevelKey);
        
        boolean found = findEntry(topLevelKey, lookingFor);
        if(!found)
        {
            topLevelKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Zalnenex Corporation\\";
            lookingFor = "lastinstalldir55";
            found = findEntry(topLevelKey, lookingFor);
            if(!found)
            {
                lookingFor = "lastinstalldir50";
                found = findEntry(topLevelKey, lookingFor);
                if(!found)
                {
                    lookingFor = "lastinstalldir";
                    findEntry(topLevelKey, lookingFor);
                }
            }
        }
    }

    /**
     * Returns true only when the registry value names an existing path. In that case $AAS_HOME$
     * and $USER_INSTALL_DIR$ both get its canonical form. A null value or a NullPointerException
     * from the lookup counts as not found.
     */
    private boolean findEntry(String topLevelKey, String lookingFor)
    {
        File previousInstall = null;
        boolean found = false;
        try {
            String dir = (String)getSrm().getRegistryKeyValue(topLevelKey, lookingFor);
            if(dir != null)
            {
                previousInstall = new File(dir);
                if(previousInstall.exists())
                {
                    found = true;
                    IAVariableStore.setVariable(installerProxy, "$AAS_HOME$", previousInstall.getCanonicalPath());
                    IAVariableStore.setVariable(installerProxy, "$USER_INSTALL_DIR$", previousInstall.getCanonicalPath());
                }
            }
        }catch(NullPointerException e)
        {
            //ignore this, it just means it doesn't exist.
        } catch (IOException e) {
            getLog().printStackTrace(e);
        }
        return found;
    }
    
    /**
     * Removes two DLLs from the directory named by $SYSTEM$ when they are present. Files that are
     * missing are left alone.
     */
    private void deleteOldJNIDLLs(InstallerProxy installerProxy)
    {
        String system = installerProxy.substitute("$SYSTEM$");
        File dll1 = new File(system, "LibVersion.dll");
        File dll2 = new File(system, "ZalnenexNativeJNI.dll");
        if(dll1.exists())
        {
            dll1.delete(); //I am ignoring the boolean return value from delete on purpose. We cannot do anything about it and will not have gurantee that it deleted if it didn't.
        }
        if(dll2.exists())
        {
            dll2.delete();
        }
    }
    /**
     * Reads $PRODUCT_NAME$ and rewrites it without the version. The method must therefore run only
     * once per install: a second call on "IBM DB2 Zalnenex" would take "Zalnenex" as the version
     * and shorten the name to "IBM DB2".
     */
    protected void setupProductNames(InstallerProxy installerProxy)
    {
        String productNameVer = installerProxy.substitute("$PRODUCT_NAME$");
        
        // pattern is PRODUCT_NAME Version
        // if this is an IBM product, then the first word of the name should be IBM 
        // and that need be stripped off when used as the prefix for messages and error objects.
        
        if(productNameVer.length()==0)
        {
            // An empty name, or one without a space, is logged as an error and none of the product
            // variables are changed.
            getLog().printlnError(LocaleResource.getResource("InitialSetup.ProductName", ""));
            return;
        }
        
        // The version is taken to be the text after the last space. For example, "IBM DB2
        // Zalnenex 9.5" gives the name "IBM DB2 Zalnenex" and the version "9.5".
        int space = productNameVer.lastIndexOf(' ');
        if(space ==-1)
        {
            getLog().printlnError(LocaleResource.getResource("InitialSetup.ProductName", productNameVer));
            return;
        }
        
        String productName = productNameVer.substring(0, space);
        String productVersion = productNameVer.substring(space+1);
        // "ibm " is matched without regard to case and anywhere in the name. Everything through it
        // is dropped, so "IBM DB2 Zalnenex" becomes "DB2 Zalnenex".
        int ibmIndex = productName.toLowerCase(Locale.ENGLISH).indexOf("ibm ");
        String shortProductName;
        if(ibmIndex>=0)
        {
            // The 4 skips the length of "ibm ". The match may sit mid-name: "Acme IBM Tools" gives
            // "Tools".
            shortProductName = productName.substring(ibmIndex+4);
        }else
        {
            shortProductName = productName;
        }
        IAVariableStore.setVariable(installerProxy, "$SHORT_PRODUCT_NAME$", shortProductName);
        getLog().println("$SHORT_PRODUCT_NAME$ is "+shortProductName);
        
        IAVariableStore.setVariable(installerProxy, "$PRODUCT_VERSION$", productVersion);
        getLog().println("$PRODUCT_VERSION$ is "+productVersion);
        
        IAVariableStore.setVariable(installerProxy, "$PRODUCT_NAME_VER$", productNameVer);
        getLog().println("$PRODUCT_NAME_VER$ is "+productNameVer);
        
        IAVariableStore.setVariable(installerProxy, "$PRODUCT_NAME$", productName);
        getLog().println("$PRODUCT_NAME$ is "+productName);
        
        // The Version object comes from the separate $PRODUCT_VERSION_NUMBER$ variable, not from
        // the text split off $PRODUCT_NAME$.
        String versionNum = installerProxy.substitute("$PRODUCT_VERSION_NUMBER$");
        installerProxy.setVariable("$VERSION_VERSIONOBJ$", new Version(versionNum));
    }
    
    /**
     * Looks for a webapps folder beside the install image. Going two levels up from the extractor
     * directory on Windows, the path in the note above becomes "...\InstData\webapps"; other
     * platforms go three levels up. The variable is set only if that directory exists.
     */
    private void tryToFindInternalWebappsDirectory()  // EXTRACTOR_DIR=\Alphablox Install\Disk Images\Disk1\InstData\Windows\VM
    {
        File extractorDir = new File(installerProxy.substitute("$EXTRACTOR_DIR$"));
        File webappsDir = null;
        if(isWindows())
        {
            webappsDir = new File(extractorDir, "../../webapps");
        }else
        {
            webappsDir = new File(extractorDir, "../../../webapps");
        }

        try
        {
            // getCanonicalPath resolves the ".." steps, so the log and the variable show the real
            // folder.
            Log.getLog().println("webapps file var is: "+ webappsDir.getCanonicalPath());
            if(webappsDir.exists() && webappsDir.isDirectory())
            {
                getLog().println(getResource("Log.ABXInternalWebAppsDirFound"), true);
                getLog().println(LocaleResource.getResource("Log.WebAppsDir", webappsDir.getCanonicalPath()), true);
                IAVariableStore.setVariable(installerProxy, "$ZALNENEX_INTERNAL_WEBAPPS$", webappsDir.getCanonicalPath());
            }
        }catch(IOException e)
        {
            getLog().printStackTrace(e);
        }
       
    }
    
    /**
     * The install is DWE when a marker file exists under misc/image_checker/files in the image.
     * Each variable is written both to the proxy and to IAVariableStore.
     */
    private void setupInstallationType() {
		try {
			String fullPath = installerProxy.substitute("$EXTRACTOR_DIR$");
			int platformDirLength;
			File imageFile = null;

			if (OSUtil.isWindows()) {
				// Only the length of the platform folder name is removed from the end, and the
				// text itself is not checked. For example, "D:\img\Windows" loses 7 characters and
				// becomes "D:\img\misc\image_checker\files\image.txt".
				platformDirLength = "Windows".length();
				imageFile = new File(fullPath.substring(0, (fullPath.length() - platformDirLength)) + "misc\\image_checker\\files\\image.txt");
			}
			if (OSUtil.isAIX()) {
				platformDirLength = "UNIX/AIX".length();
				imageFile = new File(fullPath.substring(0, (fullPath.length() - platformDirLength)) + "misc/image_checker/files/image.txt");
			}
			if (OSUtil.isHPUX()) {
				platformDirLength = "UNIX/HP-UX".length();
				imageFile = new File(fullPath.substring(0, (fullPath.length() - platformDirLength)) + "misc/image_checker/files/image.txt");
			}
			if (OSUtil.isSolaris()) {
				platformDirLength = "UNIX/Solaris".length();
				imageFile = new File(fullPath.substring(0, (fullPath.length() - platformDirLength)) + "misc/image_checker/files/image.txt");
			}
			if (OSUtil.isLinux()) {
				// On Linux the path is cut just before the first "Linux". If that text is absent,
				// indexOf gives -1 and substring throws.
				int linuxIndex = fullPath.indexOf("Linux");
				imageFile = new File(fullPath.substring(0, (linuxIndex)) + "misc/image_checker/files/image.txt");
			}

			// If no platform matched, imageFile is null. That exception, like the substring one,
			// lands in the catch below, and then neither $INSTALLER_TYPE$ nor $DWE_INSTALL$ is set
			// here.
			if (imageFile.exists()) {
				installerProxy.setVariable("$INSTALLER_TYPE$", "DWE");
				installerProxy.setVariable("$DWE_INSTALL$", "true");
				IAVariableStore.setVariable(installerProxy, "$INSTALLER_TYPE$", "DWE");
				IAVariableStore.setVariable(installerProxy, "$DWE_INSTALL$", "true");
			} else {
				installerProxy.setVariable("$INSTALLER_TYPE$", "Standalone");
				installerProxy.setVariable("$DWE_INSTALL$", "false");
				IAVariableStore.setVariable(installerProxy, "$INSTALLER_TYPE$", "Standalone");
				IAVariableStore.setVariable(installerProxy, "$DWE_INSTALL$", "false");
			}
		} catch (Exception e) {
			getLog().printStackTrace(e);
		}
	}
    
    /**
     * Returns the "dshome" value from $DWE_INSTALL_DIR$/Config/datatools.properties.
     * initializeDefaultVariables uses it as the prefix for $METADB_FILE$.
     */
    private String metaDbLocPrePath() {
		String dsHome = null;
		InputStreamReader dtRead = null;
		BufferedReader dtBuffRead = null;

		try {
			File dtFile = new File(installerProxy.substitute("$DWE_INSTALL_DIR$") + File.separator + "Config" + File.separator + "datatools.properties");
			FileInputStream fstream = new FileInputStream(dtFile);
			dtRead = new InputStreamReader(fstream, "UTF-8");
			dtBuffRead = new BufferedReader(dtRead);
			String strLine = null;
			while ((strLine = dtBuffRead.readLine()) != null) {
				if (strLine.startsWith("dshome") && strLine.split("[=]+").length > 1) {
					// Only the piece after the first run of '=' is kept, and a later "dshome" line
					// overwrites an earlier one. A line with no value after an '=' is skipped.
					dsHome = strLine.split("[=]+")[1];
				}
			}
			dtRead.close();
			dtBuffRead.close();
		}

		catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		catch (IOException e) {
			e.printStackTrace();
		}

		finally {
			try {
				if (dtBuffRead != null) dtBuffRead.close();
			} catch (IOException e) {
			}
		}
		// If the properties file was missing or had no "dshome" line, dsHome is still null here,
		// and on every system null is returned and becomes the "null" prefix of $METADB_FILE$.
		if (OSUtil.isWindows() && dsHome != null) {
			// The value must hold a colon here. The first character before it becomes the drive
			// letter and any text after a second colon is dropped. For example, "C\:/IBM/dwe",
			// with the colon escaped in the file, becomes "C:" plus "/IBM/dwe", which gives
			// "C:/IBM/dwe".
			String[] dsHomeParts = dsHome.split(":");
			String fileWithoutDriveLetter = dsHomeParts[1];
			String driveLetter = dsHomeParts[0].charAt(0) + ":";
			dsHome = driveLetter + fileWithoutDriveLetter;
		}

		return dsHome;
	}
}
