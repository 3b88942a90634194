<VirtualHost *:{0}>
	DocumentRoot /var/www/html
	ErrorLog $'{'APACHE_LOG_DIR'}'/error.log
	CustomLog $'{'APACHE_LOG_DIR'}'/access.log combined
	{1}
</VirtualHost>
