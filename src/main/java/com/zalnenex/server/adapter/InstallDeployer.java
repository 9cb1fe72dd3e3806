/*
 * Base of the application server deployers. It keeps the settings table, and its deploy and
 * undeploy methods forward to the subclass's doDeploy and doUnDeploy. It also gives subclasses two
 * helpers for an exploded application folder: finding the web application folders in it, and
 * packing the whole folder into an .ear archive.
 */
package com.zalnenex.server.adapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Deploys an exploded application folder to an application server, as its settings say.
 */
public abstract class InstallDeployer {

   /**
    * The caller's table itself, not a copy, so later changes by the caller are seen here.
    */
   protected Hashtable props;

   public InstallDeployer(Hashtable settings) {
      props = settings;
   }

   public void deploy(File appFile) throws WASAdapterException {
      doDeploy(appFile);
   }

   public void undeploy(File appFile) throws WASAdapterException {
      doUnDeploy(appFile);
   }

   protected abstract void doDeploy(File appFile) throws WASAdapterException;

   protected abstract void doUnDeploy(File appFile) throws WASAdapterException;

   /**
    * Returns every folder below appFile (not appFile itself) that holds a WEB-INF folder, sorted
    * by path.
    */
   protected Vector searchForWebAppslocations(File appFile) {
      Vector webApps = new Vector();
      addWebApps(appFile, webApps);
      // File sorts by abstract path, and that order depends on the system, for example ignoring
      // case on Windows.
      Collections.sort(webApps);
      return webApps;
   }

   private void addWebApps(File dir, Vector webApps) {
      // listFiles returns null for a file or an unreadable folder, and such a folder adds nothing.
      File[] files = dir.listFiles();
      if (files == null)
         return;
      for (int i = 0; i < files.length; i++) {
         if (!files[i].isDirectory())
            continue;
         if (new File(files[i], "WEB-INF").isDirectory())
            webApps.add(files[i]);
         // The search goes on inside a folder that was found, so web applications nested in
         // another are listed too.
         addWebApps(files[i], webApps);
      }
   }

   /**
    * Zips every file under appFile, with paths relative to it, into dir/appName.ear.
    */
   protected void createEarFile(String appName, File appFile, File dir) throws IOException {
      // The target folder may not exist yet; an existing .ear of the same name is overwritten.
      dir.mkdirs();
      ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, appName + ".ear")));
      try {
         addToEar(zip, appFile, "");
      } finally {
         zip.close();
      }
   }

   private void addToEar(ZipOutputStream zip, File dir, String prefix) throws IOException {
      File[] files = dir.listFiles();
      for (int i = 0; i < files.length; i++) {
         // Entry names always use "/" as the separator, as zip entries need, whatever the platform
         // uses.
         String name = prefix + files[i].getName();
         if (files[i].isDirectory()) {
            // Folders get no entry of their own, so an empty folder leaves nothing in the archive.
            addToEar(zip, files[i], name + "/");
            continue;
         }
         zip.putNextEntry(new ZipEntry(name));
         InputStream in = new FileInputStream(files[i]);
         try {
            in.transferTo(zip);
         } finally {
            in.close();
         }
         zip.closeEntry();
      }
   }
}
