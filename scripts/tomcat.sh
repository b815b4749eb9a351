#!/usr/bin/env bash
# Runs Tomcat 9 in the foreground on 127.0.0.1:8080 with the project's jars, Bitronix, the example
# configuration and webapp of example/, against the PostgreSQL pair of scripts/pg.sh. When Tomcat
# ends (Ctrl-C), the pair is stopped.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
TOMCAT=$ROOT/target/apache-tomcat-9.0.98
DEPENDENCY=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
cd "$ROOT"
mvn -B -q package -DskipTests
# Unpacked once, so that the forwarder's persisted active contexts outlive a restart
if [ ! -d "$TOMCAT" ]; then
	mvn -B -q -N $DEPENDENCY:unpack -Dmdep.overWriteReleases=true -Dartifact=org.apache.tomcat:tomcat:9.0.98:zip -DoutputDirectory=target
	mkdir "$TOMCAT/forwarder"
	for artifact in org.codehaus.btm:btm:2.1.4 org.codehaus.btm:btm-tomcat55-lifecycle:2.1.4 \
			javax.transaction:jta:1.1 org.slf4j:slf4j-api:1.6.4 org.slf4j:slf4j-jdk14:1.6.4 \
			org.postgresql:postgresql:42.7.15; do
		mvn -B -q -N $DEPENDENCY:copy -Dartifact=$artifact -DoutputDirectory="$TOMCAT/lib"
	done
fi
cp 001_container/target/af-container-*.jar 002_tomcat/target/af-tomcat-*.jar "$TOMCAT/lib"
cp -r example/. "$TOMCAT"
bash scripts/pg.sh start
trap 'bash scripts/pg.sh stop' EXIT
export CATALINA_OPTS="-Dbtm.root=$TOMCAT -Dbitronix.tm.configuration=$TOMCAT/conf/btm-config.properties"
bash "$TOMCAT/bin/catalina.sh" run
