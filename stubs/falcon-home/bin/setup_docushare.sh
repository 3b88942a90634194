#!/bin/sh
# Stand-in for the install image's bin/setup_docushare.sh, which can't be had here; the installer sets the line below.
DOCUSHARE_HOME=/opt/falcon
export DOCUSHARE_HOME
