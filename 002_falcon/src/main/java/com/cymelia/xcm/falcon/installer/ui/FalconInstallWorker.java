/*
 * Runs the whole installation on a SwingWorker background thread, in a fixed order of steps. It
 * reads the license to pick a search server, updates the configuration and optionally walks the
 * user through manual web server setup. It then installs the database, server, search engine,
 * application, web server, ingested objects, scan services, document viewer, second application
 * and an optional patch, and finally deletes sensitive files. Each step sends status text through
 * publish, which process appends to the shared displayPane, and advances setProgress. Long steps
 * run on a single-thread executor that the worker polls every five seconds. doInBackground returns
 * a status code, and done turns it, plus the addLineOnError and showLogFileInfo flags, into the
 * final summary; setDisplayComponent must run before anything is published.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.jgoodies.common.base.SystemUtils;
import com.cymelia.xcm.falcon.installer.AntFalconBuilder;
import com.cymelia.xcm.falcon.installer.FalconInstallerIngest;
import com.cymelia.xcm.falcon.installer.config.ConfigurationManager;
import com.cymelia.xcm.falcon.installer.config.FalconInstallerConfig;
import com.cymelia.xcm.falcon.installer.config.LDAPConfig;
import com.cymelia.xcm.falcon.installer.config.OSSpecificPropertyHelper;
import com.cymelia.xcm.falcon.installer.config.SearchServer;
import com.cymelia.xcm.falcon.installer.config.TomcatConfig;
import com.cymelia.xcm.falcon.installer.silent.FalconSilentInstallManager;
import com.cymelia.xcm.falcon.installer.util.FalconInstallException;
import com.cymelia.xcm.falcon.installer.util.FalconInstallHelper;
import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;
import com.cymelia.xcm.falcon.installer.util.InstallerConstants;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTML;

/**
 * The Integer result carries one of the status codes SUCCESS, ABORTED or FAILED. The String chunks
 * are status text that process appends to the display pane.
 */
public class FalconInstallWorker extends SwingWorker<Integer, String>
{
    /**
     * The GUI whose finish and launch buttons done enables once the run ends.
     */
    @Inject
    private FalconGUIInstaller falconInstaller;
    
    /**
     * Carries out most system-level work: web server control, port and service checks, installers,
     * file deletion.
     */
    @Inject
    private FalconInstallHelper installHelper;

    /**
     * Source of the LDAP/web server, Tomcat, database, license and PrizmDoc settings read
     * throughout the run.
     */
    @Inject
    private FalconInstallerConfig fiConfig;

    /**
     * Resolves message keys to display text. Several keys are built at run time from the web
     * server type name, so a new WebServerType constant needs matching keys.
     */
    @Inject
    private ResourceManager rm;

    @Inject
    private Logger logger;

    /**
     * Return code of doInBackground. done switches on it, and any value other than SUCCESS or
     * ABORTED falls into the failure branch.
     */
    private static final int SUCCESS = 0;

    private static final int ABORTED = -1;

    private static final int FAILED = -2;

    /**
     * Tomcat startup limit in milliseconds: 300000 ms is 5 minutes.
     */
    private static final int FIVE_MINUTES = 300000;

    /**
     * Time limit in milliseconds for the search service startup polls: 120000 ms is 2 minutes.
     */
    private static final int TWO_MINUTES = 120000;

    /**
     * Pause between startup polls, in milliseconds.
     */
    private static final int THREE_SECONDS = 3000;

    /**
     * Set just before steps whose status text is published without a trailing newline. If such a
     * step fails, done adds an extra newline so the error starts on its own line. It is cleared
     * only when the run succeeds.
     */
    private boolean addLineOnError = false;

    /**
     * Set when a search service misses its startup window, or when the web server is found not
     * running at the end. done then adds a pointer to the installer log.
     */
    private boolean showLogFileInfo = false;

    /**
     * Value of the license element fullTextSearch. It is passed to every FalconInstallerIngest the
     * wait methods create.
     */
    private boolean enableFullTextSearch = false;

    /**
     * Target of every append and hyperlink. Its mouse listeners are installed by
     * setDisplayComponent.
     */
    private JTextPane displayPane;
    
    /**
     * Stays null when full text search is disabled, and then every search server step below is
     * skipped.
     */
    private SearchServer searchServer = null;

    /**
     * Runs off the event thread. Any failure is caught, logged and shown in a dialog, and FAILED
     * is returned. A FalconInstallException gets its own error message; anything else gets a
     * generic one.
     */
    @Override
    public Integer doInBackground()
    {
        try {

            /*
             * The search server type will be identified in the first step.
             * Search server type is necessary for the subsequent configurations.
             */            
            setSearchServer();
            
            // The search server was chosen just above and is handed to the configuration manager
            // before updateAll runs.
            ConfigurationManager configManager = ConfigurationManager.getInstance();
            installHelper.initConfigurationManager(configManager, searchServer);
            
            // Step 1: Update properties
            configManager.updateAll();

            // Web server type, host, port, home directory and auto-configuration flag all come
            // from this LDAP configuration.
            LDAPConfig ldapConfig  = fiConfig.getLdapConfig();
            
            LDAPConfig.WebServerType webServerType = ldapConfig.getWebServerType();
            
            // With auto-configuration off, the installer does not configure or start the web
            // server. The user must do both, and the loop below waits for that.
            if (!ldapConfig.isEnableAutoCfgForWebServer())
            {
                // Web server auto configuration was disabled. Manual settings needs to be applied.
                if (LDAPConfig.WebServerType.APACHE.equals(webServerType))
                {
                    // If the user cancels the manual Apache instructions, the run stops after the
                    // properties update but before any install step.
                    if (!performApacheSettingsManually())
                    {
                        return ABORTED;
                    }
                }
                
                // Ask user to startup the web server
                while (!FalconInstallerUtil.isWebServerRunning(webServerType, ldapConfig.getWebServerHost(), ldapConfig.getWebServerPort())){
                    // Stays -1 for a web server type other than APACHE or IIS. -1 is not OK_OPTION
                    // (0), so that case returns ABORTED on the first pass.
                    int response = -1;
                    switch (webServerType)
                    {
                        case APACHE :
                            response = JOptionPane.showConfirmDialog(null, rm.getMessage("apache.manual.config.apache.running"), rm.getMessage("apache.manual.config.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
                            break;
                        case IIS:
                            response = JOptionPane.showConfirmDialog(null, rm.getMessage("manual.config.iis.start"), rm.getMessage("manual.config.iis.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
                            break;
                    }
                    logger.log(Level.INFO, "Response..... " + response);
                    
                    // Only OK re-tests whether the server is now running, and the loop repeats
                    // until that test passes. Cancel or closing the dialog aborts.
                    if (response != JOptionPane.OK_OPTION){
                        return ABORTED;
                    } else {
                        continue;
                    }                    
                }
            }
            
            // Set context roots here after apache check
            installHelper.setContextRootForFalcon(fiConfig.getTomcatConfig().getFalconContextRoot());
            // The context roots come from the Tomcat configuration and are set only after the web
            // server check has passed.
            installHelper.setContextRootForConnectKey(fiConfig.getTomcatConfig().getConnectkeyContextRoot());

            // Status lines end in a newline. Lines for steps that are still running do not, so
            // dots and the result can follow on the same line.
            publish(rm.getMessage("message.configs.updated") + "\n");
            setProgress(5);

            // Step 2: VC Library (Only for Windows)
            if (SystemUtils.IS_OS_WINDOWS)
            {
                // Runs only on Windows, so on other systems progress jumps from 5 to 15.
                installHelper.installVCLibrary();
                publish(rm.getMessage("installation.status.vclib.success") + "\n");
                setProgress(10);
            }

            // Step 3: Parse properties
            AntFalconBuilder afb = new AntFalconBuilder();
            // One builder instance serves every later server step, and its configuration is parsed
            // before any of them.
            afb.parseConfig();
            publish(rm.getMessage("installation.status.parse.config.success") + "\n");
            setProgress(15);

            // Step 4: Load Database
            afb.loadDatabase(fiConfig.getDatabaseConfig().isCreateDatabase(), false);
            // The database is created only if the configuration asks for it; the flag goes
            // straight to loadDatabase.
            publish(rm.getMessage("installation.status.database.created") + "\n");
            setProgress(20);

            // Step 5: Configure Tomcat server
            afb.configureServer();
            // This step publishes no status line, only progress.
            setProgress(25);
            
            // Runs only when full text search is enabled. Without it, progress goes from 25
            // straight to 35.
            if (searchServer != null) {
                switch (searchServer) {
                    case IDOL: 
                        afb.installIDOL();
                        publish(rm.getMessage("installation.status.idol.installed") + "\n");
                        break;
                    case SOLR:
                        afb.installSolr();
                        publish(rm.getMessage("installation.status.solr.installed") + "\n");
                        break;                    
                }
                setProgress(30);
            }

            // Step 6: Install Falcon server
            afb.installFalcon();
            publish(rm.getMessage("installation.status.falcon.installed") + "\n");
            setProgress(35);

            // Step 7: Install IIS Bridge
            if(LDAPConfig.WebServerType.IIS.equals(webServerType)){                
                // The status text has no newline until the bridge install returns, so
                // addLineOnError is set in case it fails.
                addLineOnError = true;
                publish(rm.getMessage("installation.status.iis.bridge.installing"));
                afb.installIISBridge();
                setProgress(40);
                publish(rm.getMessage("installation.status.success") + "\n");
            }

            // Step 8: Start Search Service
            if (searchServer != null) {
                // Both branches publish a status without a newline, so addLineOnError guards a
                // failure here too.
                addLineOnError = true;
                switch (searchServer) {
                    case IDOL:
                        publish(rm.getMessage("installation.status.idol.starting"));
                        afb.startIDOL();
                        // The startup wait gives up after two minutes without failing the install;
                        // it only warns.
                        waitForIDOLStartup();
                        break;
                    case SOLR:
                        publish(rm.getMessage("installation.status.solr.starting"));
                        afb.startSolr();
                        waitForSolrStartup();
                        publish(rm.getMessage("installation.status.solr.configuring"));
                        // Solr is configured only after its startup wait has ended.
                        waitForSolrConfiguration(afb);
                        break;                    
                }
                setProgress(45);
            }

            // Step 9: Start Falcon Server
            publish(rm.getMessage("installation.status.falcon.starting"));
            // Fixed three second pause before the Falcon server is started.
            Thread.sleep(3000);
            
            afb.startFalcon();
            TomcatConfig tomcatConfig = fiConfig.getTomcatConfig();
            // Polls the Tomcat host and port. If the port is not in use within five minutes it
            // throws, and the run ends as FAILED.
            waitForTomcatStartup(tomcatConfig.getHostName(), tomcatConfig.getPort());
            
            publish(rm.getMessage("installation.status.success") + "\n");
            setProgress(50);

            // Step 10: Start Web Server
            if (!ldapConfig.isEnableAutoCfgForWebServer()){
                // In manual mode the web server was already confirmed running at the start, so
                // nothing is started here.
                logger.log(Level.INFO, "Web Server "+ webServerType.name().toLowerCase() + " control external");                
            } else {
                // The key is built from the type name: for example WebServerType.IIS gives
                // installation.status.iis.starting.
                publish(rm.getMessage("installation.status." + webServerType.name().toLowerCase() + ".starting"));
                installHelper.startupWebServer(webServerType, ldapConfig.getWebServerHome(),ldapConfig.getLINUXDist());
                installHelper.waitForWebServerStartup(ldapConfig);
                publish(rm.getMessage("installation.status.success") + "\n");            
                setProgress(55);
            }

            // Step 11: Install FalconEveryware Objects
            publish(rm.getMessage("installation.status.falcon.objects.installing"));
            // The ingest wait publishes only dots, so its success line is published here.
            waitForFalconObjectsInstallation();
            publish(rm.getMessage("installation.status.success") + "\n");
            setProgress(75);

            // Step 12: Install scan services
            publish(rm.getMessage("installation.status.scanservices.installing"));
            // The scan services wait publishes its own success line, so only the log receives this
            // text. Steps 13 and 14 follow the same pattern.
            waitForScanServices();
            logger.log(Level.INFO, rm.getMessage("license.status.success") + "\n");
            setProgress(80);

            // Step 13: Install PrizmDoc
            publish(rm.getMessage("installation.status.prizmdoc.install"));
            // Waits at most 450 seconds; after that the run goes on even if the PrizmDoc install
            // has not finished.
            waitForPrizmDocInstallation();
            logger.log(Level.INFO, rm.getMessage("installation.status.success") + "\n");
            setProgress(90);

            // Step 14: Install Falcon2
            publish(rm.getMessage("installation.status.falcon2.install"));
            // No progress update follows, so progress stays at 90 unless the patch step below
            // runs.
            waitForFalcon2Installation();
            logger.log(Level.INFO, rm.getMessage("installation.status.success") + "\n");

            // Step 15: Patch Installation
            if (FalconInstallerUtil.canPatch())
            {
                publish(rm.getMessage("installation.status.patch.installing"));
                // Patching stops the Falcon server, so it is started again and its port is awaited
                // a second time.
                waitForPatchInstall(afb);
                setProgress(100);

                // Start back Falcon
                afb.startFalcon();
                waitForTomcatStartup(tomcatConfig.getHostName(), tomcatConfig.getPort());
            }

            // Step 16: Delete sensitive xml files
            if (!InstallerConstants.DEVELOPMENT_MODE) {
                logger.log(Level.INFO, "Deleting sensitive files...");
                installHelper.deleteSensitiveXMLFiles();
            }

            // Reset this flag not to append 'New Line' again
            addLineOnError = false;

            return SUCCESS;
        }
        catch (FalconInstallException fie) {
            logger.log(Level.SEVERE, "Error while installing Falcon.", fie);
            JOptionPane.showMessageDialog(null, rm.getErrorMessage(fie), rm.getMessage("title.alert"), JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Throwable e) {
            logger.log(Level.SEVERE, "Unexpected error encountered while installing Falcon.", e);
            JOptionPane.showMessageDialog(null, rm.getMessage("error.unexpected"), rm.getMessage("title.alert"), JOptionPane.INFORMATION_MESSAGE);
        }

        // Reached only after one of the two catch blocks has run.
        return FAILED;
    }                       

    /**
     * Runs the OS-specific PrizmDoc installer on its own thread and polls it every 5 seconds. If
     * the OS is neither Windows nor Linux, success stays false and the task throws
     * installation.prizmdoc.failed, which is rethrown here as the unwrapped cause. If 90 polls
     * pass with no result, it only logs and returns normally, and the task is not cancelled.
     */
    private void waitForPrizmDocInstallation() throws Throwable
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<Void> futureResult = executor.submit(() ->
        {
            boolean success = false;
            if (SystemUtils.IS_OS_WINDOWS) {
                success = installHelper.installPrizmDocWindows(fiConfig.getPrizmDocConfig());
            }
            else if (SystemUtils.IS_OS_LINUX) {
                success = installHelper.installPrizmDocLinux(fiConfig.getPrizmDocConfig());
            }

            if (!success) {
                throw new FalconInstallException("installation.prizmdoc.failed");
            }

            return null;
        });

        // 90 polls of 5 seconds each give 450 seconds in total.
        int maxCount = 90; // wait for 90 * 5 = 450 seconds later break from loop.
        boolean installStatus = false;

        // Wait in a loop until Future.get returns in time
        while (maxCount > 0 && !installStatus)
        {
            try {
                futureResult.get(5, TimeUnit.SECONDS);

                logger.log(Level.INFO, "PrizmDoc client installation successful");
                publish(rm.getMessage("installation.status.success") + "\n");
                installStatus = true;
                break;
            }
            catch (TimeoutException e) {
                publish(".");
                logger.log(Level.INFO, "Still installing PrizmDoc...");
                --maxCount;
            }
            catch (InterruptedException ie) {
                logger.log(Level.SEVERE, "Error while installing PrizmDoc client", ie);
                throw ie;
            }
            catch (ExecutionException ee) {
                logger.log(Level.SEVERE, "Error while installing PrizmDoc client", ee);
                // Unwrapping the cause lets doInBackground catch a FalconInstallException and show
                // its specific message.
                throw ee.getCause();
            }        }

        if (!installStatus)
        {
            logger.log(Level.INFO, "PrizmDoc client installation failed due to timeout");
        }
    }

    /**
     * Runs on the event thread after doInBackground, and get() yields its status code. The finish
     * button is enabled first, whatever the result. On SUCCESS the web server is checked once
     * more, and even if it is not running the installed message and the URL link are still shown.
     */
    @Override
    protected void done()
    {
        try {
            falconInstaller.enableFinishButton();
            switch (get())
            {
                case SUCCESS :
                    LDAPConfig ldapConfig = fiConfig.getLdapConfig();                    
                    // Key built from the lowercase type name, matching the keys used in step 10.
                    append("\n" + rm.getMessage("installation.status." + ldapConfig.getWebServerType().name().toLowerCase() + ".starting"));
                    if(FalconInstallerUtil.isWebServerRunning(ldapConfig.getWebServerType(), ldapConfig.getWebServerHost(), ldapConfig.getWebServerPort())){
                        append(rm.getMessage("installation.status.success") + "\n");
                    } else {
                        showLogFileInfo = true;
                        append(rm.getMessage("installation.status.failed") + "\n", Color.RED);
                        append(rm.getMessage("installation.status." + ldapConfig.getWebServerType().name().toLowerCase() + ".startup.failed") + "\n");
                    }

                    // Also true if a search service startup timed out earlier in the run.
                    if (showLogFileInfo) {
                        append(rm.getMessage("installer.log.check", InstallerConstants.INSTALLER_LOG) + "\n", Color.RED);
                    }

                    // Bold, in dark green (RGB 0, 102, 0).
                    append("\n" + rm.getMessage("message.falcon.installed") + "\n\n", true, new Color(0, 102, 0));
                    append(rm.getMessage("message.falcon.url") + "\n\n");
                    String falconHome = installHelper.getFalconHomeURL();
                    // The link is clickable through TextClickListener, which runs the
                    // HyperLinkAction stored with the text.
                    appendHyperlink(falconHome);
                    append("\n\n");

                    // Now enable launch button too
                    falconInstaller.enableLaunchButton(falconHome);
                    break;
                case ABORTED :
                    logger.log(Level.INFO, "Falcon installation aborted.");
                    String errorMsg = "\n" + rm.getMessage("installation.status.falcon.aborted") + "\n";
                    // The extra newline applies when the abort came after a status line published
                    // without one.
                    append(addLineOnError ? "\n" + errorMsg : errorMsg, true, Color.RED);
                    break;
                default:
                    logger.log(Level.INFO, "Handling installation failure.");
                    String failureMsg = "\n" + rm.getMessage("error.falcon.install") + "\n";
                    append(addLineOnError ? "\n" + failureMsg : failureMsg, true, Color.RED);

                    // Points to the installer log when a search service startup timed out before
                    // the failure.
                    if (showLogFileInfo) {
                        append("\n" + rm.getMessage("installer.log.check", InstallerConstants.INSTALLER_LOG) + "\n", Color.RED);
                    }
            }
            
        }
        catch (InterruptedException | ExecutionException | FalconInstallException e)
        {
            logger.log(Level.SEVERE, "Unexpected error encountered while installing Falcon.", e);
            JOptionPane.showMessageDialog(null, rm.getMessage("error.unexpected"), rm.getMessage("title.alert"), JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error encountered while installing Falcon.", e);
            JOptionPane.showMessageDialog(null, rm.getMessage("error.unexpected"), rm.getMessage("title.alert"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Runs on the event thread with the chunks published since the last call. Each chunk is logged
     * and then appended in order.
     */
    @Override
    protected void process(List<String> logKeys)
    {
        for (String log : logKeys)
        {
            logger.log(Level.INFO, log);
            append(log);
        }
    }
    
    /**
     * The URL itself is used as the visible text.
     */
    public void appendHyperlink(String url)
    {
        appendHyperlink(url, url);
    }
    
    /**
     * The anchor is stored as a nested attribute set: the HTML.Tag.A key maps to a set whose HREF
     * holds a HyperLinkAction. Both mouse listeners read back this exact structure. The text is
     * styled blue, underlined Verdana and added at the end of the document.
     */
    public void appendHyperlink(String url, String text)
    {
        try 
        { 
            SimpleAttributeSet hrefAttr = new SimpleAttributeSet();
            hrefAttr.addAttribute(HTML.Attribute.HREF, new HyperLinkAction(url));                
            
            SimpleAttributeSet attrs = new SimpleAttributeSet(); 
            attrs.addAttribute(HTML.Tag.A, hrefAttr);
            StyleConstants.setFontFamily(attrs, "Verdana");
            StyleConstants.setForeground(attrs, Color.BLUE);
            StyleConstants.setUnderline(attrs, true);
            
            StyledDocument styledDoc = displayPane.getStyledDocument();
            styledDoc.insertString(styledDoc.getLength(), text, attrs);
        } 
        catch (BadLocationException ble) 
        { 
            logger.log(Level.WARNING, "Exception while adding hyperlink: ", ble);
        } 
    } 

    /**
     * Plain weight; colours are handled as in the three-argument form.
     */
    public void append(String text, Color... colors)
    {
        append(text, false, colors);
    }

    /**
     * Appends the text in Verdana at the end of the document. A single colour sets the foreground.
     * Exactly two colours set only the background, from the second one, so append(t, RED, YELLOW)
     * gives a yellow background with the default text colour. No colours, or three or more, apply
     * neither.
     */
    public void append(String text, boolean bold, Color... colors)
    {
        StyledDocument styledDoc = displayPane.getStyledDocument();
        SimpleAttributeSet attrs = new SimpleAttributeSet();

        StyleConstants.setFontFamily(attrs, "Verdana");
        StyleConstants.setBold(attrs, bold);

        if (colors != null)
        {
            if (colors.length == 1 && colors[0] != null)
            {
                StyleConstants.setForeground(attrs, colors[0]);
            }

            if (colors.length == 2 && colors[1] != null)
            {
                StyleConstants.setBackground(attrs, colors[1]);
            }
        }

        try {// Insert the text.
            styledDoc.insertString(styledDoc.getLength(), text, attrs);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Error while publishing the installation step in the textpane", e);
        }
    }

    /**
     * Shows a hand cursor over text that carries the anchor attribute set by appendHyperlink, and
     * the default cursor elsewhere.
     */
    private class TextMotionListener extends MouseInputAdapter {
        @Override
        public void mouseMoved(MouseEvent e) {
            StyledDocument styledDoc = displayPane.getStyledDocument(); 
            // viewToModel maps the mouse point to a document offset, and getCharacterElement
            // returns the text run containing it.
            Element elem = styledDoc.getCharacterElement(displayPane.viewToModel(e.getPoint())); 
            AttributeSet as = elem.getAttributes(); 
            if (as.getAttribute(HTML.Tag.A) != null) { 
                displayPane.setCursor(new Cursor(Cursor.HAND_CURSOR)); 
            } else { 
                displayPane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR)); 
            } 
        }
    } 

    /**
     * Runs the HyperLinkAction stored under the anchor's HREF when a link is clicked.
     */
    private class TextClickListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            StyledDocument styledDoc = displayPane.getStyledDocument(); 
            Element elem = styledDoc.getCharacterElement(displayPane.viewToModel(e.getPoint())); 
            AttributeSet as = elem.getAttributes(); 
            Object anchorAttr = as.getAttribute(HTML.Tag.A); 
            // The instanceof check guards the cast below: only an anchor built by appendHyperlink
            // is a SimpleAttributeSet holding the action.
            if (anchorAttr != null && anchorAttr instanceof SimpleAttributeSet) { 
                HyperLinkAction linkAction  = (HyperLinkAction) ((SimpleAttributeSet)anchorAttr).getAttribute(HTML.Attribute.HREF); 
                if (linkAction != null) { 
                    linkAction.execute(); 
                } 
            } 
        }
    } 

    /**
     * Each call adds another click listener and motion listener to the given pane.
     */
    public void setDisplayComponent(JTextPane displayPane)
    {
        this.displayPane = displayPane;
        this.displayPane.addMouseListener(new TextClickListener());
        this.displayPane.addMouseMotionListener(new TextMotionListener());
    }

    /**
     * Checks every 3 seconds whether the IDOL services run, for up to 120000 ms, which is roughly
     * 40 checks or fewer if each check is slow. A timeout does not throw: it sets showLogFileInfo
     * and appends a red warning.
     */
    private void waitForIDOLStartup() throws FalconInstallException
    {
        boolean success = false;

        Date startTime = new Date();
        while ( (new Date().getTime() - startTime.getTime()) < TWO_MINUTES)
        {
            success = installHelper.isIDOLServicesRunning();
            if ( !success )
            {
                publish(".");
                try {
                    Thread.sleep(THREE_SECONDS);
                }
                catch ( InterruptedException ignore ) {
                    logger.log(Level.WARNING, "Exception while waiting for IDOL services startup...", ignore);
                }
            }
            else
            {
                publish(rm.getMessage("installation.status.success") + "\n");
                break;
            }
        }

        if (!success)
        {
            showLogFileInfo = true;
            logger.log(Level.SEVERE, "IDOL services did not startup successfully within two minutes.");
            append( "\n" + rm.getMessage("installation.status.idol.startup.delay") + "\n", Color.RED);
        }
        else
        {
            logger.log(Level.SEVERE, "IDOL services started up successfully within two minutes");
        }
    }
    
    /**
     * Same polling as the IDOL wait, but for the Solr service: 3 second pauses within a two minute
     * window, and a red warning plus showLogFileInfo on timeout.
     */
    private void waitForSolrStartup() throws FalconInstallException
    {
        boolean success = false;

        Date startTime = new Date();
        while ( (new Date().getTime() - startTime.getTime()) < TWO_MINUTES)
        {
            success = installHelper.isSolrServiceRunning();
            if ( !success )
            {
                publish(".");
                try {
                    Thread.sleep(THREE_SECONDS);
                }
                catch ( InterruptedException ignore ) {
                    logger.log(Level.WARNING, "Exception while waiting for Solr service startup...", ignore);
                }
            }
            else
            {
                publish(rm.getMessage("installation.status.success") + "\n");
                break;
            }
        }

        if (!success)
        {
            showLogFileInfo = true;
            logger.log(Level.SEVERE, "Solr service did not startup successfully within two minutes.");
            append( "\n" + rm.getMessage("installation.status.solr.startup.delay") + "\n", Color.RED);
        }
        else
        {
            logger.log(Level.SEVERE, "Solr service started up successfully within two minutes");
        }
    }

    /**
     * Sleeps before each check, so the first port test happens after 3 seconds. It returns once
     * the port is in use and throws tomcat.startup.error once more than 300000 ms have passed.
     * IOException or InterruptedException from a check is logged and polling goes on.
     */
    private void waitForTomcatStartup(String tomcatHost, String tomcatPort) throws FalconInstallException
    {
        Date startTime = new Date();
        while (true)
        {
            try {
                Thread.sleep(THREE_SECONDS);

                boolean success = installHelper.isPortInUse(tomcatHost, tomcatPort);
                if ( success )
                {
                    // The logged time is the elapsed milliseconds since polling started.
                    logger.log(Level.INFO, "Tomcat started successfully(" + (new Date().getTime() - startTime.getTime()) + "ms)...listening in port number " + tomcatPort);
                    break;
                }

                if ( ( (new Date().getTime() - startTime.getTime()) > FIVE_MINUTES) )
                {
                    logger.log(Level.SEVERE, "Tomcat did not startup within five minutes");
                    throw new FalconInstallException("tomcat.startup.error");
                }

                publish(".");
            }
            catch (IOException | InterruptedException ignore) {
                logger.log(Level.WARNING, "Exception while waiting for tomcat startup...", ignore);
            }
        }
    }

    /**
     * Runs the scan services install on its own thread and publishes a dot for every 5 seconds
     * without a result. Unlike the PrizmDoc wait, it has no poll limit and waits as long as the
     * task runs. A failure is rethrown as its unwrapped cause.
     */
    private void waitForScanServices() throws Throwable
    {
        // Each wait method builds its own ingest object from the shared configuration and the
        // license flag.
        final FalconInstallerIngest fiIngest = new FalconInstallerIngest(fiConfig, enableFullTextSearch);

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<Void> futureResult = executor.submit(() -> {
            // Install ScanServices
            fiIngest.installScanServices();
            return null;
            });

        // Wait in a loop until Future.get returns in time
        while (true)
        {
            try {
                futureResult.get(5, TimeUnit.SECONDS);
                logger.log(Level.INFO, "Installed ScanServices successfully");
                publish(rm.getMessage("installation.status.success") + "\n");
                break;
            }
            catch (TimeoutException e) {
                publish(".");
                logger.log(Level.INFO, "Still installing ScanServices...");
            }
            catch (InterruptedException ie) {
                logger.log(Level.SEVERE, "Error while installing ScanServices.", ie);
                throw ie;
            }
            catch (ExecutionException ee) {
                logger.log(Level.SEVERE, "Error while installing ScanServices", ee);
                throw ee.getCause();
            }
        }
    }

    /**
     * Same unlimited 5 second polling as the scan services wait, around installFalcon2 on a fresh
     * ingest object.
     */
    private void waitForFalcon2Installation() throws Throwable
    {
        final FalconInstallerIngest fiIngest = new FalconInstallerIngest(fiConfig, enableFullTextSearch);

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<Void> futureResult = executor.submit(() -> {
            // Install Falcon2
            fiIngest.installFalcon2();
            return null;
            });

        // Wait in a loop until Future.get returns in time
        while (true)
        {
            try {
                futureResult.get(5, TimeUnit.SECONDS);
                logger.log(Level.INFO, "DocuShare Lyte installation successful");
                publish(rm.getMessage("installation.status.success") + "\n");
                break;
            }
            catch (TimeoutException e) {
                publish(".");
                logger.log(Level.INFO, "Still installing DocuShare Lyte...");
            }
            catch (InterruptedException ie) {
                logger.log(Level.SEVERE, "Error while installing DocuShare Lyte", ie);
                throw ie;
            }
            catch (ExecutionException ee) {
                logger.log(Level.SEVERE, "Error while installing DocuShare Lyte", ee);
                throw ee.getCause();
            }
        }
    }

    /**
     * Same unlimited 5 second polling around doIngest. Unlike the other waits it publishes no
     * success line; doInBackground does that.
     */
    private void waitForFalconObjectsInstallation() throws Throwable
    {
        final FalconInstallerIngest fiIngest = new FalconInstallerIngest(fiConfig, enableFullTextSearch);

        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<Void> futureResult = executor.submit(() -> {
            // Install Everyware Objects
            fiIngest.doIngest();
            return null;
            });

        // Wait in a loop until Future.get returns in time
        while (true)
        {
            try {
                futureResult.get(5, TimeUnit.SECONDS);
                logger.log(Level.INFO, "Falcon objects installed successfully");
                break;
            }
            catch (TimeoutException e) {
                publish(".");
                logger.log(Level.INFO, "Still installing Falcon objects...");
            }
            catch (InterruptedException ie) {
                logger.log(Level.SEVERE, "Error while installing Falcon objects.", ie);
                throw ie;
            }
            catch (ExecutionException ee) {
                logger.log(Level.SEVERE, "Error while installing Falcon objects.", ee);
                throw ee.getCause();
            }
        }
    }
    
    /**
     * Runs configureSolr on the caller's builder on a separate thread, with unlimited 5 second
     * polling. Failures are rethrown as their cause.
     */
    private void waitForSolrConfiguration(final AntFalconBuilder afb) throws Throwable
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<Void> futureResult = executor.submit(() -> {
            // Configure Solr
            afb.configureSolr();
            return null;
            });

        // Wait in a loop until Future.get returns in time
        while (true)
        {
            try {
                futureResult.get(5, TimeUnit.SECONDS);
                logger.log(Level.INFO, "Configured Solr successfully");
                publish(rm.getMessage("installation.status.success") + "\n");
                break;
            }
            catch (TimeoutException e) {
                publish(".");
                logger.log(Level.INFO, "Still configuring Solr...");
            }
            catch (InterruptedException ie) {
                logger.log(Level.SEVERE, "Error while configuring Solr.", ie);
                throw ie;
            }
            catch (ExecutionException ee) {
                logger.log(Level.SEVERE, "Error while configuring Solr.", ee);
                throw ee.getCause();
            }
        }
    }
    
    /**
     * Builds the text from the intro message, the generated Apache instructions and the closing
     * message. It shows them read-only and word-wrapped in a 500 by 300 scroll pane inside an
     * OK/Cancel dialog. Returns true only for OK.
     */
    public boolean performApacheSettingsManually() throws IOException
    {
        StringBuilder message = new StringBuilder();

        logger.log(Level.INFO, rm.getMessage("apache.manual.config.intro"));
        message.append(rm.getMessage("apache.manual.config.intro"));

        String instructions = installHelper.generateManualInstructionsForApache();
        message.append(instructions);
        logger.log(Level.INFO, instructions);

        message.append(rm.getMessage("apache.manual.config.end"));

        // Overwritten by the dialog result below.
        int response = JOptionPane.NO_OPTION;
        JTextArea textArea = new JTextArea(message.toString());
        textArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(textArea);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        scrollPane.setPreferredSize(new Dimension(500, 300));

        response = JOptionPane.showConfirmDialog(null, scrollPane, rm.getMessage("apache.manual.config.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE); 

        return response == JOptionPane.OK_OPTION;

    }
   
    /**
     * The license element fullTextSearch decides whether a search server is needed. If it is
     * enabled and none is found, the FalconInstallException is rethrown and the install fails. If
     * it is disabled, both bundled search server folders are deleted. Any other exception is only
     * logged, so the run continues with whatever values were set before the failure, by default no
     * search server.
     */
    private void setSearchServer() throws FalconInstallException
    {     
        try {
            enableFullTextSearch = installHelper.getFalconLicenseElementValue(fiConfig.getLicenseConfig().getLicenseFilePath(), "fullTextSearch");
            logger.log(Level.INFO, "Full Text Search -->" + enableFullTextSearch);
            if (enableFullTextSearch) {
                // FTS must be enabled. One of the searchserver(IDOL/Solr) must be available in the installers folder
                searchServer = installHelper.getSearchServer();
                if (searchServer == null) {
                    throw new FalconInstallException("search.server.notfound");
                }
            }
            else {
                logger.log(Level.INFO, "Full text search is disabled. Deleting search servers.");

                // Each folder path is the install directory plus an OS-specific folder name, and a
                // folder is deleted only if it exists as a directory.
                Path idolFolder = Paths.get(InstallerConstants.INSTALL_DIR + File.separator + OSSpecificPropertyHelper.getProperty("search.server.idol.folder.name"));
                Path solrFolder = Paths.get(InstallerConstants.INSTALL_DIR + File.separator + OSSpecificPropertyHelper.getProperty("search.server.solr.folder.name"));

                if (Files.isDirectory(idolFolder)) installHelper.deleteDirectory(idolFolder);
                if (Files.isDirectory(solrFolder)) installHelper.deleteDirectory(solrFolder);
            }
        }
        catch (FalconInstallException fie) {
            throw fie;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to detect search server to be installed: " + e);
        }
    }
    
    /**
     * On a separate thread, stops the Falcon server, waits 30 seconds, then runs the silent patch
     * installer, which throws error.installing.patch if it reports false. The caller restarts the
     * server afterwards. Polling every 5 seconds has no limit.
     */
    private void waitForPatchInstall(final AntFalconBuilder afb) throws Throwable
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<Void> futureResult = executor.submit(() ->
        {
            afb.stopFalcon();
            // 30 * 1000 ms is a 30 second pause between stopping the server and launching the
            // patch installer.
            Thread.sleep(30 * 1000); // wait for 30 sec

            boolean success = false;
            // Launch Patch installer
            success = FalconSilentInstallManager.getFalconPatchSilentInstaller().launchSilentInstaller(InstallerConstants.INSTALL_DIR, fiConfig.getLdapConfig());

            if (!success) {
                throw new FalconInstallException("error.installing.patch");
            }

            return null;
        });

        // Wait in a loop until Future.get returns in time
        while (true)
        {
            try {
                futureResult.get(5, TimeUnit.SECONDS);
                logger.log(Level.INFO, "Falcon patched successfully");
                publish(rm.getMessage("installation.status.success") + "\n");
                break;
            }
            catch (TimeoutException e) {
                publish(".");
                logger.log(Level.INFO, "Still patching Falcon...");
            }
            catch (InterruptedException ie) {
                logger.log(Level.SEVERE, "Error while patching.", ie);
                throw ie;
            }
            catch (ExecutionException ee) {
                logger.log(Level.SEVERE, "Error while patching.", ee);
                throw ee.getCause();
            }
        }
    }    
}
