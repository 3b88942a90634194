/*
 * Builds the wizard page that collects the database admin credentials, the tablespace names and
 * the tablespace data-file paths. Each text field is bound through the injected bean adapter to a
 * property of the shared OracleConfig bean, so what the user types lands in the bean directly.
 * createPagePanel lays out a label column and a field column, and adds the default and temporary
 * tablespace rows only when the bean's createUser flag is set. init and reset move the bean's page
 * marker between PAGE2 and PAGE1, and validate asks the bean to check itself and shows any
 * messages.
 */
package com.cymelia.xcm.falcon.installer.ui;

import com.google.inject.Inject;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.validation.ValidationResult;
import com.cymelia.xcm.falcon.installer.config.OracleConfig;
import com.cymelia.xcm.falcon.installer.util.InstallerGUIUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * This page is the second part of Oracle server configuration, to create table spaces for Falcon schema
 * and the corresponding data files.
 *
 */
public class CreateTablespacesPage implements FalconInstallerPage {
  
  /**
   * Supplies the localized text for every label, button and dialog on this page, looked up by key.
   */
  @Inject private ResourceManager rm;
  @Inject private InstallerGUIUtil guiUtil;
  /**
   * getValueModel takes a bean property name, so each string passed to it below must match a
   * property of OracleConfig exactly; a misspelled name fails when the panel is built, not when
   * the user types.
   */
  @Inject private BeanAdapter<OracleConfig> oracleConfigAdapter;
  
  private JTextField dbAdminUsernameTxt;
  private JPasswordField dbAdminPasswordTxt;
  private JPasswordField dbAdminConfPasswordTxt;
  /**
   * The tablespace, temporary tablespace and their two data-file fields are assigned only when
   * createUser is true, so they stay null otherwise.
   */
  private JTextField tablespaceTxt;
  private JTextField tempTablespaceTxt;
  private JTextField indexTablespaceTxt;
  private JTextField overflowTablespaceTxt;
  private JTextField tblSpaceDataFileTxt;
  private JTextField tempTblspcDataFileTxt;
  private JTextField indexTblspcDataFileTxt;
  private JTextField overflowTblspcDataFileTxt;
  /**
   * Null until createPagePanel runs; getPagePanel returns whatever is stored here.
   */
  private JPanel pagePanel;
  
  /**
   * Private and marked for injection, so instances come only from the Guice injector.
   */
  @Inject
  private CreateTablespacesPage() {    
  }

  @Override
  public JPanel createPagePanel () {
    
    GridBagLayout gbl = new GridBagLayout();
    gbl.columnWidths = new int[] {0, 0, 0, 0, 0, 0, 0};
    gbl.rowHeights = new int[] {30, 30, 30, 30, 0, 30, 30, 30, 30, 30, 30, 30, 30, 30};
    // Column 3 is the only column with a non-zero weight, so it takes all extra width and the
    // horizontally filled text fields stretch with it.
    gbl.columnWeights = new double[] {0.0, 0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
    gbl.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
    
    // The layout is replaced on the panel returned by guiUtil, and all rows below are added to
    // that panel.
    JPanel rightPanel = guiUtil.getRightPanel();
    rightPanel.setLayout(gbl);
    
    GridBagConstraints gbcTitle = new GridBagConstraints();
    gbcTitle.anchor = GridBagConstraints.EAST;
    // The title sits in row 0, column 1; row 1 stays empty, so the form starts at row 2.
    gbcTitle.insets = new Insets(0, 0, 5, 0);
    gbcTitle.gridx = 1;
    gbcTitle.gridy = 0;
    JLabel pageTitleLbl = new JLabel(rm.getMessage("page.title.oracle"));
    rightPanel.add(pageTitleLbl, gbcTitle);
    
    // Both counters start at 2 and every label and field pair bumps both once, so a label always
    // shares a row with its field. With createUser true the rows run 2 to 12; with it false the
    // skipped rows close up, for example the index tablespace lands on row 5 instead of 7 and the
    // last data-file row on 8 instead of 12.
    int gridyLbl = 2;
    int gridyTxt = 2;
    
    // One constraints object is reused for every label, and its gridy is changed between adds.
    // This works because GridBagLayout copies the constraints when a component is added.
    GridBagConstraints gbcLbl = new GridBagConstraints();
    gbcLbl.anchor = GridBagConstraints.WEST;
    gbcLbl.insets = new Insets(5, 5, 5, 5);
    gbcLbl.gridx = 1;    
    gbcLbl.gridy = gridyLbl;
    
    GridBagConstraints gbcTxt = new GridBagConstraints();
    gbcTxt.insets = new Insets(0, 0, 5, 0);
    gbcTxt.fill = GridBagConstraints.HORIZONTAL;
    // Every field goes in column 3, leaving column 2 as an empty gap between labels and fields.
    gbcTxt.gridx = 3;    
    gbcTxt.gridy = gridyTxt;
        
    JLabel dbAdminUserLbl = new JLabel(rm.getMessage("label.db.admin.user"));
    dbAdminUserLbl.setHorizontalAlignment (SwingConstants.LEFT);
    rightPanel.add(dbAdminUserLbl, gbcLbl);
    
    // The false argument makes the field write to the bean on each keystroke instead of waiting
    // for focus to leave it.
    dbAdminUsernameTxt = BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("dbAdminUsername"), false);
    dbAdminUsernameTxt.setColumns(10);    
    rightPanel.add(dbAdminUsernameTxt, gbcTxt);  
        
    
    JLabel dbAdminPasswordLbl = new JLabel(rm.getMessage("label.db.admin.password"));
    dbAdminPasswordLbl.setHorizontalAlignment (SwingConstants.LEFT);
    gridyLbl++;
    gbcLbl.gridy = gridyLbl;
    rightPanel.add(dbAdminPasswordLbl, gbcLbl);
    
    dbAdminPasswordTxt = BasicComponentFactory.createPasswordField(oracleConfigAdapter.getValueModel("dbAdminPassword"), false);
    dbAdminPasswordTxt.setColumns(10);
    gridyTxt++;
    gbcTxt.gridy = gridyTxt;
    rightPanel.add(dbAdminPasswordTxt, gbcTxt);
    
    JLabel dbAdminConfPasswordLbl = new JLabel(rm.getMessage("label.db.admin.confirm.password"));
    dbAdminConfPasswordLbl.setHorizontalAlignment (SwingConstants.LEFT);
    gridyLbl++;
    gbcLbl.gridy = gridyLbl;
    rightPanel.add(dbAdminConfPasswordLbl, gbcLbl); 
    
    // The confirmation is bound to its own property, separate from the password, so both values
    // reach the bean.
    dbAdminConfPasswordTxt = BasicComponentFactory.createPasswordField(oracleConfigAdapter.getValueModel("dbAdminConfPassword"), false);
    dbAdminConfPasswordTxt.setColumns(10);
    gridyTxt++;
    gbcTxt.gridy = gridyTxt;
    rightPanel.add(dbAdminConfPasswordTxt, gbcTxt);
    
    // Read once while building, so the set of rows reflects the flag as it was when the panel was
    // created; changing it later does not add or remove rows.
    boolean createUser = oracleConfigAdapter.getBean().isCreateUser();
    
    if (createUser) {
      JLabel tablespaceLbl = new JLabel(rm.getMessage("label.db.tablespace"));
      tablespaceLbl.setHorizontalAlignment (SwingConstants.LEFT);
      gridyLbl++;
      gbcLbl.gridy = gridyLbl;
      rightPanel.add(tablespaceLbl, gbcLbl); 
      
      tablespaceTxt = BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("tablespace"), false);
      tablespaceTxt.setColumns(10);
      gridyTxt++;
      gbcTxt.gridy = gridyTxt;
      rightPanel.add(tablespaceTxt, gbcTxt);
      
      JLabel tempTablespaceLbl = new JLabel(rm.getMessage("label.db.temp.tablespace"));
      tempTablespaceLbl.setHorizontalAlignment (SwingConstants.LEFT);
      gridyLbl++;
      gbcLbl.gridy = gridyLbl;
      rightPanel.add(tempTablespaceLbl, gbcLbl);
      
      tempTablespaceTxt = BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("tempTablespace"), false);
      tempTablespaceTxt.setColumns(10);
      gridyTxt++;
      gbcTxt.gridy = gridyTxt;
      rightPanel.add(tempTablespaceTxt, gbcTxt);
      
    } 
    
    JLabel indexTablespaceLbl = new JLabel(rm.getMessage("label.db.index.tablespace"));
    indexTablespaceLbl.setHorizontalAlignment(SwingConstants.LEFT);
    gridyLbl++;
    gbcLbl.gridy = gridyLbl;
    rightPanel.add(indexTablespaceLbl, gbcLbl);
    
    indexTablespaceTxt = BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("indexTablespace"), false);
    indexTablespaceTxt.setColumns(10);
    gridyTxt++;
    gbcTxt.gridy = gridyTxt;
    rightPanel.add(indexTablespaceTxt, gbcTxt);
    
    JLabel overflowTablespaceLbl = new JLabel(rm.getMessage("label.db.overflow.tablespace"));
    overflowTablespaceLbl.setHorizontalAlignment(SwingConstants.LEFT);
    gridyLbl++;
    gbcLbl.gridy = gridyLbl;
    rightPanel.add(overflowTablespaceLbl, gbcLbl);
    
    overflowTablespaceTxt = BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("overflowTablespace"), false);
    overflowTablespaceTxt.setColumns(10);
    gridyTxt++;
    gbcTxt.gridy = gridyTxt;
    rightPanel.add(overflowTablespaceTxt, gbcTxt);
    
    // Switched off before the data-file rows so each text field keeps its 12-column width. The
    // field and its browse button are then added to the same cell and pushed to opposite edges by
    // the WEST and EAST anchors.
    gbcTxt.fill = GridBagConstraints.NONE;
    
    if (createUser) {      
      JLabel tblSpaceDataFileLbl = new JLabel(rm.getMessage("label.db.tablespace.datafile"));
      gridyLbl++;
      gbcLbl.gridy = gridyLbl;
      rightPanel.add(tblSpaceDataFileLbl, gbcLbl); 
      
      tblSpaceDataFileTxt = BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("tblspcDataFile"), false);
      tblSpaceDataFileTxt.setColumns(12);
      gridyTxt++;
      gbcTxt.gridy = gridyTxt; 
      gbcTxt.anchor = GridBagConstraints.WEST;
      rightPanel.add(tblSpaceDataFileTxt, gbcTxt);
      
      // Same gridx and gridy as the text field just added; only the anchor differs, which puts the
      // button at the right edge of that cell.
      gbcTxt.anchor = GridBagConstraints.EAST;
      rightPanel.add(getBrowseButton(rightPanel, tblSpaceDataFileTxt), gbcTxt);
      
      JLabel tempTblspcDataFileLbl = new JLabel(rm.getMessage("label.db.temp.tablespace.datafile"));
      gridyLbl++;
      gbcLbl.gridy = gridyLbl;
      rightPanel.add(tempTblspcDataFileLbl, gbcLbl); 
      
      tempTblspcDataFileTxt = BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("tempTblspcDataFile"), false);
      tempTblspcDataFileTxt.setColumns(12);
      gridyTxt++;
      gbcTxt.gridy = gridyTxt; 
      gbcTxt.anchor = GridBagConstraints.WEST;
      rightPanel.add(tempTblspcDataFileTxt, gbcTxt);
      
      gbcTxt.anchor = GridBagConstraints.EAST;
      rightPanel.add(getBrowseButton(rightPanel, tempTblspcDataFileTxt), gbcTxt);
    }
    
    JLabel indexTblspcDataFileLbl = new JLabel(rm.getMessage("label.db.index.tablespace.datafile"));
    gridyLbl++;
    gbcLbl.gridy = gridyLbl;
    rightPanel.add(indexTblspcDataFileLbl, gbcLbl); 
    
    indexTblspcDataFileTxt = BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("indexTblspcDataFile"), false);
    indexTblspcDataFileTxt.setColumns(12);
    gridyTxt++;
    gbcTxt.gridy = gridyTxt; 
    gbcTxt.anchor = GridBagConstraints.WEST;
    rightPanel.add(indexTblspcDataFileTxt, gbcTxt);
    
    gbcTxt.anchor = GridBagConstraints.EAST;
    rightPanel.add(getBrowseButton(rightPanel, indexTblspcDataFileTxt), gbcTxt);
    
    JLabel overflowTblspcDataFileLbl = new JLabel(rm.getMessage("label.db.overflow.tablespace.datafile"));
    gridyLbl++;
    gbcLbl.gridy = gridyLbl;
    rightPanel.add(overflowTblspcDataFileLbl, gbcLbl); 
    
    overflowTblspcDataFileTxt = BasicComponentFactory.createTextField(oracleConfigAdapter.getValueModel("overflowTblspcDataFile"), false);
    overflowTblspcDataFileTxt.setColumns(12);
    gridyTxt++;
    gbcTxt.gridy = gridyTxt; 
    gbcTxt.anchor = GridBagConstraints.WEST;
    rightPanel.add(overflowTblspcDataFileTxt, gbcTxt);
    
    gbcTxt.anchor = GridBagConstraints.EAST;
    rightPanel.add(getBrowseButton(rightPanel, overflowTblspcDataFileTxt), gbcTxt);
    
    pagePanel = new JPanel();
    // A null layout does no positioning, so the banner and the right panel show only at bounds
    // already set on them.
    pagePanel.setLayout(null);
    pagePanel.add(guiUtil.getFalconBannerPanel());  
    pagePanel.add(rightPanel);
    
    return pagePanel;
  }
  

  /* (non-Javadoc)
   * @see com.cymelia.xcm.falcon.installer.ui.FalconInstallerPage#getPagePanel()
   */
  @Override
  public JPanel getPagePanel() {
    // Returns null if createPagePanel has not run yet.
    return pagePanel;
  }
  
  @Override
  public void init() {
    // Marks the shared bean as being on the second database page when this page is shown; reset
    // sets it back to PAGE1 when the user leaves with Previous.
    oracleConfigAdapter.getBean().setPage(OracleConfig.Page.PAGE2);
  }
  
  @Override
  public void reset() {
    oracleConfigAdapter.getBean().setPage(OracleConfig.Page.PAGE1);
  }
  
  @Override
  public boolean validate() {
    // The bean validates itself; any message at all, not only an error, makes the result non-empty
    // and keeps the wizard on this page.
    ValidationResult vr = oracleConfigAdapter.getBean().validate();
    if (!vr.isEmpty()) {
      // A null parent centers the dialog on the screen instead of over the installer window.
      JOptionPane.showMessageDialog(null,  vr.getMessagesText(), 
        rm.getMessage("title.alert"), JOptionPane.INFORMATION_MESSAGE);
      return false;
    }
    return true;    
  }
  
  /**
   * Each call makes a new button whose listener captures the given panel and text field, so every
   * data-file row gets its own browse button tied to its own field.
   */
  private JButton getBrowseButton(JPanel panel, JTextField txtField) {
    
    JButton browseBtn = new JButton(rm.getMessage("button.browse"));
    //Create a file chooser    
    browseBtn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        // A new chooser is made on each click and starts in the process's working directory; only
        // files can be picked, and the accept-all filter choice is removed.
        final JFileChooser jfChooser = new JFileChooser();
        jfChooser.setCurrentDirectory(new File("."));
        jfChooser.setDialogTitle(rm.getMessage("filechooser.title.datafile.path"));
        jfChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);       
        jfChooser.setAcceptAllFileFilterUsed(false);
        //Open chooser dialog    
        int returnVal = jfChooser.showOpenDialog(panel);
        // On cancel or error the text field keeps its old value.
        if (returnVal == JFileChooser.APPROVE_OPTION) {   
          String path = jfChooser.getSelectedFile().getAbsolutePath();
          // Setting the text goes through the field's document, so the bound value model passes
          // the chosen path on to the bean.
          txtField.setText(path);
        }
      }
    });
    return browseBtn;
  } 

}
