# Falcon LDAP form authentication, written by the Falcon installer on {0}
<AuthnProviderAlias ldap {1}>
	AuthLDAPURL "{2}"
	AuthLDAPBindDN "{3}"
	AuthLDAPBindPassword "{4}"
</AuthnProviderAlias>

<Location "/">
	Session On
	SessionCookieName falcon_session path=/
	SessionCryptoPassphrase ChangeThisFalconPassphrase
</Location>

<Location "{5}/">
	AuthType form
	AuthName "Falcon"
	AuthFormProvider {1}
	AuthFormLoginRequiredLocation "/login.html"
	Require valid-user
</Location>

<Location "/dologin">
	SetHandler form-login-handler
	AuthType form
	AuthName "Falcon"
	AuthFormProvider {1}
	AuthFormLoginRequiredLocation "/login.html"
	AuthFormLoginSuccessLocation "{5}/"
	Require all granted
</Location>

<Location "/login.html">
	Require all granted
</Location>

<Location "{6}">
	Require all granted
</Location>
