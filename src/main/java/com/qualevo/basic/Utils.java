package com.qualevo.basic;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.swing.JOptionPane;

/**
 * Static helpers for byte-order conversion, hex and string encoding, stream reads and message
 * dialogs.
 */
public class Utils {

    public Utils() {
    }

    /**
     * read data in Little-Endian
     *
     * @param buf
     * @param offset
     * @param len
     * @return int
     */
    public static int getLittleEndianint(byte[] buf, int offset, int len) {
        int ret = 0;
        // Allocated before the len check, so a negative len throws NegativeArraySizeException
        // instead of returning -1.
        int[] values = new int[len];

        if (buf == null) {
            // Failures return -1, which is also what a 4-byte read of FF FF FF FF returns.
            return -1;
        }

        if (len != 1 && len != 2 && len != 4) {
            return -1;
        }

        if (offset + len > buf.length) {
            return -1;
        }

        for (int i = 0; i < len; i++) {
            values[i] = buf[offset + i];
            // Masking undoes byte sign extension, so 0x80 adds 128, not -128.
            values[i] &= 0xff;
            // Bytes 34 12 give 0x1234. A 4-byte read with the top bit set gives a negative int.
            ret |= values[i] << i * 8;
        }

        return ret;
    }

    /**
     * read data in Big-Endian
     *
     * @param buf
     * @param offset
     * @param len
     * @return int
     */
    public static int getBigEndianint(byte[] buf, int offset, int len) {
        int ret = 0;
        int[] values = new int[len];

        if (buf == null) {
            return -1;
        }

        if (len != 1 && len != 2 && len != 4) {
            return -1;
        }

        if (offset + len > buf.length) {
            return -1;
        }

        for (int i = 0; i < len; i++) {
            values[i] = buf[offset + i];
            values[i] &= 0xff;
            // Bytes 12 34 give 0x1234.
            ret = (ret << 8) | values[i];
        }
        return ret;
    }

    /**
     * store 1-byte, 2-byte or 4-byte int in buf in Big-Endian byte order
     *
     * @param buf
     * @param offset
     * @param value
     * @param len
     * @return long
     */
    public static long setBigEndianint(byte[] buf, int offset, long value, int len) {
        if (len != 1 && len != 2 && len != 4) {
            return -1;
        }

        if (buf == null) {
            return -1;
        }

        if (offset + len > buf.length) {
            return -1;
        }

        for (int i = 0; i < len; i++) {
            // Writes the highest byte first. 0x1234 with len 2 gives 12 34. Bits above len bytes
            // are dropped without notice.
            buf[offset + i] = (byte) ((value >> 8 * (len - i - 1)) & 0xff);
        }

        return value;
    }

    /**
     * store 1-byte, 2-byte or 4-byte int in buf in Little-Endian byte order
     *
     * @param buf
     * @param offset
     * @param value
     * @param len
     * @return long
     */
    public static long setLittleEndianint(byte[] buf, int offset, long value, int len) {
        if (len != 1 && len != 2 && len != 4) {
            return -1;
        }

        if (buf == null) {
            return -1;
        }

        if (offset + len > buf.length) {
            return -1;
        }

        for (int i = 0; i < len; i++) {
            // Writes the lowest byte first. 0x1234 with len 2 gives 34 12.
            buf[offset + i] = (byte) ((value >> 8 * i) & 0xff);
        }

        return value;
    }

    /**
     * 向buf中写入字符串
     *
     * @param buf
     * @param offset
     * @param value
     * @return
     */
    public static int setString(byte[] buf, int offset, String value) {
        if (buf == null) {
            return -1;
        }

        // Encodes with the platform default charset; the bounds check and the count use the bytes.
        byte[] bytes = value.getBytes();
        if (offset + bytes.length > buf.length) {
            return -1;
        }

        System.arraycopy(bytes, 0, buf, offset, bytes.length);
        return bytes.length;
    }

    /**
     * read len of bytes from in
     *
     * @param in
     * @param len
     * @return byte[]
     * @throws IOException
     * @throws EndException
     */
    public static byte[] getbyte(InputStream in, int len) throws IOException, EndException {
        if (in == null) {
            return null;
        }

        byte[] ret = new byte[len];
        int tmp = 0;

        // Reads one byte at a time. If the stream ends early, EndException is thrown and the bytes
        // already read are lost.
        for (int i = 0; i < len; i++) {
            tmp = in.read();

            if (tmp == -1) {
                throw new EndException("File Eof!");
            }

            ret[i] = (byte) (tmp & 0x0ff);
        }

        return ret;
    }

    /**
     * read len of string, using default charset
     *
     * @param in
     * @param len
     * @return String
     * @throws IOException
     * @throws EndException
     */
    public static String getString(InputStream in, int len) throws IOException, EndException {
        byte[] buf = getbyte(in, len);
        // Decodes with the platform default charset.
        return new String(buf);
    }

    public static String getString(InputStream in, int len, String charset) throws IOException, EndException {
        byte[] buf = getbyte(in, len);
        return new String(buf, charset);
    }

    /**
     * read 1-byte, 2-byte or 4-byte data from in in Little-Endian byte ordre
     *
     * @param in
     * @param len
     * @return int
     * @throws IOException
     * @throws EndException
     */
    public static int getLittleEndianint(InputStream in, int len) throws IOException, EndException {
        int[] values = new int[len];
        if (in == null) {
            return -1;
        }

        if (len != 1 && len != 2 && len != 4) {
            return -1;
        }

        int ret = 0;
        for (int i = 0; i < len; i++) {
            // read() returns 0-255, so no mask is needed. -1 marks end of stream.
            values[i] = in.read();
            if (values[i] == -1) {
                throw new EndException("File Eof!");
            }

            ret |= values[i] << i * 8;
        }

        return ret;
    }

    /**
     * read 1-byte, 2-byte or 4-byte data from in in Big-Endian byte order
     *
     * @param in
     * @param len
     * @return int
     * @throws IOException
     * @throws EndException
     */
    public static int getBigEndianint(InputStream in, int len) throws IOException, EndException {
        int[] values = new int[len];

        if (in == null) {
            return -1;
        }

        if (len != 1 && len != 2 && len != 4) {
            return -1;
        }

        int ret = 0;
        for (int i = 0; i < len; i++) {
            values[i] = in.read();
            if (values[i] == -1) {
                throw new EndException("File Eof!");
            }

            ret = (ret << 8) | values[i];
        }

        return ret;
    }

    /**
     * convent long to IP
     *
     * @param ipaddress
     * @return String
     */
    public static String iplongToIp(long ipaddress) {
        StringBuffer sb = new StringBuffer("");
        sb.append(String.valueOf((ipaddress >>> 24)));
        sb.append(".");
        sb.append(String.valueOf((ipaddress & 0x00FFFFFF) >>> 16));
        sb.append(".");
        sb.append(String.valueOf((ipaddress & 0x0000FFFF) >>> 8));
        sb.append(".");
        sb.append(String.valueOf((ipaddress & 0x000000FF)));
        return sb.toString();
    }

    /**
     * convert ip to long
     *
     * @param ipaddress
     * @return long
     */
    public static long ipStrToLong(String ipaddress) {
        long[] ip = new long[4];
        //先找到IP地址字符串中.的位置
        int position1 = ipaddress.indexOf(".");
        int position2 = ipaddress.indexOf(".", position1 + 1);
        int position3 = ipaddress.indexOf(".", position2 + 1);
        //将每个.之间的字符串转换成整型
        ip[0] = Long.parseLong(ipaddress.substring(0, position1));
        ip[1] = Long.parseLong(ipaddress.substring(position1 + 1, position2));
        ip[2] = Long.parseLong(ipaddress.substring(position2 + 1, position3));
        ip[3] = Long.parseLong(ipaddress.substring(position3 + 1));
        return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
    }

    /**
     * Convert the uuid to binary code
     *
     * @param uuid
     * @return
     */
    public static byte[] UUIDToBin(UUID uuid) {
        String s = uuid.toString();
        // Drops the hyphens at 8, 13, 18 and 23 of the 8-4-4-4-12 form, leaving 32 hex digits for
        // 16 bytes.
        String uuidString = s.substring(0, 8) + s.substring(9, 13) + s.substring(14, 18) + s.substring(19, 23) + s.substring(24);
        return HexToBin(uuidString);
    }

    public static byte[] UUIDToBin(String s) {
        // Assumes the same hyphenated 36-char layout.
        String uuidString = s.substring(0, 8) + s.substring(9, 13) + s.substring(14, 18) + s.substring(19, 23) + s.substring(24);
        return HexToBin(uuidString);

    }

    /**
     * BinToHex
     *
     * @param data
     * @return String
     */
    public static String BinToHex(byte[] data) {
        String result = "";
        for (int i = 0; i < data.length; i++) {
            // Pads values below 0x10 to two digits. {0x0A, 0xFF} gives "0AFF".
            if ((data[i] & 0xff) <= 0x0F) {
                result = result + "0" + Integer.toHexString(data[i] & 0xff).toUpperCase();
            } else {
                result = result + Integer.toHexString(data[i] & 0xff).toUpperCase();
            }
        }
        return result;
    }

    /**
     * HexToBin
     *
     * @param hexString
     * @return byte[]
     */
    public static byte[] HexToBin(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }

        hexString = hexString.toUpperCase();
        // With an odd length, the last digit is ignored.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) ((charToByte(hexChars[pos]) << 4) | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte charToByte(char c) {
        // Input is upper-cased first, so a-f match. Any other character gives -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * ShowError
     *
     * @param msg
     */
    public static void ShowError(String msg) {
        // Modal with no parent, so it blocks the calling thread until dismissed.
        JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * ShowWarning
     *
     * @param msg
     */
    public static void ShowWarning(String msg) {
        JOptionPane.showMessageDialog(null, msg, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * ShowInfo
     *
     * @param msg
     */
    public static void ShowInfo(String msg) {
        JOptionPane.showMessageDialog(null, msg, "Information", JOptionPane.INFORMATION_MESSAGE);
    }

    public static String hexdump(byte[] data, int start, int len) {
        int offset, value;
        String res = "";
        String RowHeader;
        offset = start;
        value = 0;
        // len is an end offset, not a count from start. Rows start at multiples of 16, so a start
        // off that boundary gets no first header.
        while (offset < len) {
            value = data[offset];

            if ((offset % 0x10) == 0) {
                RowHeader = Integer.toHexString(offset);
                // Pads to 9 digits, so offset 0x10 gives "000000010h".
                for (int i = (8 - RowHeader.length()); i >= 0; i--) {
                    RowHeader = "0" + RowHeader;
                }
                if (offset == 0)
                    res = RowHeader + "h ";
                else
                    res = res + "\n" + RowHeader + "h ";
            }
            String strVal = Integer.toHexString(value & 0xFF).toUpperCase();
            if (strVal.length() == 1)
                strVal = "0" + strVal;
            res = res + " " + strVal;
            offset++;
        }
        System.out.println(res);
        return res;
    }

    public static String hexdump(InputStream in, int limit) throws IOException {
        int offset, value;
        String res = "";
        String RowHeader;
        offset = 0;
        value = 0;
        // The limit is tested before read(), so at most limit bytes are shown and consumed.
        while (offset < limit && ((value = in.read()) != -1)) {
            if ((offset % 0x10) == 0) {
                RowHeader = Integer.toHexString(offset);
                for (int i = (8 - RowHeader.length()); i >= 0; i--) {
                    RowHeader = "0" + RowHeader;
                }
                if (offset == 0)
                    res = RowHeader + "h ";
                else
                    res = res + "\n" + RowHeader + "h ";
            }
            offset++;
            // Values are 0-255 here, so no mask is needed.
            String strVal = Integer.toHexString(value).toUpperCase();
            if (strVal.length() == 1)
                strVal = "0" + strVal;
            res = res + " " + strVal;

        }
        return res;
    }

}
