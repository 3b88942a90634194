# Falcon LDAP authentication
<Location "{3}/">
	AuthType Basic
	AuthName "Falcon"
	AuthBasicProvider ldap
	AuthLDAPURL "{0}"
	AuthLDAPBindDN "{1}"
	AuthLDAPBindPassword "{2}"
	Require valid-user
</Location>

<Location "{4}">
	Require all granted
</Location>
