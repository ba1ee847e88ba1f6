/*
 * Same as FixedBytesBlock: wraps bytes as a ByteBlock, with emptyDigest built by ByteUtil.toBytes.
 */
package codec;

public final class FixedBytesBlockAlt extends ByteBlock {
    public FixedBytesBlockAlt(byte[] bytes) {
        super(bytes);
    }

    @Override public byte[] emptyDigest() {
        return ByteUtil.toBytes("");
    }
}
