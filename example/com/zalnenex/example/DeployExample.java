package com.zalnenex.example;

import com.zalnenex.server.adapter.WeblogicInstallDeployer;

import java.io.File;

/**
 * Deploys or undeploys an exploded application folder in a WebLogic domain's config.xml, as the
 * settings say (configFile, WL_VERSION, servername, installableApps), then prints the folder that
 * getAppDir finds for the application.
 * Usage: DeployExample settings.properties deploy|undeploy APP_DIR
 */
public class DeployExample
{
    /**
     * Any second argument other than exactly "deploy" undeploys; args[0] is the settings file and
     * args[2] the application folder.
     */
    public static void main(String[] args) throws Exception
    {
        WeblogicInstallDeployer deployer = new WeblogicInstallDeployer(InstallerExample.load(args[0]));
        File app = new File(args[2]).getAbsoluteFile();
        if (args[1].equals("deploy"))
            deployer.deploy(app);
        else
            deployer.undeploy(app);
        // getAppDir is asked by the folder's name, not its path.
        System.out.println("getAppDir(" + app.getName() + ") = " + deployer.getAppDir(app.getName()));
    }
}
