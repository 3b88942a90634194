# Falcon LDAP authentication
<Location "/">
	AuthType Basic
	AuthName "Falcon"
	AuthBasicProvider ldap
	AuthLDAPURL "{0}"
	AuthLDAPBindDN "{1}"
	AuthLDAPBindPassword "{2}"
	Require valid-user
</Location>
