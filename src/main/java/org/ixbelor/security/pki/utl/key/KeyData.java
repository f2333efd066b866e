package org.ixbelor.security.pki.utl.key;

/**
 * @description:the key that the cryption engines take; each kind of key extends it
 */
public abstract class KeyData {
}
