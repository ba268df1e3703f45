package com.zalrelix.eim.service.oscar.protocol.snaccmd.icq;

/**
 * Marks a container of details that takes its place, as one TLV, in a directory request.
 */
public interface DirInfoTlv {
}
