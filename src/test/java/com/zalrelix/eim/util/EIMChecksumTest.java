package com.zalrelix.eim.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The picture checksum: the first four bytes of the MD5 digest over the picture and the user name.
 */
public class EIMChecksumTest {

    @Test
    public void hashWithAHighFourthDigestByteStaysUnsigned() throws Exception {
        // the digest of "picture" with "bob" starts e5 ac 88 cf
        assertEquals(0xCF88ACE5L, EIMChecksum.calculateHash("picture".getBytes("US-ASCII"), "bob"));
    }
}
