#!/bin/sh
# STAND-IN for agentstart.sh of the master agent's install, which Install runs from SETUP_DIR
# after unpacking the agent. Starts the agent from SETUP_DIR/WASAgent, with its conf/ first on the
# classpath and the JAVA_HOME that bin/setenv.sh records; its console goes to logs/agent.out.
cd "$(dirname "$0")/WASAgent" || exit 1
[ -f bin/setenv.sh ] && . bin/setenv.sh
mkdir -p logs
nohup "${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "conf:lib/*" com.fendanex.agent.was.core.Agent > logs/agent.out 2>&1 &
