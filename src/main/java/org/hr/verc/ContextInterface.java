/*
 * Abstracts preference access and the base file path away from Android contexts.
 */
package org.hr.verc;

public interface ContextInterface {

    void setStringPreference(String key, String value);

    String getSecureStringPreference(String key);

    String getStringPreference(String key);

    String getBasePath();
}
