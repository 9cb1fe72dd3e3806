package com.zalnenex.installer.common;

import com.zalnenex.installer.exception.PanelException;
import com.zalnenex.installer.internal.common.ZalnenexCommonPanel;
import com.zalnenex.installer.internal.common.LocaleResource;
import com.zalnenex.installer.util.FindInFile;
import com.zalnenex.installer.util.IAVariableStore;
import com.zalnenex.installer.util.OSUtil;
import com.zalnenex.util.XmlFile;
import com.zerog.ia.api.pub.SimpleRegistryManager;
import com.zerog.ia.api.pub.VariableAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This panel collects information about where WebLogic is installed and where Zalnenex
 * should be deployed.
 */
public class ConfigureWebLogicCommon extends ZalnenexCommonPanel {

	// start files containing this string are skipped
	public static final String DONOTFINDINSTARTFILE = "beasvc";
	
	public static final String[] WL7FINDLINES = {"SERVER_NAME=","WLS_USER=","startWLS"};
	
	public static final String[] WL8FINDLINES = {"SERVER_NAME=","JAVA_VENDOR=","weblogic.Server"};
	
	public static final String[] WL10FINDLINES = {"SERVER_NAME=","WLS_USER=","startWebLogic"};
	
	/**
	 * A leading ! on an entry is passed to FindInFile as it stands.
	 */
	public static final String[] WLSVCFINDLINES = {"-install","-svcname","-javahome","beasvc","-cmdline","!NodeManager"};

	/**
	 * Shared across all callers; written by readInstallVersion and getServerVersion and read by
	 * validate and getWLVersion.
	 */
	public static String wlServerVersion = null;
	
	private static ZalnenexCommonPanel singleton = null;
	
	/** 
	 * There is only one ConfigureWebLogicCommon instance. 
	 */
	public static ZalnenexCommonPanel getInstance() {
		
		// The single instance is created lazily on the first call.
		if (singleton == null) {
			singleton = new ConfigureWebLogicCommon();
		}
		return singleton;
	}
	
	/**
	 * Constructor. 
	 */
	private ConfigureWebLogicCommon() {
		
		super();
	}
	
	/**
	 * Checks if the installation is a Weblogic Server install or if its a Weblogic Platform install
	 * by reading the registry file.  Returns the installation directory.
	 */
	public static String foundWebLogicServer(String rootDir, boolean isWLP) {
		
		String retval = null;

		// Check the directory and file	for existence
		File root = new File(rootDir);
		File registryFile = new File(rootDir, "registry.xml");
		if (!root.exists() || !root.isDirectory() || !registryFile.exists() || !registryFile.isFile())
			return retval;
		
		// Single-element arrays because FindInFile.foundLine takes an array of strings to look
		// for.
		String[] findLines = {null};
		if (isWLP) {
			findLines[0] = "BEA WebLogic Platform 7.0";
		} else {
			findLines[0] = "Weblogic Server";
		}
		String[] installDirFindLine = {"InstallDir=\""};
		BufferedReader br = null;
	
		try {
			br = new BufferedReader(new FileReader(registryFile));
			String record = null;			
			boolean seen = false;
			while ((record = br.readLine()) != null) {
				// Once the product line is seen, the flag stays set, so every InstallDir line
				// after it is a candidate, including lines belonging to later products.
				if (!seen && FindInFile.foundLine(record, findLines)) {
					seen = true;
				}
				if (seen && FindInFile.foundLine(record, installDirFindLine)) {
					// The install directory is the text between InstallDir=" and the next double
					// quote on the same line.
					String s1 = record.substring(record.indexOf("InstallDir=\"") + "InstallDir=\"".length());
					String candidate = s1.substring(0, s1.indexOf("\""));
					File tmp = new File(candidate);
					// Only existing directories are kept, and a later match overwrites an earlier
					// one, so the last valid InstallDir after the product line is returned.
					if (tmp.exists() && tmp.isDirectory())
						retval = candidate;
				}
			}			
			br.close();
		} catch (Exception ex) {
			getLog().printlnError(ex.getClass().getName() + ") Error finding Weblogic Server: " + ex.getLocalizedMessage());
		} finally {
			try {
				if (br != null) br.close();
			} catch (IOException e) {
			}
		}
		return retval;
	}



	public static void setUserProjectsDir(VariableAccess va, String weblogicHome) {
		// default peer directory to the bea home directory is user_projects. Get the middleware home
		// base directory which is the parent of server because we set lib directory as the homePath constant
		if (va == null || weblogicHome == null) {
			return;
		}
		File f1 = new File(weblogicHome);
		try {
			// weblogicHome is expected to be a path like <middleware>/<wlserver>/server/lib, so
			// three parent steps reach the middleware home; for /bea/wlserver/server/lib that is
			// /bea and the candidate is /bea/user_projects. A shorter path gives a null parent,
			// and the NullPointerException is swallowed by the catch below.
			File middlewareHome = f1.getParentFile().getParentFile().getParentFile();
			File f2 = new File(middlewareHome, "user_projects");
			if (f2.exists() && f2.isDirectory()) {
				// The variable is left untouched when user_projects is absent.
				IAVariableStore.setVariable(va, "$WAS_DOMAIN_HOME$", f2);
			}
			
		} catch (Exception e) {
			// if middleware home and user_projects is not default, we'll assume user will later decide where it is
			// silent
		}
	}

	public static void setWASHome(VariableAccess va, SimpleRegistryManager simpleRegistryManager, boolean isWin, boolean lookForWLP) {

		// we are only going to look for weblogic home in the windows host
		String wlh = getWASHome(simpleRegistryManager, isWin, lookForWLP);
		if (wlh != null) {
			IAVariableStore.setVariable(va, "$WAS_HOME$", wlh);
		}
	}

	/**
	 * Finds WebLogic Home directory from the windows registry.
	 */	
	public static String getWASHome(SimpleRegistryManager simpleRegistryManager, boolean isWin, boolean lookForWLP) {

		if (!isWin) {
			return null;
		}
						
		String wlh = null;
		
		try {			
			String list = (String)simpleRegistryManager.getRegistryKeyValue("HKEY_LOCAL_MACHINE\\Software\\BEA Systems\\", "BEAHOMELIST");
			if (list == null || list.equals(""))
				return wlh;
			
			// BEAHOMELIST holds several homes separated by semicolons; the first home whose
			// registry.xml yields an existing install directory wins.
			StringTokenizer st = new StringTokenizer(list, ";");		
			while (st.hasMoreTokens()) {
				String tmp = foundWebLogicServer(st.nextToken(), lookForWLP);
				if (tmp != null) {
					// The result points to server/lib under the install directory, matching what
					// setUserProjectsDir expects to walk back from.
					wlh = new File(tmp, "server/lib").getAbsolutePath();
					break;
				} 
			}			
		} catch (Exception ex) {
		}
		
		return wlh;
	}
	
	/**
	 * Finds the first existing root directory in the file system.
	 * @return  Returns a pathname string. Usually it looks like "C:\\".
	 */
	public static File getFirstRootDirectory() {
		
		File iniRoot = null;
		
		// In Windows, the iniRoot doesn't have access to "A:\\" and "B:\\"
		File a_RootDir = new File("a:\\");
		File b_RootDir = new File("b:\\");
		
		File[] roots = File.listRoots();
		try {
			for (int j = 0; j < roots.length; j++) {
				// Roots equal to a:\ or b:\ are skipped, so the first other root is returned; null
				// when only those exist or there are no roots.
				if ((roots[j].compareTo(a_RootDir) != 0) && (roots[j].compareTo(b_RootDir) != 0)) {
					iniRoot = roots[j];
					break;
				}
			}
		} catch (Exception ex) {
		}

		return iniRoot;
	}
	
	public static boolean isServiceFile(File candidate, String[] findStrs) {
		
		boolean retval = false;
		if (!candidate.exists() || !candidate.isFile()) {
			getLog().println("File '" + candidate.toString() + "' does not exist or is not a file");
			return retval;
		}
		
		if (findStrs == null)
			return retval;
		
		try {
			BufferedReader br = null;
			br = new BufferedReader(new FileReader(candidate));
			String line;
			
			while ((line = br.readLine()) != null) {
				if (FindInFile.foundLine(line, findStrs)) {
					retval = true;
					break;
				}
			}			
			br.close();						
		} catch (IOException e) {
			getLog().printlnError("Could not read file: '" + candidate.toString() + "'. Reason: " + e.getLocalizedMessage());
		}
		
		return retval;
	}
	
	public static boolean isDomainDir(String dir) {
		
		File candidate = new File(dir);
		if (!candidate.exists() || !candidate.isDirectory())
			return false;		
		
		File[] allFiles = candidate.listFiles();
		// listFiles can return null on an I/O error, which this loop does not guard against.
		for (int i = 0; i < allFiles.length; i++) {
			File f1 = allFiles[i];
			if (!f1.isDirectory())
				continue;
			File config1 = new File(f1, "config.xml");
			if (config1 != null && config1.exists() && config1.isFile()) {
				return true;			
			}
			// Domains may keep config.xml either directly in the domain directory or in its config
			// subdirectory; either makes the parent a domain directory.
			File config2 = new File(f1, "config" + File.separator + "config.xml");
			if (config2 != null && config2.exists() && config2.isFile()) {
				return true;			
			}
		}
		
		return false;
	}
	
	/**
	 * Returns an array of all the domain directories found under a given directory.
	 */
	public static Vector getDomains(String pathToDomainsDir) {
		
		Vector retval = new Vector();
		try {
			getLog().println("Checking file: " + pathToDomainsDir);
	
			File f1 = new File(pathToDomainsDir);
			if (!f1.exists() || !f1.isDirectory()) {
				getLog().println(f1.toString() + " does not exist or is not a directory");
				return retval;
			}
	
			f1 = new File(pathToDomainsDir);
			if (!f1.exists() || !f1.isDirectory()) {
				getLog().println(f1.toString() + " does not exist or is not a directory");
				return retval;
			}
			
			File[] allFiles = f1.listFiles();
			for (int i = 0; i < allFiles.length; i++) {
				File candidate = allFiles[i];
				if (!candidate.isDirectory())
					continue;
				
				File config1 = new File(candidate, "config.xml");
				File config2 = new File(candidate, "config" + File.separator + "config.xml");
				if ((config1.exists() && config1.isFile()) || (config2.exists() && config2.isFile())) {
					// config1's parent is the candidate directory, so its name is added even when
					// only config/config.xml exists.
					retval.add(config1.getParentFile().getName());
				}
			}			
		}
		catch(Exception e){e.printStackTrace();}
		return retval;
	}
		
	/**
	 * Looks for the start files.
	 * @param findStrs The string to look for in the file.
	 */
	public static Vector getStartFilesForWL7(String pathToBinDir, String fullPath, String[] findStrs, boolean isWin) {
		
		Vector allAvailableStartFiles = new Vector();
		File f1 = new File(pathToBinDir);
		
		Vector allExtensions = new Vector();
		
		getLog().println("looking for start files...");
		if (!f1.exists() || !f1.isDirectory()) {
			getLog().println(pathToBinDir + " does not exist or is not a directory");
			return allAvailableStartFiles;
		}
		
		if (isWin) {		// Windows
			allExtensions.add(".cmd");
			allExtensions.add(".bat");
		} else {				// UNIX
			allExtensions.add(".sh");
		}
		
		File[] allFiles = f1.listFiles();
		// Extensions form the outer loop, so on Windows all .cmd files are listed before all .bat
		// files.
		for (int k = 0; k < allExtensions.size(); k++) {
			String curExt = (String)allExtensions.elementAt(k);
			for (int i = 0; i < allFiles.length; i++) {
	
				if (!allFiles[i].getName().toLowerCase().endsWith(curExt))
					continue;
				
				File candidate = allFiles[i];
				try {
					if (FindInFile.foundInFile(candidate, findStrs)) {
	
						if (fullPath == null) {
							getLog().println("Startup file found: " + candidate);
							allAvailableStartFiles.add(candidate.getName());
						} else {
							// Make sure its in the start file that we want
							String[] finds = {fullPath, curExt};
							if (FindInFile.foundInFile(candidate, finds)) {
								getLog().println("Startup file found: " + candidate);
								allAvailableStartFiles.add(candidate.getName());
							}						 
						}
					}
					
				} catch (Exception e) {
					getLog().printStackTrace(e);
				}	
			}
		}
		return allAvailableStartFiles;
	}
	
	
	/**		
	 * @return Vector A vector of the file names that is equivalent to this weblogic version
	 */
	public static Vector getStartFiles(String wlv, String pathToBinDir, String fullPath, boolean isWin) {
		Vector startFiles;
		// Any version other than 7, 8 or 10 returns null rather than an empty vector; wlv must not
		// be null.
		if (isWeblogic7(wlv))
			startFiles = getStartFilesForWL7(pathToBinDir, fullPath, WL7FINDLINES, isWin);
		else if (wlv.equals("8"))
			startFiles = getStartFilesForWL(pathToBinDir, WL8FINDLINES, isWin);
		else if (wlv.equals("10"))
			startFiles = getStartFilesForWL10(pathToBinDir, WL10FINDLINES, isWin);
		else {
			startFiles = null;
			getLog().println("WebLogic version " + wlv + " is not supported, WebLogic versions 7,8,10 are only supported in Zalnenex.");
		}
		return startFiles;
	}
	
	/**		
	 * @return boolean Whether or not this WebLogic version is weblogic 7
	 */
	public static boolean isWeblogic7(String wlv) {
		// Exact string match, so "7.0" is not treated as version 7.
		if (wlv.equals("7"))
			return true;
		
		return false;
	}
	
	/**		
	 * @return Vector A vector of the file names that is equivalent to this weblogic version
	 */
	public static Vector getStartFilesForWL(String pathToBinDir, String[] findStrs, boolean isWin) {
		Vector allAvailableStartFiles = new Vector();
		File f1 = new File(pathToBinDir);
		
		Vector allExtensions = new Vector();
		
		getLog().println("looking for start files...");
		if (!f1.exists() || !f1.isDirectory()) {
			getLog().println(pathToBinDir + " does not exist or is not a directory");
			return allAvailableStartFiles;
		}
		
		if (isWin) {		// Windows
			allExtensions.add(".cmd");
			allExtensions.add(".bat");
		} else {		// UNIX
			allExtensions.add(".sh");
		}
		
		File[] allFiles = f1.listFiles();
		for (int k = 0; k < allExtensions.size(); k++) {
			String curExt = (String)allExtensions.elementAt(k);
			for (int i = 0; i < allFiles.length; i++) {
	
				if (!allFiles[i].getName().toLowerCase().endsWith(curExt))
					continue;
				
				File candidate = allFiles[i];
				try {
					// Files whose text contains DONOTFINDINSTARTFILE are skipped even when all
					// search lines match.
					if (!FindInFile.foundInFile(candidate, findStrs, DONOTFINDINSTARTFILE))
						continue;

					getLog().println("Startup file found: " + candidate);
					allAvailableStartFiles.add(candidate.getName());
				} catch (Exception e) {
					getLog().printStackTrace(e);
				}	
			}
		}
		return allAvailableStartFiles;
	}
	
	/**		
	 * @return Vector A vector of the file names that is equivalent to this weblogic version
	 */
	public static Vector getStartFilesForWL10(String serverDir, String[] findStrs, boolean isWin) {
		Vector allAvailableStartFiles = new Vector();
		// For version 10 the given path is the server directory and scripts are looked for in its
		// bin subdirectory.
		File f1 = new File(serverDir + File.separator + "bin");
		
		Vector allExtensions = new Vector();
		
		getLog().println("looking for start files...");
		if (!f1.exists() || !f1.isDirectory()) {
			getLog().println(serverDir + " does not exist or is not a directory");
			return allAvailableStartFiles;
		}
		
		if (isWin) {		// Windows
			allExtensions.add(".cmd");
			allExtensions.add(".bat");
		} else {		// UNIX
			allExtensions.add(".sh");
		}
		
		File[] allFiles = f1.listFiles();
		for (int k = 0; k < allExtensions.size(); k++) {
			String curExt = (String)allExtensions.elementAt(k);
			for (int i = 0; i < allFiles.length; i++) {
	
				if (!allFiles[i].getName().toLowerCase().endsWith(curExt))
					continue;
				
				File candidate = allFiles[i];
				try {
					// For version 10 the file content is not read; any script with the right
					// extension whose name starts with startWebLogic counts, and findStrs is not
					// used.
					if (!candidate.getName().startsWith("startWebLogic"))
						continue;

					getLog().println("Startup file found: " + candidate);
					allAvailableStartFiles.add(candidate.getName());
				} catch (Exception e) {
					getLog().printStackTrace(e);
				}	
			}
		}
		return allAvailableStartFiles;
	}
	
	/**
	 * Returns an array of all the service files (.cmd) found under a given directory that
	 * match the given search strings.
	 */
	public static Vector getServiceFilesWL(String pathToBinDir, String[] findStrs) {
		
		Vector allAvailableServiceFiles = new Vector();
		File f1 = new File(pathToBinDir);
		
		getLog().println("looking for service file...");
		if (!f1.exists() || !f1.isDirectory()) {
			getLog().println(pathToBinDir + " does not exist or is not a directory");
			return allAvailableServiceFiles;
		}
		
		File[] allFiles = f1.listFiles();
		for (int i = 0; i < allFiles.length; i++) {
			// Only .cmd files are considered service files.
			if (!allFiles[i].getName().toLowerCase().endsWith(".cmd"))
				continue;

			File candidate = allFiles[i];
			if (ConfigureWebLogicCommon.isServiceFile(candidate, findStrs)) {
				getLog().println("Service file found: " + candidate);			
				allAvailableServiceFiles.add(candidate.getName());
			} else {
				getLog().println(candidate + " is not a service file");			
			}
		}		
		return allAvailableServiceFiles;
	}
	
	/**
	 * Gets the quoted password from the install line of the service file.
	 * @param pathToBinDir The path to the directory where the service file is.
	 */
	public static String getPassword(String pathToBinDir, String serviceFileName) {
		File f1 = new File(pathToBinDir);
		String password = null;
		File serviceFile = new File(pathToBinDir, serviceFileName);
		getLog().println("serviceFile is: " + serviceFile.toString());
		if (f1.exists() && f1.isDirectory() && serviceFile.exists() && serviceFile.isFile()){
			getLog().println("root exists and service file exists");			
			BufferedReader fin = null;
			try{
				fin = new BufferedReader(new FileReader(serviceFile));
				String nextLine = null;
				// Each line is matched against all three strings by FindInFile.foundLine, the last
				// of which has a leading !.
				String[] passwordLines = {"-password:\"", "-install", "!rem"};
				String findPassword = "-password:\"";
				while ((nextLine = fin.readLine()) != null){
					// Every matching line overwrites the password, so the last matching install
					// line in the file wins.
					if (FindInFile.foundLine(nextLine,passwordLines)) {
						getLog().println("Found the line where the password is");
						// The position is found on a lower-cased copy but applied to the original
						// line, so the password keeps its case. The quote must close on the same
						// line.
						int index = nextLine.toLowerCase(Locale.ENGLISH).indexOf(findPassword) + findPassword.length();
						String theRest = nextLine.substring(index);
						password = theRest.substring(0, theRest.indexOf("\""));		
					}
				}			
				fin.close();
			}catch(Exception ex){ 
				getLog().printlnError(ex.getClass().getName() + ") Error reading the password from " + serviceFile + ": " + ex.getLocalizedMessage());
			} finally {
				try {
					if (fin != null) fin.close();
				} catch (IOException e) {
				}
			}
		}
		return password;
	}
		

	public static Vector getServers(String parentDomainDir, String domainName) {
		
		Vector servers = new Vector();
		
		File f1 = new File(parentDomainDir);
		if (!f1.exists() || !f1.isDirectory()) {
			getLog().println(f1.toString() + " does not exist or is not a directory");
			return servers;
		}
		
		File configXMLFile = new File(f1, domainName + File.separator + "config.xml");
		File configFile = new File(f1, domainName + File.separator + "config" + File.separator + "config.xml");
		
		// try non-parser way
		if (configXMLFile.exists()) {
			// The flat config.xml in the domain directory is scanned as text, and the
			// config/config.xml layout goes through the DOM parser.
			servers = getServersNoParser(configXMLFile);
		}
		// try parser way
		else if (configFile.exists() ) {
			servers = getServerWithParser(configFile);		
		}
		
		else {
			getLog().println(configXMLFile.toString() + " and " + configFile.toString() + " does not exist");
		}
		
		return servers;
	}
	

	private static Vector getServerWithParser(File configFile) {
		Vector servers = new Vector();
		Document dom = null;
		// get the factory
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				
		try {			
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// get a new instance of parser
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			// parse the file
			dom = db.parse(configFile);
			
			Element docEle = dom.getDocumentElement();
			if (docEle != null) {
				//get the servers
				NodeList nodes = docEle.getElementsByTagName("server");
				if (nodes != null && nodes.getLength() > 0) {
					for(int i = 0 ; i < nodes.getLength();i++) {					
						//get the server element
						Element el = (Element)nodes.item(i);
						// getElementsByTagName matches names exactly, so this comparison only
						// repeats that match.
						if (el.getNodeName().equalsIgnoreCase("server")) {
							String serverNameStr = getTextValue(el,"name");
							if (serverNameStr != null) {
								servers.add(serverNameStr);
								// Returns after the first server element with a name child, so the
								// result holds at most one server.
								return servers;
							}				
						}
					}
				}
			}
		}catch(ParserConfigurationException pce) {
			pce.printStackTrace();
		}catch(SAXException se) {
			se.printStackTrace();
		}catch(IOException ioe) {
			ioe.printStackTrace();
		}

		return servers;
	}
	
	private static String getServerVersion(File configFile) {
		Document dom = null;
		String version = null;
		// get the factory
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				
		try {			
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// get a new instance of parser
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The handler throws on warnings as well as errors, so any parser warning ends the
			// parse and the version stays null.
			db.setErrorHandler(new ConfigureWebLogicCommon().new MyErrorHandler());
			// parse the file
			dom = db.parse(configFile);
			
			Element docEle = dom.getDocumentElement();
			if (docEle != null) {
				NodeList versionNodes = docEle.getElementsByTagName("configuration-version");
				
				// The first configuration-version element is assumed to exist and to hold text;
				// otherwise an unchecked exception leaves this method, because only parser and I/O
				// exceptions are caught here.
				Node versionText = versionNodes.item(0).getFirstChild();
				String ver1 = versionText.getNodeValue();
				StringTokenizer s =  new StringTokenizer(ver1,".");
				version = s.nextToken();
			}
		}catch(ParserConfigurationException pce) {
			pce.printStackTrace();
		}catch(SAXException se) {
			se.printStackTrace();
		}catch(IOException ioe) {
			ioe.printStackTrace();
		}

		// The shared static is overwritten even when parsing fails, in which case it becomes null.
		wlServerVersion = version;
		return version;	
	}
	
	/**
	 * Class to catch errors from parsing file. 
	 */
	class MyErrorHandler implements ErrorHandler {
		public void warning(SAXParseException ex) throws SAXException {
			System.out.println("**Parsing Warning**\t" + "  Line:    " + ex.getLineNumber() + "\t" + "  URI:     " + ex.getSystemId() + "\t" + "  Message: " + ex.getMessage());
			throw new SAXException("Warning encountered");
		}
		
		public void error(SAXParseException ex) throws SAXException {
			System.out.println("**Parsing Error**\t" + "  Line:    " + ex.getLineNumber() + "\t" + "  URI:     " + ex.getSystemId() + "\t" + "  Message: " + ex.getMessage());
			throw new SAXException("Error encountered");
		}
		
		public void fatalError(SAXParseException ex) throws SAXException {
			System.out.println("**Parsing Fatal Error**\t" + "  Line:    " + ex.getLineNumber() + "\t" + "  URI:     " + ex.getSystemId() + "\t" + "  Message: " + ex.getMessage());
			throw new SAXException("Fatal Error encountered");
		}
	}
	
	private static Vector getServersNoParser(File configFile) {		
		
		Vector serverNames = new Vector();
		BufferedReader in = null;
        try {
			in = new BufferedReader(new FileReader(configFile));
            String nextLine = null;
            while ((nextLine = in.readLine()) != null) {
                // there is a bug in the weblogic config file in which <Server Name="server1" line might be broken into multiple lines
                // the first line contains <Server, the second maybe the name.
                
                // First Box server might have spaces after the name
                // <Server  
                // Name="AdminServer"
				// Second Box is
                // <Server Name="myserver1" 
                //    ListenPort="7001" 
                //    ServerVersion="7.0.2.0"
                // Third Box is  
                // <Server        
                //      ListenPort="7011" 
                //      PostBindUID=""
                //      Name="myserver2"
                int serverIndex = nextLine.indexOf("<Server");
				int serverStartIndex = nextLine.indexOf("<ServerStart");
				int serverDebugIndex = nextLine.indexOf("<ServerDebug");
				int nameIndex = nextLine.indexOf("Name=\"");
				// <ServerStart and <ServerDebug also contain <Server, so lines holding either are
				// excluded to avoid taking their Name attribute as a server name.
				if (serverIndex >= 0 && serverDebugIndex < 0 && serverStartIndex < 0) {
					// look for name right after <Server, if that fails then we know its in another line
					boolean foundTheName = false;  // if we found it we won't search the whole file and keep calling readLine
					// A negative index of Name=" on the <Server line means the name sits on a later
					// line, so reading continues until a line containing Name=" appears or the
					// stream ends.
					if (nameIndex < 0) {
						// Each pass consumes a line from the shared reader, so lines read here are
						// never examined again by the outer loop for another <Server tag.
						while (nextLine != null && foundTheName == false) {
							nextLine = in.readLine();
							if (nextLine == null) break;
							// When the name is found on a continuation line, nameIndex is reset to its
							// index in that line, so the substring below is taken from nextLine as
							// it stands after this loop.
							nameIndex = nextLine.indexOf("Name=\""); // begin the name immediately after Name="
							int isEnd = nextLine.indexOf(">");  // we'll reach bigger > sign if we got into the next tag
							if (nameIndex >= 0) {
								foundTheName = true;   // good we have have the name, break the loop
								// The loop also ends through foundTheName once the name is found;
								// this break only exits earlier when the same line also holds a
								// closing >.
								if (isEnd >= 0) break; // no need to keep searching 
							}		
						}
					}
					else
						foundTheName = true;

					if (foundTheName) {
						// 6 is the length of Name=", so the substring starts at the first
						// character of the value, for example myserver1 in Name="myserver1".
						String name = nextLine.substring(nameIndex+6);  // length of Name="
						// The name ends at the next double quote, so the value must close on the
						// same line as its Name=" prefix.
						String serverName = name.substring(0, name.indexOf("\""));  
						serverNames.add(serverName);
					}	
						
				} 
			}
        } catch (IOException e) {
			
        } finally {
            try {
				if (in != null) in.close();
            } catch (IOException e) {
					// problem closing the info reader
            }
        }
		return serverNames;
	}
	
	
	/**
	 * Returns the value of the node of a given node name that is the child of a given a node. Returns
	 * null if there is no matching node.  If the match node has more than one child, it only prints
	 * the first one.
	 */
	public static String getChildString(Node parent, String childName) {
		
		Node theChild = parent.getFirstChild();
		while (theChild != null) {
			if (theChild instanceof Element)
				if (childName.equals(theChild.getNodeName())) {
					Node theGrandChild = theChild.getFirstChild();
					while (theGrandChild != null) {
						if (theGrandChild.getNodeType() == Node.TEXT_NODE || theGrandChild.getNodeType() == Node.CDATA_SECTION_NODE) {
							return theGrandChild.getNodeValue();
						}
						theGrandChild = theGrandChild.getNextSibling();
					}
				}
			theChild = theChild.getNextSibling();
		}
		
		return null;
	}
	
	/**
	 * Get the port number based on the ServerName by searching within the domain's config.xml.
	 */
	public static void getPortNumber(VariableAccess va) {

		String serverName = "";
		String domain = "";
		String parentDomainDir = "";
			
		domain = va.substitute("$WEBLOGIC_DOMAIN$");
		serverName = va.substitute("$WEBLOGIC_SERVER$");
		parentDomainDir = va.substitute("$WAS_DOMAIN_HOME$");
					
		// Default port when config.xml, the server or its port cannot be found; the value is a
		// string stored as-is in $REQUEST_PORT$.
		String port = "7001";
		try {
			// if we can't find it in the config.xml file, default to 7001
			// if we can't open it or find the server name in the passed config.xml file, default to 7001
			File f1 = new File(parentDomainDir);
			File domainDir = new File(f1, domain);
			File configFile = new File(domainDir, "config.xml");
			// check the config directory. 
			if (!configFile.exists()) configFile = new File(domainDir, "config" + File.separator + "config.xml");
			// if config.xml not found, default to 7001
			if (!configFile.exists()) {
				getLog().println(configFile.toString() + " does not exist");
			}
			else {
				XmlFile xmlFile = new XmlFile();
				xmlFile.setXmlFile(configFile);
				xmlFile.setValidating(false);
				NodeList nodeList = xmlFile.getElements("Server");
				if (nodeList == null) {  // "Server" nodes carry attributes, "server" nodes carry child elements
					nodeList = xmlFile.getElements("server");
					if (nodeList != null) {
						for(int i = 0; i < nodeList.getLength(); i++) {
							Node cur = nodeList.item(i);
							if (cur != null) {
								String name = getChildString(cur, "name");
								if (name != null) {
									// Server names are compared case-sensitively.
									if (serverName.equals(name)) {
										getLog().println("found <name> server: " + serverName);
										String portStr = getChildString(cur, "listen-port");
										if (portStr != null) {
											port = portStr;
											getLog().println("found <listen-port> port: " + port);
											break;
										}	
									}
								}
							}
						}
					}
				}
				else {
				
					for(int i = 0; i < nodeList.getLength(); i++) {
						Node cur = nodeList.item(i);
													
						if (cur == null) {
							getLog().println("server is null");
							continue;							
						}
						
						NamedNodeMap attr = cur.getAttributes();
						if (attr == null) {
							getLog().println("attr is null");
							continue;
						}				
						
						// Starts from the current port so the found value only replaces it when
						// the named server has a ListenPort.
						String portStr = port;
						boolean foundServer = false;
						// first look for the ServerName
						Node name = attr.getNamedItem("Name");
						if (name == null) {
							getLog().println("Name is null");
							continue;
						}
						String nodeVal = name.getNodeValue();
						if (serverName.equals(nodeVal)) {
							getLog().println("found WebLogic server: " + serverName);
							foundServer = true;
							Node port1 = attr.getNamedItem("ListenPort");
							if (port1 == null) {
								getLog().println("ListenPort is null");
								// A matching server without ListenPort ends its iteration and the
								// search goes on with later entries, keeping the default if none
								// has one.
								continue;				
							}
							portStr = port1.getNodeValue();
						}
							
						
						if (foundServer == true) {
							port = portStr;
							getLog().println("found port number: " + port);
							break;
						}
					}
				}
			}
		} 
		catch(Exception e){e.printStackTrace();}

		getLog().println("WebLogic port set to: " + port);
		IAVariableStore.setVariable(va, "$REQUEST_PORT$", port);
	}
	
	/**
	 * Returns the WebLogic version read from the config.xml of the given domain.
	 */
	public static String readInstallVersion(String pathToDomainsDir,String domain) {
		String installVersion = "";
		try {
			File domDir = new File(pathToDomainsDir, domain);
	
			File configFile = new File(domDir, "config.xml");
			// check the config dir of the domain
			if (!configFile.exists()) {
				File newConfigFile = new File(domDir, "config" + File.separator + "config.xml");
				if (newConfigFile.exists()) {
					installVersion = getServerVersion(newConfigFile);
				}
				
			}
			else {
				installVersion = readInstallVersion(configFile);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		

		return installVersion;
		
	}
	
	/**
	 * Returns the first character of the ConfigurationVersion attribute found in the
	 * WebLogic configuration file config.xml, or null if there is none.
	 */
	public static String readInstallVersion(File config) throws IOException {
		
		BufferedReader reader = new BufferedReader(new FileReader(config));
		try {
			String line = reader.readLine();
			String searchStr = "ConfigurationVersion=";
			while (line != null) {
				int i = line.indexOf(searchStr);
				if (i >= 0) {
					String serverVersion = line.substring(i + searchStr.length() + 1, line.indexOf("\"", i + searchStr.length() + 1));
					// This also updates the shared static version that validate and getWLVersion
					// read later.
					wlServerVersion = serverVersion.charAt(0) + "";
					return wlServerVersion;
				}
				line = reader.readLine();
			}
			return null;
		}
		finally {
			reader.close();
		}
		
	}
	
	/**
	 * Returns the WebLogic version found in the config.xml of the domain given by the
	 * WebLogicDomainsDirectory and WebLogicDomain properties, or null if it cannot be read.
	 */
	public static String determineInstallVersion(Map props) {
		
		try {
			String domainsDir = (String) props.get("WebLogicDomainsDirectory");
			String domain = (String) props.get("WebLogicDomain");

			// Same lookup order as elsewhere: domain config.xml first, then config/config.xml;
			// missing properties give a null domain path and any exception yields null.
			File f = new File(domainsDir, domain + File.separator + "config.xml");
			if (f.exists()) {
				return readInstallVersion(f);
			}
			
			return getServerVersion(new File(domainsDir, domain + File.separator + "config" + File.separator + "config.xml"));
		}
		catch(Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Sets the values of the IA variables that are common to this panel and the counterpart in 
	 * the Silent Installer.
	 */
	public void populateVariables(Hashtable props, VariableAccess va) {
		IAVariableStore.setVariable(va, "$WAS_HOME$", props.get("WasHome"));
		
		String domain = (String) props.get("WebLogicDomain");
		String serverName = (String) props.get("WebLogicServer");
		String startFile = (String) props.get("WebLogicStartFile");
		String serviceFile =  (String) props.get("WebLogicServiceFile");
		String domainsDir =  (String) props.get("WebLogicDomainsDirectory");
		
		if (domain != null && !domain.equals(""))
			IAVariableStore.setVariable(va, "$WEBLOGIC_DOMAIN$", domain);
		
		if (serverName != null && !serverName.equals(""))
			IAVariableStore.setVariable(va, "$WEBLOGIC_SERVER$", serverName);

		if (startFile != null && !startFile.equals(""))
			IAVariableStore.setVariable(va, "$WEBLOGIC_START_FILE$", startFile);
					
		if (serviceFile != null && !serviceFile.equals(""))
			IAVariableStore.setVariable(va, "$WEBLOGIC_SERVICE_FILE$", serviceFile);
		
		if (domainsDir != null && !domainsDir.equals(""))
			IAVariableStore.setVariable(va, "$WAS_DOMAIN_HOME$", domainsDir);
		
		// A version read from config.xml takes precedence over the WebLogicVersion property.
		String version = determineInstallVersion(props);
		if (version == null)
			version = (String) props.get("WebLogicVersion");
		if (version != null) {
			IAVariableStore.setVariable(va, "$WAS_VERSION$", version);
		}
				
		StringBuffer javaOpts = new StringBuffer(); 
		String user = (String) props.get("WebLogicUserName");
		String pwd = (String) props.get("WebLogicPassword");
		//	pass the user and password as the command line arguments
		javaOpts.append("-Dalphablox.weblogic.admin.name=").append(user).append(" ");
		javaOpts.append("-Dalphablox.weblogic.admin.password=").append(pwd).append(" ");
		
		// set zalnenex.home as a java option
		if (OSUtil.isWindows()) {
			// Windows scripts expand %AAS_HOME%, quoted for paths with spaces; Unix scripts expand
			// ${AAS_HOME} unquoted.
			javaOpts.append("-Dalphablox.home=\"%AAS_HOME%\"").append(" ");
		}
		else {
			javaOpts.append("-Dalphablox.home=${AAS_HOME}");
		}

		// Separates zalnenex.home from the next option on both platforms, since the Unix branch
		// appends no trailing space.
		javaOpts.append(" ");
		// turn off schema validation
		javaOpts.append("-Dweblogic.configuration.schemaValidationEnabled=false");
	
		IAVariableStore.setVariable(va, "$WEBLOGIC_JAVA_OPTIONS$", javaOpts.toString());
	}	
	
	
	/**
	 * Asserts whether this panel can navigate forward depending on the input of the user.
	 */
	public void validate(VariableAccess va) throws PanelException {

		String wasHome = va.substitute("$WAS_HOME$").trim();
		String domainEnabled = va.substitute("$WEBLOGIC_DOMAIN_ENABLED$").trim();
		// An empty WebLogic home fails even when domain configuration is disabled; all other
		// checks run only when it is enabled.
		if (wasHome.trim().equals("")) {
			throw new PanelException(getResource("ConfigureWebLogic.Error.Title"), getResource("ConfigureWebLogic.Error.InvalidDirectory"));
		}
		else if ( domainEnabled.equalsIgnoreCase("true") ) {
			
			String domainsDir = va.substitute("$WAS_DOMAIN_HOME$").trim();			
			if (domainsDir.trim().equals("")) {
				throw new PanelException(getResource("ConfigureWebLogic.Error.Title"), getResource("ConfigureWebLogic.Error.InvalidDirectory"));
			}
			String startFile = va.substitute("$WEBLOGIC_START_FILE$");
			String serviceFile = va.substitute("$WEBLOGIC_SERVICE_FILE$");
			String domain = va.substitute("$WEBLOGIC_DOMAIN$");
			String serverName = va.substitute("$WEBLOGIC_SERVER$");
			
			if (domain.trim().equals("") || serverName.trim().equals("")) {
				throw new PanelException(getResource("ConfigureWebLogic.Error.Title"), getResource("ConfigureWebLogic.Error.InvalidDirectory"));
			}
			
			if (!new File(wasHome).exists() || !new File(domainsDir).exists()) {
				throw new PanelException(getResource("ConfigureWebLogic.Error.Title"), getResource("ConfigureWebLogic.Error.InvalidDirectory"));
			}
			
			File weblogicHomeDir = new File(wasHome);
			if (!weblogicHomeDir.exists()) {
				throw new PanelException(getResource("ConfigureWebLogic.Error.Title"), getResource("ConfigureWebLogic.Error.InvalidDirectory"));
			}
			
			// The WebLogic home must contain weblogic.jar, matching the server/lib path set by
			// getWASHome.
			File weblogicJar = new File(weblogicHomeDir, "weblogic.jar");
			if (!weblogicJar.exists()) {
				throw new PanelException(getResource("ConfigureWebLogic.Error.Title"), getResource("ConfigureWebLogic.Error.InvalidDirectory"));
			}
			
			File domainDir = new File(domainsDir, domain);
			File configFile = new File(domainDir, "config.xml");
			// check the config directory if config.xml is not in the domain directory.
			if (!configFile.exists()) {
				configFile = new File(domainDir, "config" + File.separator + "config.xml");
				if (!configFile.exists()) {
					throw new PanelException(getResource("ConfigureWebLogic.Error.Title"), getResource("ConfigureWebLogic.Error.InvalidDirectory"));
				}
			}
			
			
			File f1 = null;
			// An empty start file name is treated as missing rather than resolved against the
			// working directory.
			if (!startFile.equals(""))
				f1 = new File(startFile);
			if (f1 == null || !f1.exists()) {
				throw new PanelException(getResource("ConfigureWebLogic.Error.Title"), getResource("ConfigureWebLogic.Error.InvalidStartFile"));
			}
			
			// WebLogic 10 has no service file.
			
			if (isWindows() && !"10".equals(wlServerVersion)) {
				f1 = null;
				if (!serviceFile.equals(""))
					f1 = new File(serviceFile);
				if (f1 == null || !f1.exists()) {
					throw new PanelException(getResource("ConfigureWebLogic.Error.Title"), getResource("ConfigureWebLogic.Error.InvalidServiceFile"));
				}
			}
			
			// Applications are deployed under the applications directory of the chosen domain.
			IAVariableStore.setVariable(va, "$APPS_DIR_ROOT$", new File(domainDir, "applications").toString());
			
			// Runs after the domain, server and domains directory checks above, because it reads
			// those variables to locate config.xml and the server's port.
			getPortNumber(va);
			// set the weblogic version
			String wlVersion = ConfigureWebLogicCommon.getWLVersion();
			if (wlVersion == null) {
				throw new PanelException(getResource("ConfigureWebLogic.Error.Title"), getResource("ConfigureWebLogic.Console.Error.calculate.version"));
			}
			IAVariableStore.setVariable(va, "$WAS_VERSION$", wlVersion);
		}
	}

	/**
	 * Returns the name of this panel.
	 */
	public String getName() {
		return "CONFIGURE_WEBLOGIC";
	}

	public void printUpgradeSummary(PrintWriter pw, VariableAccess va) {
			
		String domainsDir = va.substitute("$WAS_DOMAIN_HOME$").trim();
		String domainEnabled = va.substitute("$WEBLOGIC_DOMAIN_ENABLED$").trim();
		String startFile = va.substitute("$WEBLOGIC_START_FILE$");
		String serviceFile = va.substitute("$WEBLOGIC_SERVICE_FILE$");
		String domain = va.substitute("$WEBLOGIC_DOMAIN$");
		String server = va.substitute("$WEBLOGIC_SERVER$");
		String version = va.substitute("$WAS_VERSION$");

		
		// Only the exact value false, in any case, prints the disabled line; any other value
		// prints the full summary.
		if (domainEnabled.equalsIgnoreCase("false")) {
			pw.println("    " + LocaleResource.getResource("UpgradeSummary.WLDomainEnabled")); 
		} else {
		   printSummaryLine(pw, LocaleResource.getResource("UpgradeSummary.WebLogic.Version"),version, true);
			printSummaryLine(pw, LocaleResource.getResource("UpgradeSummary.WebLogic.DomainsDir"), domainsDir, true);
			printSummaryLine(pw, LocaleResource.getResource("UpgradeSummary.WebLogic.Domain"), domain, true);
			printSummaryLine(pw, LocaleResource.getResource("UpgradeSummary.WebLogic.Server"), server, true);
			printSummaryLine(pw, LocaleResource.getResource("UpgradeSummary.WebLogic.StartFile"), startFile, true);

			if (isWindows()){
				printSummaryLine(pw, LocaleResource.getResource("UpgradeSummary.WebLogic.ServiceFile"), serviceFile, true);
			}
		}
	}

	public void printPreInstallSummary(PrintWriter pw, VariableAccess va) {
		printUpgradeSummary(pw, va);
	}

	public boolean isSelected(VariableAccess va) {
		
		String s = va.substitute("$WAS$");
		// use case-sensitive
		if (s.indexOf("WebLogic") == -1)
			return false;
						
		return true;
	}
	
	private static String getTextValue(Element ele, String tagName) {
		String textVal = null;
		NodeList nl = ele.getElementsByTagName(tagName);
		if(nl != null && nl.getLength() > 0) {
			Element el = (Element)nl.item(0);
			// Takes the first child of the first matching element, which must exist; an empty
			// element raises a NullPointerException that is not caught by the callers' handlers
			// here.
			textVal = el.getFirstChild().getNodeValue(); 
		}
		
		return textVal;
	}
	
	/**
	 * Returns whatever version was last read from a config file, or null if none has been read or
	 * the last read failed.
	 */
	public static String getWLVersion() {
		return wlServerVersion;
	}
}
