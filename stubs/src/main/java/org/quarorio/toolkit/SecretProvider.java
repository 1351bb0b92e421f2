/*
 * Stand-in for the cluster toolkit's interface of the same name.
 */
package org.quarorio.toolkit;

/**
 * Supplies the secret that unlocks the cluster client's key store.
 */
public interface SecretProvider {

    void fetchSecret();

    byte[] getSecret();
}
