#!/bin/sh
# STAND-IN for agentstop.sh of the master agent's install, which Install runs from SETUP_DIR
# before it rewrites the agent's settings. Stops the agent installed in SETUP_DIR/WASAgent with
# Admin stop (nothing to stop on a first install).
cd "$(dirname "$0")/WASAgent" || exit 0
[ -f bin/setenv.sh ] && . bin/setenv.sh
"${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "conf:lib/*" com.fendanex.agent.was.core.Admin stop 2>/dev/null
