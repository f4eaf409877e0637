#!/usr/bin/env bash
# Builds the native stand-ins in this folder (each .c says what it stands in for) into
# <outdir>/lib<name>.so. Maven runs it as `bash stubs/native/build.sh <outdir>`.
# SMCipher-jni needs OpenSSL's headers (Debian: apt-get install -y libssl-dev).
set -e
out=${1:?usage: build.sh <outdir>}
src=$(cd "$(dirname "$0")" && pwd)
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
mkdir -p "$out"
build() {
	gcc -shared -fPIC -O2 -Wall -Wextra -Wno-unused-parameter \
		-I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
		-o "$out/lib$1.so" "$src/$1.c" "${@:2}"
}
build serialport-jni
build reader-sdk-util
build usbhid
build ccid-reader-jni
build SMCipher-jni -lcrypto
