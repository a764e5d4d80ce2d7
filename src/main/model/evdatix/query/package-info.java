/**
 * The query service.
 */
@evdatix.service(name = "query", namespace = "query")
package evdatix.query;
