package jp.cyriria.sdk.services.interfaces;

/**
 * Marker of the terms service; its callers use the TermsService class directly.
 */
public interface ITermsService {
}
