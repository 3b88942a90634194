#!/bin/sh
# Stand-in for the install image's tomcat/bin/falcon_service.sh, which can't be had here; the installer sets the line below.
FALCON_HOME=/opt/falcon
export FALCON_HOME
