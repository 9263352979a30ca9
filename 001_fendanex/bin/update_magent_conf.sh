#!/bin/sh
# Records the install folder and the JAVA_HOME the agent runs with in bin/setenv.sh beside this
# script (the Unix twin of the setenv.bat Install writes on Windows).
# Usage: update_magent_conf.sh SETUP_DIR JAVA_HOME
BIN=$(cd "$(dirname "$0")" && pwd)
printf 'JAVA_HOME=%s\nWA_HOME=%s\n' "$2" "$1/WASAgent" > "$BIN/setenv.sh"
