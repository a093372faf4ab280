#!/bin/sh
# Builds the MIDlet and starts it in MicroEmulator's window.
#   ./phone.sh          a phone with JSR-75 FileConnection (the program uses FilePDA)
#   ./phone.sh siemens  a Siemens phone without JSR-75 (FileM10 over the stub in stubs/)
# The phone's drive A: is the folder phone/.microemulator/filesystem/0:/ of this checkout.
cd "$(dirname "$0")" || exit 1
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
mkdir -p "phone/.microemulator/filesystem/0:"
if [ "$1" = siemens ]; then impl=""; else impl="--impl org.microemu.cldc.file.FileSystem"; fi
exec java -Duser.home="$PWD/phone" -cp "target/classes:$(cat target/classpath.txt)" \
    org.microemu.app.Main --device org/microemu/device/default/siemens.xml $impl MPCompiler
