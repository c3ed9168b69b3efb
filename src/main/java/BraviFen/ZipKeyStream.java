/*
 * Keeps three 32-bit keys seeded by a password. nextKeyByte derives a keystream byte from key2
 * without changing state, and updateKey then advances all three keys with one data byte, so
 * callers alternate the two for each byte.
 */
package BraviFen;

public class ZipKeyStream {
    private int key0 = 0;
    private int key1 = 0;
    private int key2 = 0;

    public ZipKeyStream()
    {
    }

    public ZipKeyStream(byte[] password) {
        initKeys(password);
    }

    public void initKeys(byte[] password) {
        this.key0 = 0x12345678;
        this.key1 = 0x23456789;
        this.key2 = 0x34567890;

        updateKeys(password);
    }

    public byte nextKeyByte() {
        int temp = (this.key2 & 0xffff) | 2;
        // With key2's low 16 bits at 0, temp is 2 and (2 * 3) >> 8 gives 0.
        return (byte) ((temp * (temp ^ 1)) >> 8);
    }

    public void updateKey(byte c) {
        this.key0 = ZipCrc.update(this.key0, c);
        this.key1 += (this.key0 & 0xff);
        this.key1 = (this.key1 * 134775813) + 1;
        this.key2 = ZipCrc.update(this.key2, (byte) (this.key1 >> 24));
    }

    public void updateKeys(byte[] keys) {
        for (int i = 0; i < keys.length; i++) {
            updateKey(keys[i]);
        }
    }
}
