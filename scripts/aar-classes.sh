#!/bin/sh
# Maven puts no AAR on a class path, and resolves the pom's dependencies before any plugin runs:
# take each AAR's classes.jar out into libs/ before the build (see pom.xml).
set -e
cd "$(dirname "$0")/.."
mkdir -p libs
unpack() {
  mkdir -p "libs/$1" && (cd "libs/$1" && jar xf "$2" classes.jar)
}
aar="$PWD/node_modules/react-native/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar"
unpack react-native "$aar"
# An app's build writes React Native's R class from the R.txt in its AAR; do the same here.
mkdir -p libs/react-native/r && (cd libs/react-native && jar xf "$aar" R.txt)
sort -s -k2,2 libs/react-native/R.txt | awk '
  BEGIN { print "package com.facebook.react;\npublic final class R {" }
  $2 != type { if (type) print "}"; type = $2; print "public static final class " type " {" }
  { value = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value); print "public static " $1 " " $3 " = " value ";" }
  END { print "}\n}" }' > libs/react-native/R.java
javac -nowarn -d libs/react-native/r libs/react-native/R.java
jar uf libs/react-native/classes.jar -C libs/react-native/r com
for artifact in com.android.support:support-compat:28.0.0 com.facebook.fresco:fbcore:1.10.0 androidx.test:monitor:1.8.0; do
  name=$(echo "$artifact" | cut -d: -f2)
  mvn -B -q -N org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy \
    -Dartifact="$artifact:aar" -DoutputDirectory=libs -Dmdep.stripVersion=true
  unpack "$name" "$PWD/libs/$name.aar"
done
