/*
 * Drives an Ant build file to carry out installer steps. Construction loads and parses the build
 * file into a single Ant Project. Each public method then runs one or more named targets on that
 * same project. Multi-step operations pass an ordered list to runTasks, which runs the targets one
 * at a time through runTarget, so a failing target stops the rest of the list.
 */
package com.cymelia.xcm.falcon.installer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class AntFalconBuilder {
    private static final Logger logger = Logger.getLogger(AntFalconBuilder.class.getName());
    private static final String NAME = "build.xml";
    /**
     * Read once when the class is initialized, so the default build file location follows the
     * working directory at that moment and not any later change to user.dir.
     */
    static final String INSTALL_DIR = System.getProperty("user.dir");
    private static final String FULL_PATH = INSTALL_DIR + File.separator
            + NAME;
    
    private ProjectHelper projectHelper = ProjectHelper.getProjectHelper();
    private Project project = new Project();
    
    /**
     * Setting ant.file and calling init before parse lets the build file resolve its own location
     * and the standard Ant properties. Because parsing happens here, a missing or malformed build
     * file fails construction rather than a later target call.
     */
    public AntFalconBuilder() {
        File buildFile = new File(FULL_PATH);
        project.setUserProperty("ant.file" , buildFile.getAbsolutePath() );
        project.init();
        project.addReference("ant.projectHelper", projectHelper);
        projectHelper.parse(project, buildFile);
    }
    
    public AntFalconBuilder(File buildFile) {
       project.setUserProperty("ant.file" , buildFile.getAbsolutePath());
       project.init();
       project.addReference("ant.projectHelper", projectHelper);
       projectHelper.parse(project, buildFile);
    }
    
    /**
     * Runs the full installation in dependency order: configuration is parsed first, the database
     * is dropped and recreated before loading, and each service is started only after it is
     * installed.
     */
    public void install() {
        List<String> targets = new ArrayList<String>();
        targets.add("parse_config");
        targets.add("drop_database");
        targets.add("create_database");
        targets.add("load_database_installer");
        targets.add("falcon_install_mode");
        targets.add("config_server");
        targets.add("install_idol");
        targets.add("start_idol");
        targets.add("install_tomcat");
        targets.add("startFalcon");
        runTasks(targets);
    }
    
    public void installIISBridge() {
        runTarget("install_bridge");
    }
    
    public void stopIIS() {
        runTarget("stop_iis");
    }
    
    public void startIIS() {
        runTarget("start_iis");
    }
    
    public void parseConfig() {
        List<String> targets = new ArrayList<String>();
        targets.add("parse_config");
        runTasks(targets);
    }
    
    /**
     * Example: loadDatabase(true, false) runs create_database then load_database_installer. The
     * load target always runs, and a requested drop comes before the create.
     */
    public void loadDatabase(boolean createDatabase, boolean dropIfDBExists) {
        List<String> targets = new ArrayList<String>();
        if(dropIfDBExists)
            targets.add("drop_database");
        if(createDatabase)
            targets.add("create_database");
        targets.add("load_database_installer");
        runTasks(targets);
    }
    
    public void configureServer() {
        List<String> targets = new ArrayList<String>();
        targets.add("falcon_install_mode");
        targets.add("config_jdbc");
        targets.add("config_server");
        runTasks(targets);
    }
    
    public void installIDOL() {
        runTarget("install_idol");  
    }
    
    public void startIDOL() {
        runTarget("start_idol");  
    }

    public void installSolr() {
        runTarget("install_solr");
    }
    
    public void startSolr() {
        runTarget("start_solr");
    }
    
    public void configureSolr() {
        runTarget("install_solr_config");
        runTarget("install_solr_coll");
    }
    
    public void installFalcon() {
        runTarget("install_tomcat");  
    }
    
    public void startFalcon() {
        runTarget("startFalcon");
    }
    
    public void stopFalcon() {
        runTarget("stopFalcon");
    }
    
    public void stopSolr() {
        runTarget("stop_solr");
    }
    
    private void runTasks(List<String> taskNames) { 
        for(String taskname : taskNames){
            runTarget(taskname);
        }
    }
    
    /**
     * executeTarget also runs the target's declared dependencies on every call, so separate calls
     * may repeat a shared dependency. A failing target throws out of executeTarget, so the success
     * message is logged only when the target completes.
     */
    public void runTarget(String targetName) {
        project.executeTarget(targetName);
        project.log(String.format("Ant task [%s] completed successfully!", targetName), Project.MSG_INFO);
    }
}
