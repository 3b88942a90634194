# Falcon LDAP authentication, written by the Falcon installer on {0}
<AuthnProviderAlias ldap {1}>
	AuthLDAPURL "{2}"
	AuthLDAPBindDN "{3}"
	AuthLDAPBindPassword "{4}"
</AuthnProviderAlias>

<Location "{5}/">
	AuthType Basic
	AuthName "Falcon"
	AuthBasicProvider {1}
	Require valid-user
</Location>

<Location "{6}">
	Require all granted
</Location>
