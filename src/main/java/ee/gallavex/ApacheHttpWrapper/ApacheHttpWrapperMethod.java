/*
 * HTTP methods the wrapper can send; the factory maps each one.
 */
package ee.gallavex.ApacheHttpWrapper;

/**
 * Supported http methods
 */
public enum ApacheHttpWrapperMethod {
    POST,
    GET,
    PUT,
    DELETE,
    TRACE,
    PATCH,
    OPTIONS,
    HEAD
}
