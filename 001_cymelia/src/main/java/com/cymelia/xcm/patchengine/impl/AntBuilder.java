package com.cymelia.xcm.patchengine.impl;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * AntBuilder
 *
 */
public class AntBuilder {

    private ProjectHelper projectHelper = ProjectHelper.getProjectHelper();
    private Project project = null;

    /**
         * AntBuilder - loads the given Ant build file into a new project
         * 
         * @param fileName File
         */
    public AntBuilder(File fileName) {
        project = new Project();
        // ant.file is set before init and parse, so the build file can see its own absolute path
        // while it is parsed.
        project.setUserProperty("ant.file", fileName.getAbsolutePath());
        // call the init() method so that tasks methods are
        // all set up.
        project.init();
        // Registers the helper under the reference name Ant uses to find the helper during
        // parsing.
        project.addReference("ant.projectHelper", projectHelper);
        projectHelper.parse(project, fileName);
    }
    
    /**
         * runTarget
         * 
         * @param taskName String
         */
    public void runTarget(String taskName) {
        project.executeTarget(taskName);
        // Priority 2 is Ant's MSG_INFO level. This line is reached only if executeTarget returned
        // without throwing.
        project.log(String.format("Ant task [%s] completed successfully!", taskName), 2);
    }
}
