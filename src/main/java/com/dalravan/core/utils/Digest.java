package com.dalravan.core.utils;

/**
 * Incremental message digest. Update calls accumulate input until one of the digest methods closes
 * it and produces the hash.
 */
public interface Digest
{

    /**
     * Redeclared so that implementations are expected to describe themselves.
     */
    @Override
    String toString();

    /**
     * Return the size, in bytes, of the digest produced by this message digest
     */
    int getDigestLength();

    /**
     * Update the message digest with a single byte
     */
    void update(byte in);

    /**
     * Update the message digest with a block of bytes
     *
     * @param in   Byte[] buffer containing the data
     * @param inOff offset within buffer to begin from
     * @param len  length of the data to process
     */
    void update(byte[] in, int inOff, int len);

    /**
     * Update the message digest with a block of bytes
     */
    void update(byte[] in);

    /**
     * Close the digest, producing the
     * final digest value.
     *
     * @param out   the output buffer to receive the digest
     * @param outOff  offset into the out buffer the digest is stored at
     * @param len  length of the output area
     * @return number of bytes placed into digest
     */
    int digest(byte[] out, int outOff, int len);

    /**
     * Close the digest, producing the final digest value.
     *
     * @return A new buffer containing the digest
     */
    byte[] digest();

    /**
     * Close the digest, producing the final digest value.
     *
     * @param out  An output buffer for the digest
     * @return The buffer containing the digest
     */
    byte[] digest(byte[] out);
    
     /**
     * Reset the digest back to its initial state.
     */
    void reset();

    /**
     * Return the internal byte length of this digest.
     */
    int getBlockLength();

    /**
     * return a copy of the MessageDigest.
     */
    Digest copy();
}
