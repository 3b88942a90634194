# Falcon LDAP form authentication
<Location "/">
	Session On
	SessionCookieName falcon_session path=/
	SessionCryptoPassphrase ChangeThisFalconPassphrase
</Location>

<Location "{3}/">
	AuthType form
	AuthName "Falcon"
	AuthFormProvider ldap
	AuthLDAPURL "{0}"
	AuthLDAPBindDN "{1}"
	AuthLDAPBindPassword "{2}"
	AuthFormLoginRequiredLocation "/login.html"
	Require valid-user
</Location>

<Location "/dologin">
	SetHandler form-login-handler
	AuthType form
	AuthName "Falcon"
	AuthFormProvider ldap
	AuthLDAPURL "{0}"
	AuthLDAPBindDN "{1}"
	AuthLDAPBindPassword "{2}"
	AuthFormLoginRequiredLocation "/login.html"
	AuthFormLoginSuccessLocation "{3}/"
	Require all granted
</Location>

<Location "/login.html">
	Require all granted
</Location>

<Location "{4}">
	Require all granted
</Location>
