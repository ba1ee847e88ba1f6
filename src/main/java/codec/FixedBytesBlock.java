/*
 * Wraps a byte array as a ByteBlock; emptyDigest comes from ByteUtil.toBytes.
 */
package codec;

public final class FixedBytesBlock extends ByteBlock {
    public FixedBytesBlock(byte[] bytes) {
        super(bytes);
    }

    @Override public byte[] emptyDigest() {
        return ByteUtil.toBytes("");
    }
}
