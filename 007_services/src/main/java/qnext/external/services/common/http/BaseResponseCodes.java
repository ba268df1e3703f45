package qnext.external.services.common.http;

/**
 * Marks the interfaces that list the logical response codes of a service's HTTP server; each
 * service numbers its own codes.
 */
public interface BaseResponseCodes
{
}
