package com.hikvision.notify.util;

public class BytesUtils {
    /**
     * 将长度为2的bytes数组转化为int <br>
     * 
     * @param bytes
     *            二进制数组
     * @return int类型数据
     */
    public static int byteArrayToInt(byte[] bytes) {
        // Reads two bytes big-endian, unsigned: {0x01, 0x02} gives 258.
        return bytes[1] & 0xFF | (bytes[0] & 0xFF) << 8;
    }

    /**
     * 将一串int数据转化为2字节的bytes数据 <br>
     * 
     * @param i
     *            int数据
     * @return 该数据对应的bytes数组
     */
    public static byte[] intToByteArray(int i) {
        // Keeps only the low 16 bits: 65537 gives {0x00, 0x01}.
        return new byte[] { (byte) (0xFF & (i >> 8)), (byte) (0xFF & i), };
    }
}
