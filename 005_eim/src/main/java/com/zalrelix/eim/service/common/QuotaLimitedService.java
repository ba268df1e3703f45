package com.zalrelix.eim.service.common;

/**
 * Marks a service whose server limits how often the owner's picture may be changed: a picture
 * sent too soon after connecting is refused on the client side with an admin message.
 */
public interface QuotaLimitedService {
}
