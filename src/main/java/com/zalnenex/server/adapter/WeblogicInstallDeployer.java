/*
 * Keeps a WebLogic domain configuration file in step with deployed applications by editing it as
 * plain text, one line at a time. doDeploy chooses the format from the WL_VERSION setting in
 * props. For a value starting with "10", it calls createEarFile, removes any matching
 * app-deployment block, and inserts a new block before </domain>. For any other value, it removes
 * matching Application sections and inserts an Application element with one WebAppComponent per
 * web app before </Domain>. Every register or unregister step reads the whole file as UTF-8 into
 * memory, closes it, and then overwrites the same file, so the steps must run one after another
 * and never overlap. getAppDir reads only the older Application format.
 */
package com.zalnenex.server.adapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class WeblogicInstallDeployer extends InstallDeployer {

   /**
    * Separator used to join the lines built up in memory; when the final file is written,
    * BufferedWriter.newLine emits the same platform separator.
    */
   private String lineSeparator = System.getProperty("line.separator");
   
   public WeblogicInstallDeployer(Hashtable settings) {
      super(settings);
   }

   /**
    * Replaces any existing registration of appFile with a fresh one, so deploying the same file
    * twice leaves a single entry.
    */
   protected void doDeploy(File appFile)
      throws WASAdapterException {

      try {
          String configPath = (String) props.get("configFile");
          String weblogicVersion = (String) props.get("WL_VERSION");

          // The web app list is used only by the pre-10 format; the version 10 path ignores it.
          Vector webAppFiles = searchForWebAppslocations(appFile);
          String appName = appFile.getName();
          
          // WL_VERSION must be set: a null value throws NullPointerException here, and the first
          // catch wraps it. Any value beginning with "10", such as "10.3", selects the
          // app-deployment format.
          if(weblogicVersion.startsWith("10"))
          {
              // The old entry is removed first, keyed by the absolute path, because that is the
              // value both formats store (the Path attribute or source-path). Otherwise a redeploy
              // would add a second entry. The config file is rewritten once by each of the two
              // calls.
              unRegisterAppWL10(new File(configPath), appFile.getAbsolutePath());
              registerAppWL10(new File(configPath), appName, appFile.getAbsolutePath(), webAppFiles, appFile);
          }
          else
          {
            unRegisterApp(new File(configPath), appFile.getAbsolutePath());
            registerApp(new File(configPath), appName, appFile.getAbsolutePath(), webAppFiles);
          }
      }
      catch(NullPointerException e){
        // Each catch in this class prints the class, file, method and line number of every stack
        // frame to standard output and then wraps the exception in a new WASAdapterException. A
        // WASAdapterException thrown by a helper is therefore wrapped a second time.
        StackTraceElement [] stackElements = e.getStackTrace();
        for(int i = 0; i < stackElements.length; i ++){
          System.out.println("class name=" + stackElements[i].getClassName());
          System.out.println("file name=" + stackElements[i].getFileName());
          System.out.println("method name=" + stackElements[i].getMethodName());
          System.out.println("line no=" + stackElements[i].getLineNumber());
        }
        throw new WASAdapterException(e);
      }
      catch(WASAdapterException e) {
        StackTraceElement [] stackElements = e.getStackTrace();
        for(int i = 0; i < stackElements.length; i ++){
          System.out.println("class name=" + stackElements[i].getClassName());
          System.out.println("file name=" + stackElements[i].getFileName());
          System.out.println("method name=" + stackElements[i].getMethodName());
          System.out.println("line no=" + stackElements[i].getLineNumber());
        }
        throw new WASAdapterException(e);
      }
      catch(Exception e){
        StackTraceElement [] stackElements = e.getStackTrace();
        for(int i = 0; i < stackElements.length; i ++){
          System.out.println("class name=" + stackElements[i].getClassName());
          System.out.println("file name=" + stackElements[i].getFileName());
          System.out.println("method name=" + stackElements[i].getMethodName());
          System.out.println("line no=" + stackElements[i].getLineNumber());
        }
        throw new WASAdapterException(e);
      }
   }

   /**
    * Errors are printed, then rethrown as a WASAdapterException.
    */
   protected void doUnDeploy(File appFile)
      throws WASAdapterException {

        try {
            String configPath = (String) props.get("configFile");
            // Undeploy matches by the file name, which registration stored as the Name attribute
            // or <name> element, whereas doDeploy removes by absolute path.
            String appName = appFile.getName();
            String weblogicVersion = (String) props.get("WL_VERSION");
            // The removal follows the config format that doDeploy wrote for this WL_VERSION.
            if(weblogicVersion != null && weblogicVersion.startsWith("10"))
              unRegisterAppWL10(new File(configPath), appName);
            else
              unRegisterApp(new File(configPath), appName);
        }
        catch(WASAdapterException e) {
          StackTraceElement [] stackElements = e.getStackTrace();
          for(int i = 0; i < stackElements.length; i ++){
            System.out.println("class name=" + stackElements[i].getClassName());
            System.out.println("file name=" + stackElements[i].getFileName());
            System.out.println("method name=" + stackElements[i].getMethodName());
            System.out.println("line no=" + stackElements[i].getLineNumber());
          }
          throw new WASAdapterException(e);
        }
        catch(Exception e){
          StackTraceElement [] stackElements = e.getStackTrace();
          for(int i = 0; i < stackElements.length; i ++){
            System.out.println("class name=" + stackElements[i].getClassName());
            System.out.println("file name=" + stackElements[i].getFileName());
            System.out.println("method name=" + stackElements[i].getMethodName());
            System.out.println("line no=" + stackElements[i].getLineNumber());
          }
          throw new WASAdapterException(e);
        }
   }

  /**
   * Returns the URI unchanged.
   */
  protected String normalizeUri(String uri) {
      return uri;
   }

   /**
    * Writes one pre-10 Application element for appPath into the config and then overwrites the
    * file with the result.
    */
   private void registerApp(File configFile, String appName, String appPath, Vector webAppFiles)
      throws WASAdapterException {

      BufferedReader br = null;
      BufferedWriter bw = null;
      try {
         // read in the existing config file
         FileInputStream fis = new FileInputStream(configFile);
         InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
         br = new BufferedReader(isr);
         StringWriter writer = new StringWriter();
         String line;
         // servername becomes the Targets value of every WebAppComponent written below.
         String servername = (String) props.get("servername");
         String wlversion = (String) props.get("WL_VERSION");

         // copy over lines, inserting the application config before the
         // </Domain> tag
         while((line = br.readLine()) != null) {
            // The match is case-sensitive and works per line, so the new block goes just before
            // every line that contains </Domain>. A file without that tag is written back
            // unchanged, with no error.
            if (line.indexOf("</Domain>") >= 0) {
               // write out the new application section
               writer.write(lineSeparator);
               writer.write(" <Application Deployed=\"true\" Name=\"" + appName + "\" Path=\"" + appPath + "\"");

               // versions above 6 get the TwoPhase property switched off
               if(wlversion != null){
                 try{
                   // The major version, such as 8 in "8" or "8.1", gives TwoPhase="false". A
                   // value that does not parse leaves the attribute out without any error.
                   if(Integer.parseInt(new StringTokenizer(wlversion, ".").nextToken()) > 6)
                   writer.write("  TwoPhase=\"false\"");
                 }catch(Exception ex){

                 }
               }
               writer.write(">" + lineSeparator);

               // An empty vector still produces an Application element, but one with no
               // WebAppComponent children.
               for(int i = 0; i < webAppFiles.size(); i ++)
               {
                 File webAppFile = (File)webAppFiles.elementAt(i);
                 String name = webAppFile.getName();
                 // Each web app path must start with appPath plus one separator. For example,
                 // appPath "/apps/shop" and web app "/apps/shop/web/store" give the URI
                 // "web/store". A shorter path makes substring throw, which the catch below wraps.
                 String webAppUri = webAppFile.getAbsolutePath().substring(appPath.length()+1).replace(File.separatorChar, '/');
                 writer.write("      <WebAppComponent Name=\"" + name + "\" Targets=\"" + servername + "\" URI=\"" + webAppUri + "\"/>" + lineSeparator);
               }
               
               writer.write("</Application>");
               writer.write(lineSeparator);

            }

            // The original line is written after the inserted block, so the closing domain tag
            // stays last.
            writer.write(line);
            writer.write(lineSeparator);
         }

         br.close();

         // The whole rewritten text is held in memory, and the input is closed before
         // FileOutputStream opens. Opening the output truncates the config file, so a failure
         // while reading leaves the file as it was.
         StringReader sr = new StringReader(writer.toString());
         BufferedReader reader = new BufferedReader(sr);
         writer.close();

         // write out the new config file
         FileOutputStream fos = new FileOutputStream(configFile);
         OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF-8");
         bw = new BufferedWriter(fw);

         // Copying line by line normalises line endings to the platform separator but keeps the
         // content as built above.
         while((line = reader.readLine()) != null) {
            bw.write(line);
            bw.newLine();
         }

         reader.close();
         bw.flush();
         bw.close();
      }
      catch(IOException e) {
        StackTraceElement [] stackElements = e.getStackTrace();
        for(int i = 0; i < stackElements.length; i ++){
          System.out.println("class name=" + stackElements[i].getClassName());
          System.out.println("file name=" + stackElements[i].getFileName());
          System.out.println("method name=" + stackElements[i].getMethodName());
          System.out.println("line no=" + stackElements[i].getLineNumber());
        }
        throw new WASAdapterException(e);
      }
      catch(Exception e){
        StackTraceElement [] stackElements = e.getStackTrace();
        for(int i = 0; i < stackElements.length; i ++){
          System.out.println("class name=" + stackElements[i].getClassName());
          System.out.println("file name=" + stackElements[i].getFileName());
          System.out.println("method name=" + stackElements[i].getMethodName());
          System.out.println("line no=" + stackElements[i].getLineNumber());
        }
        throw new WASAdapterException(e);
      }
      finally {
         // Closes the streams again for paths that left the try early. Closing a reader or writer
         // that is already closed has no effect here.
         try {
            if (br != null) br.close();
            if (bw != null) bw.close();
         } catch (IOException e) {
         }
      }
   }
   /**
    * Version 10 counterpart of registerApp: it builds the EAR and then writes an app-deployment
    * block; webAppFiles is not read.
    */
   private void registerAppWL10(File configFile, String appName, String appPath, Vector webAppFiles, File appFile)
      throws WASAdapterException {

      BufferedReader br = null;
      BufferedWriter bw = null;
      try {
       // zip the application into an EAR archive in the installable apps location
       String installableApps = (String) props.get("installableApps");
       // The EAR is created before the config is opened, so if createEarFile throws, the config
       // file is not touched. The installableApps setting names the directory it is given.
       createEarFile(appName, appFile, new File(installableApps));

         // read in the existing config file
         FileInputStream fis = new FileInputStream(configFile);
         InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
         br = new BufferedReader(isr);
         StringWriter writer = new StringWriter();
         String line;
         String servername = (String) props.get("servername");

         // copy over lines, inserting the application config before the
         // </domain> tag
         while((line = br.readLine()) != null) {
            // Lower-case closing tag of the version 10 config. As in registerApp, a block goes
            // before each matching line.
            if (line.indexOf("</domain>") >= 0) {
               // write out the new application section
               writer.write(lineSeparator);
               writer.write(" <app-deployment>" + lineSeparator);
               writer.write("<name>" +appName + "</name>" + lineSeparator);
               writer.write("<target>"+ servername+ "</target>" +  lineSeparator);
               writer.write("<module-type>ear</module-type>" + lineSeparator);
               // source-path holds the absolute application path, which is the value doDeploy
               // later passes to unRegisterAppWL10 to find this block again.
               writer.write("<source-path>" + appPath + "</source-path>"+ lineSeparator);
               // Every block gets the same fixed deployment order, 100, and a module type of ear.
               writer.write("<deployment-order>100</deployment-order>" + lineSeparator);               
               writer.write("<security-dd-model>CustomRoles</security-dd-model>" + lineSeparator);              
               writer.write("</app-deployment>" + lineSeparator);
              }

            writer.write(line);
            writer.write(lineSeparator);
         }

         br.close();

         StringReader sr = new StringReader(writer.toString());
         BufferedReader reader = new BufferedReader(sr);
         writer.close();

         // write out the new config file
         FileOutputStream fos = new FileOutputStream(configFile);
         OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF-8");
         bw = new BufferedWriter(fw);

         while((line = reader.readLine()) != null) {
            bw.write(line);
            bw.newLine();
         }

         reader.close();
         bw.flush();
         bw.close();
      }
      catch(IOException e) {
        StackTraceElement [] stackElements = e.getStackTrace();
        for(int i = 0; i < stackElements.length; i ++){
          System.out.println("class name=" + stackElements[i].getClassName());
          System.out.println("file name=" + stackElements[i].getFileName());
          System.out.println("method name=" + stackElements[i].getMethodName());
          System.out.println("line no=" + stackElements[i].getLineNumber());
        }
        throw new WASAdapterException(e);
      }
      catch(Exception e){
        StackTraceElement [] stackElements = e.getStackTrace();
        for(int i = 0; i < stackElements.length; i ++){
          System.out.println("class name=" + stackElements[i].getClassName());
          System.out.println("file name=" + stackElements[i].getFileName());
          System.out.println("method name=" + stackElements[i].getMethodName());
          System.out.println("line no=" + stackElements[i].getLineNumber());
        }
        throw new WASAdapterException(e);
      }
      finally {
         try {
            if (br != null) br.close();
            if (bw != null) bw.close();
         } catch (IOException e) {
         }
      }
   }

   /**
    * Removes each Application section whose start tag holds appName as a whole quoted value, such
    * as its Name or its Path.
    */
   private void unRegisterApp(File configFile, String appName)
      throws WASAdapterException {

      BufferedReader br = null;
      BufferedWriter bw = null;
      try {
         // read in the existing config file
         FileInputStream fis = new FileInputStream(configFile);
         InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
         br = new BufferedReader(isr);
         StringWriter writer = new StringWriter();
         String line;
         // While null, the scan is outside any Application section. Otherwise it holds the lines
         // of the current section so far, each ending in a separator, until the closing tag
         // decides whether they are kept.
         String multiline = null;

         // scan for the application section and remove
         while((line = br.readLine()) != null) {
            if (multiline == null) {
               if (line.indexOf("<Application ") >= 0) {
                  // possible start tag for application - start buffering lines
                  multiline = line + lineSeparator;
                  // A section whose start and end tags share one line is decided at once instead
                  // of being buffered.
                  if (line.indexOf("</Application>") >= 0) {
                     // un-buffer and clear
                     if (!namesApp(multiline, appName))
                        writer.write(multiline);
                     multiline = null;
                  }
               }
               else {
                  // not the start, simply copy the line
                  writer.write(line);
                  writer.write(lineSeparator);
               }
            }
            else if (line.indexOf("</Application>") >= 0) {
               // un-buffer and clear
               multiline += line;
               multiline = multiline + lineSeparator;
               // A kept section is written back exactly as it was read; a matching one is dropped
               // whole. For example, appName "/apps/shop" removes Path="/apps/shop" but not
               // Path="/apps/shop2", because the quotes must match too.
               if (!namesApp(multiline, appName))
                  writer.write(multiline);
               multiline = null;
            }
            else {
               // not the end, keep buffering
               multiline += line;
               multiline += lineSeparator;
            }
         }

         br.close();

         // now dump to an in-memory reader
         StringReader sr = new StringReader(writer.toString());
         BufferedReader reader = new BufferedReader(sr);
         writer.close();

         // write out the new config file
         FileOutputStream fos = new FileOutputStream(configFile);
         OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF-8");
         bw = new BufferedWriter(fw);

         while((line = reader.readLine()) != null) {
            bw.write(line);
            bw.newLine();
         }

         reader.close();
         bw.flush();
         bw.close();
      }
      catch(IOException e) {
        StackTraceElement [] stackElements = e.getStackTrace();
        for(int i = 0; i < stackElements.length; i ++){
          System.out.println("class name=" + stackElements[i].getClassName());
          System.out.println("file name=" + stackElements[i].getFileName());
          System.out.println("method name=" + stackElements[i].getMethodName());
          System.out.println("line no=" + stackElements[i].getLineNumber());
        }
        throw new WASAdapterException(e);
      }
      catch(Exception e){
        StackTraceElement [] stackElements = e.getStackTrace();
        for(int i = 0; i < stackElements.length; i ++){
          System.out.println("class name=" + stackElements[i].getClassName());
          System.out.println("file name=" + stackElements[i].getFileName());
          System.out.println("method name=" + stackElements[i].getMethodName());
          System.out.println("line no=" + stackElements[i].getLineNumber());
        }
        throw new WASAdapterException(e);
      }
      finally {
         try {
            if (br != null) br.close();
            if (bw != null) bw.close();
         } catch (IOException e) {
         }
      }
   }

   /**
    * Removes each app-deployment block whose name or source-path equals appName and writes every
    * other line back unchanged, using the same read-then-overwrite order as unRegisterApp.
    */
   private void unRegisterAppWL10(File configFile, String appName)
      throws WASAdapterException {

      BufferedReader br = null;
      BufferedWriter bw = null;
      try {
         // read in the existing config file
         FileInputStream fis = new FileInputStream(configFile);
         InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
         br = new BufferedReader(isr);
         StringWriter writer = new StringWriter();
         String line;
         String multiline = null;

         // scan for the application section and remove
         while((line = br.readLine()) != null) {
            if (multiline == null) {
               if (line.indexOf("<app-deployment>") >= 0) {
                  // possible start tag for application - start buffering lines
                  multiline = line + lineSeparator;
               }
               else {
                  // not the start, simply copy the line
                  writer.write(line);
                  writer.write(lineSeparator);
               }
            }
            else if (line.indexOf("</app-deployment>") >= 0) {
               // un-buffer and clear
               multiline += line;
               multiline = multiline + lineSeparator;
               // appName must be the whole name or source-path of the entry.
               if (multiline.indexOf("<name>" + appName + "</name>") < 0 && multiline.indexOf("<source-path>" + appName + "</source-path>") < 0)
                  writer.write(multiline);
               multiline = null;
            }
            else {
               // not the end, keep buffering
               multiline += line;
               multiline += lineSeparator;
            }
         }

         br.close();

         // now dump to an in-memory reader
         StringReader sr = new StringReader(writer.toString());
         BufferedReader reader = new BufferedReader(sr);
         writer.close();

         // write out the new config file
         FileOutputStream fos = new FileOutputStream(configFile);
         OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF-8");
         bw = new BufferedWriter(fw);

         while((line = reader.readLine()) != null) {
            bw.write(line);
            bw.newLine();
         }

         reader.close();
         bw.flush();
         bw.close();
      }
      catch(IOException e) {
        StackTraceElement [] stackElements = e.getStackTrace();
        for(int i = 0; i < stackElements.length; i ++){
          System.out.println("class name=" + stackElements[i].getClassName());
          System.out.println("file name=" + stackElements[i].getFileName());
          System.out.println("method name=" + stackElements[i].getMethodName());
          System.out.println("line no=" + stackElements[i].getLineNumber());
        }
        throw new WASAdapterException(e);
      }
      catch(Exception e){
        StackTraceElement [] stackElements = e.getStackTrace();
        for(int i = 0; i < stackElements.length; i ++){
          System.out.println("class name=" + stackElements[i].getClassName());
          System.out.println("file name=" + stackElements[i].getFileName());
          System.out.println("method name=" + stackElements[i].getMethodName());
          System.out.println("line no=" + stackElements[i].getLineNumber());
        }
        throw new WASAdapterException(e);
      }
      finally {
         try {
            if (br != null) br.close();
            if (bw != null) bw.close();
         } catch (IOException e) {
         }
      }
   }
   
   
   
      /**
       * Returns the directory of the first Application section named by appName, or null if
       * there is none or if any exception occurs.
       */
      private File getAppDir(File configFile, String appName) {

      String appDirName = null;

      BufferedReader br = null;
      try {
         // read in the existing config file
         FileInputStream fis = new FileInputStream(configFile);
         InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
         br = new BufferedReader(isr);
         String line;
         String multiline = null;

         // When the scan stops on a match, multiline still holds that section; the reset at the
         // end of the branch is skipped by the break.
         boolean found = false;

         // scan for the application section
         while((line = br.readLine()) != null) {
            if (multiline == null) {
               if (line.indexOf("<Application ") >= 0) {
                  // possible start tag for application - start buffering lines
                  multiline = line + lineSeparator;
                  // Unlike unRegisterApp, this scan also treats "/>" as the end of a section, so a
                  // self-closing Application element is examined on its own line.
                  if (line.indexOf("</Application>") >= 0 || line.indexOf("/>") >= 0) {
                     // section ends here - check whether it is the application
                     if (namesApp(multiline, appName)) {
                        found = true;
                        break;
                     }
                  }
               }
            }
            else if (line.indexOf("</Application>") >= 0 || line.indexOf("/>") >= 0) {
               // end of the section - check whether it is the application
               multiline += line;
               multiline = multiline + lineSeparator;
               if (namesApp(multiline, appName)) {
                  found = true;
                  break;
               }

               multiline = null;
            }
            else {
               // not the end, keep buffering
               multiline += line;
               multiline += lineSeparator;
            }
         }

         br.close();

         if (found == true) {
            // pick the quoted value that contains the name and exists on disk
            StringTokenizer st = new StringTokenizer(multiline, "\"");
            while(st.hasMoreElements()) {
               String quotedValue = (String)st.nextElement();
               // indexOf must be greater than 0, so a value that begins with appName is skipped.
               // With appName "shop", the Name value "shop" (index 0) is passed over, and
               // "/apps/shop" (index 6) is picked if that path exists on disk.
               if (quotedValue.indexOf(appName) > 0 && new File(quotedValue).exists()) {
                  appDirName = quotedValue;
                  break;
               }
            }
         }
      }
      catch(Exception e) {
      }
      finally {
         try {
            if (br != null) br.close();
         } catch (IOException e) {
         }
      }

      // A matched section with no qualifying quoted value also ends up here and returns null.
      if (appDirName == null)
         return null;

      return new File(appDirName);
   }
   
   /**
    * Whether the start tag of an Application section holds appName as a whole quoted value.
    */
   private boolean namesApp(String section, String appName) {
      // Only the text before the first ">" is searched, so child elements never count. For
      // example, appName "shop" matches Name="shop" but not Name="shop2". A section with no ">"
      // makes substring throw, which the callers' catches handle.
      return section.substring(0, section.indexOf(">")).indexOf("\"" + appName + "\"") >= 0;
   }

   /**
    * Looks up the directory using the configFile setting. That setting must be present, because
    * new File with a null path throws NullPointerException here, outside the inner method's catch.
    */
   public File getAppDir(String appName) {
      String configPath = (String) props.get("configFile");
      return getAppDir(new File(configPath), appName);
   }
   
}
