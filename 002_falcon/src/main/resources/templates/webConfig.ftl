<?xml version="1.0" encoding="UTF-8"?>
<!-- Written by the Falcon installer -->
<configuration>
	<system.webServer>
		<httpRedirect enabled="true" destination="/{0}spyglass/falcon2/HomePage" exactDestination="true" childOnly="true" httpResponseStatus="Found" />
	</system.webServer>
	<location path="{1}">
		<system.webServer>
			<security>
				<requestFiltering>
					<requestLimits maxAllowedContentLength="2147483647" />
				</requestFiltering>
			</security>
		</system.webServer>
	</location>
</configuration>
