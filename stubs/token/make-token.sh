#!/usr/bin/env bash
# Stand-in for the PKCS#11 USB key that SunEpass opens: a SoftHSM2 token, user PIN 1111,
# that holds the 1024-bit RSA key and certificate of E:/ceshi/ukey.p12 (examples/make-input.sh)
# and, beside them, an AES key, as a USB key may also hold.
# Writes config.cfg, which SunEpass reads, into the java.home given (default: this java's).
# Run again, it starts from a fresh token.
set -euo pipefail
cd "$(dirname "$0")/../.."
java_home=${1:-$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')}
command -v softhsm2-util >/dev/null || { apt-get update -qq && apt-get install -y -qq softhsm2 >/dev/null; }
[ -f E:/ceshi/ukey.p12 ] || bash examples/make-input.sh
softhsm2-util --delete-token --token epass >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label epass --pin 1111 --so-pin 87654321 >/dev/null
printf 'name = epass\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n' > "$java_home/config.cfg"
out=$("$java_home/bin/keytool" -importkeystore -noprompt -srckeystore E:/ceshi/ukey.p12 -srcstoretype PKCS12 \
	-srcstorepass 11111111 -destkeystore NONE -deststoretype PKCS11 -deststorepass 1111 \
	-addprovider SunPKCS11 -providerArg "$java_home/config.cfg" 2>&1) || { echo "$out"; exit 1; }
out=$("$java_home/bin/keytool" -genseckey -alias aes -keyalg AES -keysize 128 -storetype PKCS11 -storepass 1111 \
	-addprovider SunPKCS11 -providerArg "$java_home/config.cfg" 2>&1) || { echo "$out"; exit 1; }
echo "token epass ready, config in $java_home/config.cfg"
