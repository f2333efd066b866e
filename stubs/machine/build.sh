#!/usr/bin/env bash
# Builds the stand-in for the encryption machine, MachineCryption.c, into
# target/native/libMachineCryption.so: -Djava.library.path=target/native lets
# MachineCryption load it. Takes the JDK's home (default: this java's).
set -euo pipefail
cd "$(dirname "$0")/../.."
java_home=${1:-$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')}
[ -f /usr/include/openssl/rsa.h ] || { apt-get update -qq && apt-get install -y -qq gcc libssl-dev >/dev/null; }
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -Wno-deprecated-declarations -I"$java_home/include" -I"$java_home/include/linux" \
	-o target/native/libMachineCryption.so stubs/machine/MachineCryption.c -lcrypto
