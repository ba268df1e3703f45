/*
 * Answers NTLM in two steps, choosing the message by whether a server challenge is held. Before
 * any type 2 message has been processed, authenticate returns a type 1 negotiate message.
 * processChallenge decodes the server's type 2 message and keeps its flags, 8-byte challenge and
 * target information. After that, authenticate builds a type 3 message with NTLMv2 and LMv2
 * responses, computed from an MD4 password hash and HMAC-MD5. The constructor stores a parse
 * failure from its challenge and rethrows it on the next authenticate. All integers in the
 * messages are read and written little-endian.
 */
package com.zalrelix.comm.http.auth;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.PasswordAuthentication;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The NTLM scheme: a negotiate message first, then, once the server's challenge is processed,
 * an authenticate message with NTLMv2 responses.
 */
public class NtlmScheme implements AuthScheme {
    private static final int FLAG_UNICODE = 0x00000001;
    private static final int FLAG_OEM = 0x00000002;
    private static final int FLAG_REQUEST_TARGET = 0x00000004;
    private static final int FLAG_NTLM = 0x00000200;
    private static final int FLAG_ALWAYS_SIGN = 0x00008000;
    private static final int FLAG_EXTENDED_SECURITY = 0x00080000;
    /**
     * The eight bytes that start every NTLM message; processChallenge compares incoming messages
     * against them.
     */
    private static final byte[] SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };

    private final PasswordAuthentication credentials;
    /**
     * Stays null until a type 2 message is processed, and that choice decides which message
     * authenticate builds.
     */
    private byte[] serverChallenge;
    /**
     * Set to an empty array when the challenge carries no usable target information, so the blob
     * can always copy it.
     */
    private byte[] targetInfo;
    private int serverFlags;
    /**
     * Set only by the constructor, cleared by a later successful processChallenge, and thrown by
     * authenticate while set.
     */
    private HttpAuthenticationException challengeError;

    /**
     * A challenge that already holds the server's message is processed; if it cannot be read,
     * answering fails.
     */
    public NtlmScheme(String challenge, PasswordAuthentication credentials) {
        this.credentials = credentials;
        // A header such as "NTLM" with no token is the opening challenge: nothing is processed,
        // and the first answer is the negotiate message.
        if (null != token(challenge)) {
            try {
                processChallenge(challenge);
            } catch (HttpAuthenticationException e) {
                challengeError = e;
            }
        }
    }

    public String getSchemeName() {
        return "ntlm";
    }

    private static String token(String challenge) {
        // Returns the trimmed text after the first space. "NTLM abc" gives "abc", while "NTLM" or
        // "NTLM   " give null.
        String s = challenge.trim();
        int sp = s.indexOf(' ');
        if (sp < 0) {
            return null;
        }
        String t = s.substring(sp + 1).trim();
        return t.length() == 0 ? null : t;
    }

    /**
     * Reads the server's challenge message (type 2).
     */
    public void processChallenge(String challenge) throws HttpAuthenticationException {
        String t = token(challenge);
        if (null == t) {
            throw new HttpAuthenticationException("NTLM challenge without a message: " + challenge);
        }
        byte[] msg;
        try {
            msg = Base64.getDecoder().decode(t);
        } catch (IllegalArgumentException e) {
            throw new HttpAuthenticationException("NTLM challenge is not base64: " + t, e);
        }
        // 32 bytes covers the signature (8), type (4), target name buffer (8), flags (4) and
        // challenge (8). This length check comes first so that the type read and the signature
        // loop stay inside the array.
        if (msg.length < 32 || readInt(msg, 8) != 2) {
            throw new HttpAuthenticationException("Not an NTLM challenge message");
        }
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (msg[i] != SIGNATURE[i]) {
                throw new HttpAuthenticationException("Bad NTLM signature");
            }
        }
        // The flags sit at offset 20 and the challenge at offsets 24 to 31, fixed places in the
        // type 2 layout.
        serverFlags = readInt(msg, 20);
        serverChallenge = new byte[8];
        System.arraycopy(msg, 24, serverChallenge, 0, 8);
        // A good challenge clears a failure left by the constructor, so answering can go on.
        challengeError = null;
        targetInfo = new byte[0];
        // The target information buffer's length is at offset 40 and its offset at 44. It is used
        // only when the message is at least 48 bytes long and the buffer lies wholly inside the
        // message; otherwise it stays empty.
        if (msg.length >= 48) {
            int len = readShort(msg, 40);
            int off = readInt(msg, 44);
            if (len > 0 && off >= 0 && off + len <= msg.length) {
                targetInfo = new byte[len];
                System.arraycopy(msg, off, targetInfo, 0, len);
            }
        }
    }

    /**
     * @return the negotiate message before a challenge came, the authenticate message after
     */
    public String authenticate(String host, String domain) throws HttpAuthenticationException, UnsupportedEncodingException {
        if (null != challengeError) {
            throw challengeError;
        }
        // Null host or domain become empty strings, which encode to empty payload fields.
        byte[] msg = null == serverChallenge ? negotiateMessage() : authenticateMessage(null == host ? "" : host, null == domain ? "" : domain);
        return "NTLM " + Base64.getEncoder().encodeToString(msg);
    }

    /**
     * Builds the 32-byte type 1 message: the signature, type 1, the requested flags, and two empty
     * buffers that point at offset 0.
     */
    private static byte[] negotiateMessage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SIGNATURE, 0, SIGNATURE.length);
        writeInt(out, 1);
        writeInt(out, FLAG_UNICODE | FLAG_OEM | FLAG_REQUEST_TARGET | FLAG_NTLM | FLAG_ALWAYS_SIGN | FLAG_EXTENDED_SECURITY);
        writeSecBuf(out, 0, 0); // domain
        writeSecBuf(out, 0, 0); // workstation
        return out.toByteArray();
    }

    private byte[] authenticateMessage(String host, String domain) throws HttpAuthenticationException, UnsupportedEncodingException {
        if (null == credentials) {
            throw new HttpAuthenticationException("No credentials for NTLM authentication");
        }
        String user = credentials.getUserName();
        try {
            // The NT hash is the MD4 of the password's UTF-16LE bytes.
            byte[] ntHash = md4(new String(credentials.getPassword()).getBytes("UTF-16LE"));
            // The NTLMv2 key is HMAC-MD5 under the NT hash over the upper-cased user name followed
            // by the domain. The domain is used as given, not upper-cased.
            byte[] v2Hash = hmacMd5(ntHash, (user.toUpperCase() + domain).getBytes("UTF-16LE"));
            SecureRandom random = new SecureRandom();
            byte[] clientNonce = new byte[8];
            random.nextBytes(clientNonce);
            // Blob layout: a 0x0101 header int, a zero int, an 8-byte timestamp, the client nonce,
            // a zero int, the target information and a closing zero int.
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            writeInt(blob, 0x00000101);
            writeInt(blob, 0);
            // Adds a fixed epoch offset to the current milliseconds and multiplies by 10000 to get
            // 100-nanosecond ticks. The result is then written low byte first.
            long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
            for (int i = 0; i < 8; i++) {
                blob.write((int) (time >>> (8 * i)) & 0xff);
            }
            blob.write(clientNonce, 0, 8);
            writeInt(blob, 0);
            blob.write(targetInfo, 0, targetInfo.length);
            writeInt(blob, 0);
            byte[] blobBytes = blob.toByteArray();
            // The proof is the HMAC over the server challenge followed by the blob. The NT
            // response is that 16-byte proof followed by the blob itself.
            byte[] proof = hmacMd5(v2Hash, concat(serverChallenge, blobBytes));
            byte[] ntResponse = concat(proof, blobBytes);
            byte[] lmNonce = new byte[8];
            random.nextBytes(lmNonce);
            // The LM response is always 24 bytes: a 16-byte HMAC over the server challenge and a
            // separate random nonce, followed by that 8-byte nonce.
            byte[] lmResponse = concat(hmacMd5(v2Hash, concat(serverChallenge, lmNonce)), lmNonce);

            byte[] domainBytes = domain.getBytes("UTF-16LE");
            byte[] userBytes = user.getBytes("UTF-16LE");
            byte[] hostBytes = host.getBytes("UTF-16LE");
            // The payload starts right after the fixed header. That header is 8 bytes of
            // signature, 4 of type, six 8-byte buffers and 4 of flags, 64 in all. Each buffer's
            // offset adds up the lengths before it, so the writeSecBuf calls must stay in the same
            // order as the payload writes below.
            int offset = 64;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(SIGNATURE, 0, SIGNATURE.length);
            writeInt(out, 3);
            writeSecBuf(out, lmResponse.length, offset);
            offset += lmResponse.length;
            writeSecBuf(out, ntResponse.length, offset);
            offset += ntResponse.length;
            writeSecBuf(out, domainBytes.length, offset);
            offset += domainBytes.length;
            writeSecBuf(out, userBytes.length, offset);
            offset += userBytes.length;
            writeSecBuf(out, hostBytes.length, offset);
            offset += hostBytes.length;
            // The session key buffer is empty and points at the end of the payload.
            writeSecBuf(out, 0, offset); // session key
            // Extended security is kept in the reply only when the server's flags carry it.
            writeInt(out, FLAG_UNICODE | FLAG_NTLM | FLAG_ALWAYS_SIGN | (serverFlags & FLAG_EXTENDED_SECURITY));
            out.write(lmResponse, 0, lmResponse.length);
            out.write(ntResponse, 0, ntResponse.length);
            out.write(domainBytes, 0, domainBytes.length);
            out.write(userBytes, 0, userBytes.length);
            out.write(hostBytes, 0, hostBytes.length);
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new HttpAuthenticationException("Cannot compute the NTLM response", e);
        }
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        // Little-endian: 0x01020304 is written as the bytes 04 03 02 01.
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 24) & 0xff);
    }

    private static void writeSecBuf(ByteArrayOutputStream out, int length, int offset) {
        // A security buffer is the 16-bit length written twice (length, then maximum length)
        // followed by the 32-bit offset. Only the low 16 bits of the length are kept.
        out.write(length & 0xff);
        out.write((length >>> 8) & 0xff);
        out.write(length & 0xff);
        out.write((length >>> 8) & 0xff);
        writeInt(out, offset);
    }

    private static int readInt(byte[] b, int off) {
        // Masking each byte with 0xff stops sign extension from setting the upper bits.
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }

    private static int readShort(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    /**
     * MD4 (RFC 1320), which the NT password hash needs and the JDK does not offer.
     */
    static byte[] md4(byte[] input) {
        // The four 32-bit chaining words that MD4 starts from; each block's result is added into
        // them.
        int[] s = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
        long bitLen = (long) input.length * 8;
        // Room for the data, the 0x80 byte and the 8-byte length, rounded up to whole 64-byte
        // blocks. For example, 55 bytes fit in 64, but 56 bytes need 128 because the marker and
        // length no longer fit after them.
        int padLen = ((input.length + 8) / 64 + 1) * 64;
        byte[] msg = new byte[padLen];
        System.arraycopy(input, 0, msg, 0, input.length);
        // The bytes after the marker stay zero from array creation, and the bit length fills the
        // last eight bytes low byte first.
        msg[input.length] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            msg[padLen - 8 + i] = (byte) (bitLen >>> (8 * i));
        }
        int[] x = new int[16];
        for (int blk = 0; blk < padLen; blk += 64) {
            for (int i = 0; i < 16; i++) {
                // Each 64-byte block is read as sixteen little-endian words.
                x[i] = readInt(msg, blk + i * 4);
            }
            int a = s[0], b = s[1], c = s[2], d = s[3];
            int[] r1 = { 3, 7, 11, 19 };
            for (int i = 0; i < 16; i++) {
                int t = a + ((b & c) | (~b & d)) + x[i];
                // Each step rotates the sum into b and shifts the other registers along. Sixteen
                // steps is a multiple of four, so the registers end each round back in their
                // places.
                a = d; d = c; c = b; b = Integer.rotateLeft(t, r1[i % 4]);
            }
            int[] r2 = { 3, 5, 9, 13 };
            // Round two takes the words in this order, and round three uses k3 below.
            int[] k2 = { 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15 };
            for (int i = 0; i < 16; i++) {
                int t = a + ((b & c) | (b & d) | (c & d)) + x[k2[i]] + 0x5a827999;
                a = d; d = c; c = b; b = Integer.rotateLeft(t, r2[i % 4]);
            }
            int[] r3 = { 3, 9, 11, 15 };
            int[] k3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
            for (int i = 0; i < 16; i++) {
                int t = a + (b ^ c ^ d) + x[k3[i]] + 0x6ed9eba1;
                a = d; d = c; c = b; b = Integer.rotateLeft(t, r3[i % 4]);
            }
            // The block's result is added into the chaining words, so each later block builds on
            // the earlier ones.
            s[0] += a;
            s[1] += b;
            s[2] += c;
            s[3] += d;
        }
        byte[] out = new byte[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // The digest is the four chaining words written out little-endian, giving 16
                // bytes.
                out[i * 4 + j] = (byte) (s[i] >>> (8 * j));
            }
        }
        return out;
    }
}
