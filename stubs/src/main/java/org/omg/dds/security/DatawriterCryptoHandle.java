/*
 * Stand-in for the OMG DDS Security Java API (org.omg.dds.security), which no registry serves.
 * Only the types and members the project calls are declared here.
 */
package org.omg.dds.security;

/** Opaque handle (marker). */
public interface DatawriterCryptoHandle {
}
