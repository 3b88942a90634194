# Falcon: mod_jk connection from Apache to the Falcon Tomcat
LoadModule jk_module "{0}"
JkWorkerProperty worker.list=ajp13
JkWorkerProperty worker.ajp13.type=ajp13
JkWorkerProperty worker.ajp13.host=localhost
JkWorkerProperty worker.ajp13.port=8009
JkLogFile "{1}/logs/mod_jk.log"
JkLogLevel error
