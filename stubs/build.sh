#!/usr/bin/env bash
# Builds what the stand-ins need at run time into the build directory given as $1 (run from the
# project root): the native library stand-in "$1/native/libsem_jni.so", the SKMS server
# stand-in's TLS keystore "$1/skms-server.p12" and the matching truststore "$1/skms-trust.p12".
# Idempotent: the library is rebuilt only when its source is newer, the stores only when missing.
set -euo pipefail

out="${1:?usage: stubs/build.sh <build directory>}"
src="stubs/native/sem_jni.c"
pass="changeit"

if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
keytool="${JAVA_HOME}/bin/keytool"
[ -x "$keytool" ] || keytool="keytool"

mkdir -p "$out/native"
lib="$out/native/libsem_jni.so"
if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ]; then
    gcc -shared -fPIC -O2 -Wall -I"${JAVA_HOME}/include" -I"${JAVA_HOME}/include/linux" \
        -o "$lib.tmp" "$src" -lpthread
    mv -f "$lib.tmp" "$lib"
fi

server="$out/skms-server.p12"
trust="$out/skms-trust.p12"
if [ ! -f "$server" ]; then
    # A new server key makes any old truststore stale.
    rm -f "$trust" "$server.tmp"
    "$keytool" -genkeypair -alias skms -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA \
        -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" -validity 3650 \
        -storetype PKCS12 -keystore "$server.tmp" -storepass "$pass" -keypass "$pass"
    mv -f "$server.tmp" "$server"
fi
if [ ! -f "$trust" ]; then
    rm -f "$trust.tmp" "$out/skms-server.crt"
    "$keytool" -exportcert -rfc -alias skms -keystore "$server" -storetype PKCS12 \
        -storepass "$pass" -file "$out/skms-server.crt"
    "$keytool" -importcert -noprompt -alias skms -file "$out/skms-server.crt" \
        -storetype PKCS12 -keystore "$trust.tmp" -storepass "$pass"
    rm -f "$out/skms-server.crt"
    mv -f "$trust.tmp" "$trust"
fi
