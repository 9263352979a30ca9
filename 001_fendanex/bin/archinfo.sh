#!/bin/sh
# Prints the data model (64 or 32) of the given JAVA_HOME's java, by running ArchInfo from the
# agent home's jars. Usage: archinfo.sh JAVA_HOME AGENT_HOME
"$1/bin/java" -cp "$2/lib/*" com.fendanex.agent.was.ArchInfo
