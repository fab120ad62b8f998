/*
 * Contract for models that encrypt and decrypt their own fields in place.
 */
package uk.co.daldazo.myvw.model;

public interface VWEncryptor {
    void encrypt();
    void decrypt();
}
