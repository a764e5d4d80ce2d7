/**
 * The reflect service.
 */
@evdatix.service(name = "reflect", namespace = "reflect")
package evdatix.reflect;
