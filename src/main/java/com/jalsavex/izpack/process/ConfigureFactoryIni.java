/*
 * Builds the list of factory.ini keys the installer fills in and passes it, with the target file,
 * to the inherited updateIni after loading the temporary copy into the shared ini object. The file
 * lives in the "config" subdirectory of the APPDATA_PATH variable.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConfigureFactoryIni extends ProcessConfigIniFileHelper {

    @Override
    protected String getConfigDir() {
        return idata.getVariable("APPDATA_PATH");
    }

    @Override
    protected String getConfigFilename() {
        return "factory.ini";
    }

    @Override
    protected String getConfigSubDir() {
        return "config";
    }

    @Override
    protected void process(File factoryIni, File factoryTmpIni ) throws Exception {
        ini.load(factoryTmpIni);
        updateIni(factoryIni, getSetupVars());
    }

    /**
     * Returns 4 keys when installMode is "update" and 18 otherwise. Only a fresh install passes on
     * the mail, SMTP and database keys; an update passes just the path and Java keys.
     */
    protected List<String> getSetupVars() {
        ArrayList<String> setupVars = new ArrayList<String>();

        setupVars.add("spooler.html_dir");
        setupVars.add("spooler.mail_queue_dir");
        setupVars.add("java.class_path");
        setupVars.add("java.options");

        if (installMode.equals("update")) {
          return setupVars;
        }
        
        setupVars.add("spooler.mail_on_error");
        setupVars.add("spooler.mail_on_warning");
        setupVars.add("spooler.mail_on_success");
        setupVars.add("spooler.log_mail_from");
        setupVars.add("spooler.log_mail_to");
        setupVars.add("spooler.log_mail_cc");
        setupVars.add("spooler.log_mail_bcc");
        setupVars.add("spooler.smtp");
        setupVars.add("spooler.db");
        setupVars.add("spooler.db_class");
        setupVars.add("spooler.need_db");
        setupVars.add("smtp.mail.smtp.user");
        setupVars.add("smtp.mail.smtp.password");
        setupVars.add("smtp.mail.smtp.port");
        return setupVars;
    }
	  
	  /**
	   * The first argument sets both APPDATA_PATH and the install path on a local
	   * AutomatedInstallData. It is then overwritten with "-t" before the whole array goes to run
	   * with a null first argument.
	   */
	  public static void main(String[] args) throws Exception {
	      AutomatedInstallData idata = new AutomatedInstallData();
	      idata.setVariable("APPDATA_PATH", args[0]);
	      idata.setInstallPath(args[0]);
	      args[0] = "-t";
	      new ConfigureFactoryIni().run(null,args);
	  }

}
