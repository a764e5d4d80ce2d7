/**
 * The core service: the base model types and their versions.
 */
@evdatix.service(name = "core", namespace = "evdatix")
package evdatix;
