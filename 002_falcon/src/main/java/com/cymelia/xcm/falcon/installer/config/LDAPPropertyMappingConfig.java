/*
 * Holds the user-entered LDAP mapping values and reports changes so that bound views stay in step:
 * each setter saves the old value, assigns the new one, and fires a change under the matching name
 * constant. validate and validateAll both trim the fields and check the four required ones. Only
 * when those checks pass do they ask LDAPConnectionUtil to resolve a user name value. The lookup
 * uses the LDAP settings and coordinator DN held in the shared FalconInstallerConfig, and any
 * value it finds is written back into that same LDAP config.
 */
package com.cymelia.xcm.falcon.installer.config;

import com.google.inject.Inject;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.validation.Validatable;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.util.ValidationUtils;
import com.cymelia.xcm.falcon.installer.ui.ResourceManager;
import com.cymelia.xcm.falcon.installer.util.FalconInstallException;
import com.cymelia.xcm.falcon.installer.util.FalconInstallerUtil;
import com.cymelia.xcm.falcon.installer.util.LDAPConnectionUtil;

public class LDAPPropertyMappingConfig extends Model implements Validatable {
   private static final long serialVersionUID = 1L;
   @Inject
   private ResourceManager rm;
   @Inject
   private LDAPConnectionUtil ldapConnectionUtil;
   /**
    * Shared installer configuration: it supplies the LDAP connection settings and coordinator DN
    * for the lookup and receives the resolved coordinator user name.
    */
   @Inject
   private FalconInstallerConfig fiConfig;

   /**
    * These names are the ones used in firePropertyChange and must match the bean property names of
    * the getters and setters for binding to pick up the events.
    */
   public final static String USERNAME = "userName";
   public final static String EMAIL = "email";
   public final static String FIRSTNAME = "firstName";
   public final static String LASTNAME = "lastName";
   public final static String DESCRIPTION = "description";
   public final static String SUMMARY = "summary";
   public final static String TITLE = "title";
   public final static String KEYWORDS = "keywords";

   /**
    * Every value starts as an empty string, so a fresh instance fails the required checks instead
    * of holding null.
    */
   private String userName = "";
   private String email = "";
   private String firstName = "";
   private String lastName = "";
   private String description = "";
   private String summary = "";
   private String title = "";
   private String keywords = "";

   /**
    * @return the email
    */
   public String getEmail() {
      return email;
   }

   /**
    * @param email the email to set
    */
   public void setEmail(String email) {
      // The old value is read before the assignment so that the event carries both values; firing
      // after the assignment means listeners that call the getter see the new value.
      String oldValue = this.email;
      this.email = email;
      firePropertyChange(EMAIL, oldValue, email);
   }

   /**
    * @return the firstName
    */
   public String getFirstName() {
      return firstName;
   }

   /**
    * @param firstName the firstName to set
    */
   public void setFirstName(String firstName) {
      String oldValue = this.firstName;
      this.firstName = firstName;
      firePropertyChange(FIRSTNAME, oldValue, firstName);
   }

   /**
    * @return the lastName
    */
   public String getLastName() {
      return lastName;
   }

   /**
    * @param lastName the lastName to set
    */
   public void setLastName(String lastName) {
      String oldValue = this.lastName;
      this.lastName = lastName;
      firePropertyChange(LASTNAME, oldValue, lastName);
   }

   /**
    * @return the userName
    */
   public String getUserName() {
      return userName;
   }

   /**
    * @param userName the userName to set
    */
   public void setUserName(String userName) {
      String oldValue = this.userName;
      this.userName = userName;
      firePropertyChange(USERNAME, oldValue, userName);
   }

   /**
    * @return the description
    */
   public String getDescription() {
      return description;
   }

   /**
    * @param description the description to set
    */
   public void setDescription(String description) {
      String oldValue = this.description;
      this.description = description;
      firePropertyChange(DESCRIPTION, oldValue, description);
   }

   /**
    * @return the summary
    */
   public String getSummary() {
      return summary;
   }

   /**
    * @param summary the summary to set
    */
   public void setSummary(String summary) {
      String oldValue = this.summary;
      this.summary = summary;
      firePropertyChange(SUMMARY, oldValue, summary);
   }

   /**
    * @return the title
    */
   public String getTitle() {
      return title;
   }

   /**
    * @param title the title to set
    */
   public void setTitle(String title) {
      String oldValue = this.title;
      this.title = title;
      firePropertyChange(TITLE, oldValue, title);
   }

   /**
    * @return the keywords
    */
   public String getKeywords() {
      return keywords;
   }

   /**
    * @param keywords the keywords to set
    */
   public void setKeywords(String keywords) {
      String oldValue = this.keywords;
      this.keywords = keywords;
      firePropertyChange(KEYWORDS, oldValue, keywords);
   }

   /**
    * Checks user name, first name, last name and title in that order and reports only the first
    * one that is missing, because the else-if chain stops there. For example, with first and last
    * name both blank, only the first-name error is added.
    */
   @Override
   public ValidationResult validate() {
      // remove the white spaces
      trimAll();
      // Trimming runs first, so a field holding only spaces counts as empty.
      ValidationResult vr = new ValidationResult();
      if (!ValidationUtils.hasMinimumLength(userName, 1)) {
         vr.addError(rm.getMessage("ldap.username.required"));
      } else if (!ValidationUtils.hasMinimumLength(firstName, 1)) {
         vr.addError(rm.getMessage("ldap.firstname.required"));
      } else if (!ValidationUtils.hasMinimumLength(lastName, 1)) {
         vr.addError(rm.getMessage("ldap.lastname.required"));
      } else if (!ValidationUtils.hasMinimumLength(title, 1)) {
         vr.addError(rm.getMessage("ldap.title.required"));
      }
      // The LDAP call is made only when every required field is present, so incomplete input never
      // reaches the server.
      if (vr.isEmpty()) {
         try {
            String userNameValue = ldapConnectionUtil.getUserNameValue(
                  fiConfig.getLdapConfig(), userName, fiConfig.getLdapConfig().getCoordinatorDN());
            // A null result leaves the coordinator user name that was already stored unchanged.
            if (userNameValue != null) {
               fiConfig.getLdapConfig().setCoordinatorUserName(userNameValue);
            }

         } catch (FalconInstallException fie) {
            // A lookup failure turns into a validation error and is not thrown to the caller.
            vr.addError(rm.getErrorMessage(fie));
         }
      }
      return vr;
   }

   //
   // Silent Validation
   //

   public ValidationResult validateAll() {
      // remove the white spaces
      trimAll();
      // Unlike validate, each check stands alone, so every missing field is reported at once using
      // the silent.* message keys. For example, blank first name and title give two errors and
      // skip the LDAP lookup.
      ValidationResult vr = new ValidationResult();
      if (!ValidationUtils.hasMinimumLength(userName, 1)) {
         vr.addError(rm.getMessage("silent.ldap.username.required"));
      }
      if (!ValidationUtils.hasMinimumLength(firstName, 1)) {
         vr.addError(rm.getMessage("silent.ldap.firstname.required"));
      }
      if (!ValidationUtils.hasMinimumLength(lastName, 1)) {
         vr.addError(rm.getMessage("silent.ldap.lastname.required"));
      }
      if (!ValidationUtils.hasMinimumLength(title, 1)) {
         vr.addError(rm.getMessage("silent.ldap.title.required"));
      }
      if (vr.isEmpty()) {
         try {
            String userNameValue = ldapConnectionUtil.getUserNameValue(
                  fiConfig.getLdapConfig(), userName, fiConfig.getLdapConfig().getCoordinatorDN());
            if (userNameValue != null) {
               fiConfig.getLdapConfig().setCoordinatorUserName(userNameValue);
            }

         } catch (FalconInstallException fie) {
            vr.addError(rm.getErrorMessage(fie));
         }
      }
      return vr;
   }

   /**
    * remove the white spaces
    */
   private void trimAll() {
      // Assigns the fields directly without firing change events, so bound views keep the
      // untrimmed text. keywords is not included in this list.
      description = FalconInstallerUtil.trim(description);
      email = FalconInstallerUtil.trim(email);
      firstName = FalconInstallerUtil.trim(firstName);
      lastName = FalconInstallerUtil.trim(lastName);
      summary = FalconInstallerUtil.trim(summary);
      title = FalconInstallerUtil.trim(title);
      userName = FalconInstallerUtil.trim(userName);
   }
}
