package it.reply.sytel.flowapp.util.binary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class provides handy methods to perform conversion between byte arrays and numeric types
 */
public class ByteArrayConverter {
    /**
     * Maximum unsigned 8 bit unsigned integer (255 decimal value)
     */
    public static final short UINT8_MAX     = 0x00FF;
    /**
     * Maximum unsigned 16 bit unsigned integer (65535 decimal value)
     */
    public static final int UINT16_MAX      = 0x0000FFFF;
    /**
     * Maximum unsigned 32 bit unsigned integer (4294967295 decimal value)
     */
    public static final long UINT32_MAX     = 0x00000000FFFFFFFFL;

    /**
     * One scratch buffer per instance, used by all the instance conversions. Eight bytes fits the
     * widest type handled (long and double). Every use locks on this buffer, so concurrent calls
     * on the same instance never mix their clear/put/get steps. The static methods never touch it
     * and need no lock.
     */
    private ByteBuffer numericBuffer = null;
    
    /** Creates a new instance of ByteArrayConverter */
    public ByteArrayConverter() {
        // The capacity must stay at least 8, or the 8-byte put/get calls below would overflow the
        // buffer.
        this.numericBuffer = ByteBuffer.allocate(8);
    }
    
    /**
     * Convert a single byte into the corresponding 8bit unsigned value.
     *
     * @param octet         Byte to be converted
     * @return              Java <b>short</b> individuating the 8bit unsigned integer (between 0 and 255).
     */
    public static short convertOctetToUInt8(byte octet) {
        // Use bitmask in order to avoid confusion with signed numbers 
        // (Java doesn't have unsigned types) 
        return (short) (octet & 0x00FF);
    }

    /**
     * Convert an array of 2 bytes to a 16bit number
     *
     * @param word                          Byte array with exactly 2 elements
     * @return                              16b integer individuating the source values. Convertions 
     *                                      are performed to the native byte order
     * @throws IllegalArgumentException     Raised when the input <b>word</b> is <b>null</b>
     * @throws ArrayIndexOutOfBoundsException Raised when input array has <b>length</b> different from 2
     */
    public static int convertWordToUInt16(byte[] word) {
        // With native order the result depends on the platform. Bytes {0x01, 0x02} give 258 on a
        // big-endian machine and 513 on a little-endian one.
        return convertWordToUInt16(word, ByteOrder.nativeOrder());
    }

    /**
     * Convert an array of 2 bytes to a 16bit number
     *
     * @param word                          Byte array with exactly 2 elements
     * @param byteOrder                     Order determining the big/little endianess
     * @return                              16b integer individuating the source values. 
     * @throws IllegalArgumentException     Raised when the input <b>word</b> is <b>null</b>
     * @throws ArrayIndexOutOfBoundsException Raised when input array has <b>length</b> different from 2
     */
    public static int convertWordToUInt16(byte[] word, ByteOrder byteOrder) {
        int result;

        // Check input param
        if (word == null)
            throw new IllegalArgumentException("Input array is null");
        // A wrong length is reported as ArrayIndexOutOfBoundsException, not
        // IllegalArgumentException, so callers must catch both to handle bad input.
        if (word.length != 2)
            throw new ArrayIndexOutOfBoundsException("Input array must have size = 2");

        // Obtain byte values as an integer between 0 and 255 
        int b0 = (word[0] & 0x000000FF);
        // Masking stops sign extension. Without it, byte 0xFF would become -1 instead of 255 and
        // corrupt the sum below.
        int b1 = (word[1] & 0x000000FF);

        // Elaborate result
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            // Any order other than BIG_ENDIAN, including null, is read as little-endian. Example:
            // {0x12, 0x34} gives 0x1234 = 4660 big-endian, or 0x3412 = 13330 otherwise. The result
            // is always between 0 and UINT16_MAX.
            result = (b0 << 8) + b1;
        } else {
            result = b0 + (b1 << 8);
        }
        
        return result;
    }
    
    /**
     * Convert an array of 2 bytes to a 16bit signed number
     *
     * @param word                          Byte array with exactly 2 elements
     * @return                              16b integer individuating the source values. Convertions 
     *                                      are performed to the native byte order
     * @throws IllegalArgumentException     Raised when the input <b>word</b> is <b>null</b>
     * @throws ArrayIndexOutOfBoundsException Raised when input array has <b>length</b> different from 2
     */
    public short convertWordToJavaShort(byte[] word) {
        // Unlike the static UInt16 variant, this goes through the shared buffer, so it needs an
        // instance.
        return this.convertWordToJavaShort(word, ByteOrder.nativeOrder());
    }
    
    /**
     * Convert an array of 2 bytes to a 16bit number. The number can be either negative or positive, this is due 
     * to the fact that this method uses the Java primitives native short number representation
     *
     * @param word                          Byte array with exactly 2 elements
     * @param byteOrder                     Order determining the big/little endianess
     * @return                              16b integer individuating the source values
     * @throws IllegalArgumentException     Raised when the input <b>word</b> is <b>null</b>
     * @throws ArrayIndexOutOfBoundsException Raised when input array has <b>length</b> different from 2
     */
    public short convertWordToJavaShort(byte[] word, ByteOrder byteOrder) {
        short result = 0;

        // Check input param
        if (word == null)
            throw new IllegalArgumentException("Input array is null");
        if (word.length != 2)
            throw new ArrayIndexOutOfBoundsException("Input array must have size = 2");

        // Elaborate result
        synchronized (this.numericBuffer) {
            this.numericBuffer.clear();
            this.numericBuffer.order(byteOrder);
            this.numericBuffer.put(word);
            this.numericBuffer.flip();
            // The result is signed. {0xFF, 0xFE} read big-endian gives -2, where
            // convertWordToUInt16 gives 65534.
            result = this.numericBuffer.getShort();
        }
        
        return result;
    }

    /**
     * Convert an array of 4 bytes to a 32bit number
     *
     * @param dword                         Byte array of exactly 4 elements
     * @return                              32b integer individuating the source values. Convertions 
     *                                      are performed to the native byte order
     * @throws IllegalArgumentException     Raised when the input <b>dword</b> is <b>null</b>
     * @throws ArrayIndexOutOfBoundsException Raised when input array has <b>length</b> different from 4
     */
    public static long convertDWordToUInt32(byte[] dword) {
        return convertDWordToUInt32(dword, ByteOrder.nativeOrder());
    }

    /**
     * Convert an array of 4 bytes to a 32bit number
     *
     * @param dword                         Byte array of exactly 4 elements
     * @param byteOrder                     Order determining the big/little endianess
     * @return                              32b integer individuating the source values. 
     * @throws IllegalArgumentException     Raised when the input <b>dword</b> is <b>null</b>
     * @throws ArrayIndexOutOfBoundsException Raised when input array has <b>length</b> different from 4
     */
    public static long convertDWordToUInt32(byte[] dword, ByteOrder byteOrder) {
        long result;

        // Check parameter
        if (dword == null)
            throw new IllegalArgumentException("Input array is null");
        if (dword.length != 4)
            throw new ArrayIndexOutOfBoundsException("Input array must have size = 4");        
        
        // Obtain byte values between 0 and 255 
        long b0 = (dword[0] & 0x00000000000000FFL);
        long b1 = (dword[1] & 0x00000000000000FFL);
        long b2 = (dword[2] & 0x00000000000000FFL);
        long b3 = (dword[3] & 0x00000000000000FFL);

        // Evaluate result
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            // The result is always between 0 and UINT32_MAX. Example: {0xFF, 0xFF, 0xFF, 0xFF}
            // gives 4294967295, and {0x00, 0x00, 0x01, 0x00} gives 256 big-endian.
            result = (b0 << 24) + 
                     (b1 << 16) + 
                     (b2 << 8) + 
                      b3;
        } else {
            result = (b3 << 24) + 
                     (b2 << 16) + 
                     (b1 << 8) + 
                      b0;
        }  
        
        return result;
    }
        
        /**
     * Convert an array of 4 bytes to a 32bit number. It can be either negative or positive, this is due 
     * to the fact that this method returns use the Java primitives native type
     *
     * @param dword                         Byte array of exactly 4 elements
     * @return                              32b integer individuating the source values. Convertions 
     *                                      are performed to the native byte order
     * @throws IllegalArgumentException     Raised when the input <b>dword</b> is <b>null</b>
     * @throws ArrayIndexOutOfBoundsException Raised when input array has <b>length</b> different from 4
     */
    public int convertDWordToJavaInt(byte[] dword) {
        return this.convertDWordToJavaInt(dword, ByteOrder.nativeOrder());
    }

    /**
     * Convert an array of 4 bytes to a 32bit signed number
     *
     * @param dword                         Byte array of exactly 4 elements
     * @param byteOrder                     Order determining the big/little endianess
     * @return                              32b integer individuating the source values. 
     * @throws IllegalArgumentException     Raised when the input <b>dword</b> is <b>null</b>
     * @throws ArrayIndexOutOfBoundsException Raised when input array has <b>length</b> different from 4
     */
    public int convertDWordToJavaInt(byte[] dword, ByteOrder byteOrder) {
        int result = 0;

        // Check the input array
        if (dword == null)
            throw new IllegalArgumentException("Input array is null");
        if (dword.length != 4)
            throw new ArrayIndexOutOfBoundsException("Input array must have size = 4");

        synchronized (this.numericBuffer) {
            this.numericBuffer.clear();
            this.numericBuffer.order(byteOrder);
            this.numericBuffer.put(dword);
            this.numericBuffer.flip();
            // This reads the same four bytes as signed. {0xFF, 0xFF, 0xFF, 0xFF} gives -1 here and
            // 4294967295 from convertDWordToUInt32.
            result = this.numericBuffer.getInt();
        }

        return result;
    }
    
    /**
     * Convert an array of 4 bytes to a Java <b>float</b> value.
     * 
     * @param dword                         Byte array of exactly 4 elements
     * @return                              32b floating point value individuating the source bytes. The byte order used 
     *                                      for values composition is the native one
     * @throws IllegalArgumentException     Raised when the input <b>dword</b> is <b>null</b>
     * @throws ArrayIndexOutOfBoundsException Raised when input array has <b>length</b> different from 4
     */
    public float convertDWordToJavaFloat(byte[] dword) {
        return this.convertDWordToJavaFloat(dword, ByteOrder.nativeOrder());
    }

    /**
     * Convert an array of 4 bytes to a Java <b>float</b> value.
     * 
     * @param dword                         Byte array of exactly 4 elements
     * @param byteOrder                     Order determining the big/little endianess
     * @return                              32b floating point value individuating the source bytes
     * @throws IllegalArgumentException     Raised when the input <b>dword</b> is <b>null</b>
     * @throws ArrayIndexOutOfBoundsException Raised when input array has <b>length</b> different from 4
     */
    public float convertDWordToJavaFloat(byte[] dword, ByteOrder byteOrder) {
        float result = 0;

        // Check the input array
        if (dword == null)
            throw new IllegalArgumentException("Input array is null");
        if (dword.length != 4)
            throw new ArrayIndexOutOfBoundsException("Input array must have size = 4");
                
        synchronized (this.numericBuffer) {
            this.numericBuffer.clear();
            this.numericBuffer.order(byteOrder);
            this.numericBuffer.put(dword);
            this.numericBuffer.flip();
            // The bytes are taken as the raw IEEE 754 single-precision bit pattern, not converted
            // numerically. {0x3F, 0x80, 0x00, 0x00} read big-endian gives 1.0f.
            result = this.numericBuffer.getFloat();
        }

        return result;
    }

    /**
     * Convert an array of 8 bytes to a Java <b>long</b> value.
     * 
     * @param qword                         Byte array of exactly 8 elements
     * @return                              64b value individuating the source bytes. The byte order used 
     *                                      for values composition is the native one
     * @throws IllegalArgumentException     Raised when the input <b>qword</b> is <b>null</b>
     * @throws ArrayIndexOutOfBoundsException Raised when input array has <b>length</b> different from 8
     */
    public long convertQWordToJavaLong(byte[] qword) {
        return this.convertQWordToJavaLong(qword, ByteOrder.nativeOrder());
    }

    /**
     * Convert an array of 8 bytes to a Java <b>long</b> value.
     * 
     * @param qword                         Byte array of exactly 8 elements
     * @param byteOrder                     Order determining the big/little endianess
     * @return                              64b value individuating the source bytes
     * @throws IllegalArgumentException     Raised when the input <b>qword</b> is <b>null</b>
     * @throws ArrayIndexOutOfBoundsException Raised when input array has <b>length</b> different from 8
     */
    public long convertQWordToJavaLong(byte[] qword, ByteOrder byteOrder) {
        long result = 0;

        // Check the input array
        if (qword == null)
            throw new IllegalArgumentException("Input array is null");
        if (qword.length != 8)
            throw new ArrayIndexOutOfBoundsException("Input array must have size = 8");
                
        synchronized (this.numericBuffer) {
            this.numericBuffer.clear();
            this.numericBuffer.order(byteOrder);
            this.numericBuffer.put(qword);
            this.numericBuffer.flip();
            // This needs all 8 bytes of the buffer. The length check above is what keeps put from
            // overflowing it.
            result = this.numericBuffer.getLong();
        }

        return result;
    }

    /**
     * Convert an array of 8 bytes to a Java <b>double</b> value.
     * 
     * @param qword                         Byte array of exactly 8 elements
     * @return                              64b floating point value individuating the source bytes. The byte order used 
     *                                      for values composition is the native one
     * @throws IllegalArgumentException     Raised when the input <b>qword</b> is <b>null</b>
     * @throws ArrayIndexOutOfBoundsException Raised when input array has <b>length</b> different from 8
     */
    public double convertQWordToJavaDouble(byte[] qword) {
        return this.convertQWordToJavaDouble(qword, ByteOrder.nativeOrder());
    }

    /**
     * Convert an array of 8 bytes to a Java <b>double</b> value.
     * 
     * @param qword                         Byte array of exactly 8 elements
     * @param byteOrder                     Order determining the big/little endianess
     * @return                              64b floating point value individuating the source bytes
     * @throws IllegalArgumentException     Raised when the input <b>qword</b> is <b>null</b>
     * @throws ArrayIndexOutOfBoundsException Raised when input array has <b>length</b> different from 8
     */
    public double convertQWordToJavaDouble(byte[] qword, ByteOrder byteOrder) {
        double result = 0;

        // Check the input array
        if (qword == null)
            throw new IllegalArgumentException("Input array is null");
        if (qword.length != 8)
            throw new ArrayIndexOutOfBoundsException("Input array must have size = 8");
                
        synchronized (this.numericBuffer) {
            this.numericBuffer.clear();
            this.numericBuffer.order(byteOrder);
            this.numericBuffer.put(qword);
            this.numericBuffer.flip();
            // The bytes are taken as the raw IEEE 754 double-precision bit pattern. {0x3F, 0xF0,
            // 0, 0, 0, 0, 0, 0} read big-endian gives 1.0.
            result = this.numericBuffer.getDouble();
        }

        return result;
    }
    
    /**
     * Convert a number up to 255 into the correspondent 8bit unsigned value stored into a byte slot
     *
     *  
     * @param num                       Number making up the 8b unsigned int
     * @return                          Byte individuating the passed number
     * @throws IllegalArgumentException In case of number negative or greater than 255
     */
    public static byte convertUint8ToOctet(short num) {
        byte result;

        // Only 0..255 pass; 256 and -1 are rejected. Values above 127 come back as negative Java
        // bytes: 200 becomes (byte)-56, bit pattern 0xC8.
        if ((num >= 0) && (num <= ByteArrayConverter.UINT8_MAX))
            result = (byte)(num & UINT8_MAX);
        else
            throw new IllegalArgumentException("Argument must be between 0 and " + UINT8_MAX);

        return result;
    }

    /**
     * Convert a number up to 65535 into the correspondent 16bit unsigned value stored into a 
     * 2 bytes array, using native endianess
     *
     * @param num                       Number making up the 16b unsigned int
     *               
     * @return                          Array of 2 bytes individuating the passed number, ordered with 
     *                                  the native endianess
     * @throws IllegalArgumentException In case of number negative or greater than 65535
     */
    public static byte[] convertUint16ToWord(int num) {
        return ByteArrayConverter.convertUint16ToWord(num, ByteOrder.nativeOrder());
    }

    /**
     * Convert a number up to 65535 into the correspondent 16bit unsigned value stored into a 
     * 2 bytes array
     *
     * @param num                       Number making up the 16b unsigned int
     * @param byteOrder                 Order used to determine how octets will be filled               
     * @return                          Array of 2 bytes individuating the passed number, ordered with 
     *                                  the supplied endianess
     * @throws IllegalArgumentException In case of number negative or greater than 65535
     */
    public static byte[] convertUint16ToWord(int num, ByteOrder byteOrder) {
        byte[] result;

        // Range check first, so the two bytes written below always carry the whole value without
        // losing high bits.
        if ((num >= 0) && (num <= ByteArrayConverter.UINT16_MAX)) {
            result = new byte[2];
            if (byteOrder == ByteOrder.BIG_ENDIAN) {
                // The cast to byte keeps only the low 8 bits of each shifted value. Example: 4660
                // (0x1234) gives {0x12, 0x34} big-endian, or {0x34, 0x12} for any other order.
                result[0] = (byte)((num & 0x0000FFFF) >> 8);
                result[1] = (byte)(num & 0x000000FF);
            } else {
                result[0] = (byte)(num & 0x000000FF);
                result[1] = (byte)((num & 0x0000FFFF) >> 8);
            }
        } else {
            throw new IllegalArgumentException("Argument must be between 0 and " + UINT16_MAX);
        }

        return result;
    }
    
    /**
     * Encode a java <b>short</b> value as a 2 bytes array using native endianess.
     *
     * @param num                       Number making up the 16b signed int
     * @return                          Array of 2 bytes individuating the passed number, ordered with 
     *                                  the native endianess
     */
    public byte[] convertJavaShortToWord(short num) {
        return convertJavaShortToWord(num, ByteOrder.nativeOrder());
    }

    /**
     * Encode a java <b>short</b> value as a 2 bytes array.
     *
     * @param num                       Number making up the 16b signed int
     * @param byteOrder                 Order used to determine how octets will be filled               
     * @return                          Array of 2 bytes individuating the passed number, ordered with 
     *                                  the supplied endianess
     */
    public byte[] convertJavaShortToWord(short num, ByteOrder byteOrder) {
        // The array is sized 2 so get(result) copies exactly the two bytes putShort wrote. No
        // range check is needed, since every short fits.
        byte[] result = new byte[2];

        synchronized (this.numericBuffer) {
            this.numericBuffer.clear();
            this.numericBuffer.order(byteOrder);
            // The value is written in its signed form. -2 becomes {0xFF, 0xFE} big-endian, the
            // same bytes as 65534 from convertUint16ToWord.
            this.numericBuffer.putShort(num);
            this.numericBuffer.flip();
            this.numericBuffer.get(result);
        }

        return result;
    }

    /**
     * 
     * Convert a number up to 4294967295 into the correspondent 32bit unsigned value stored 
     * into a 4 bytes array, using native endianess.
     *
     * @param num                       Number making up the 32b unsigned int
     * @return                          Array of 4 bytes individuating the passed number, ordered with 
     *                                  the native endianess
     * @throws IllegalArgumentException In case of number negative or greater than 4294967295
     */
    public static byte[] convertUint32ToDWord(long num) {
        return convertUint32ToDWord(num, ByteOrder.nativeOrder());
    }

    /**
     * Convert a number up to 4294967295 into the correspondent 32bit unsigned value stored 
     * into a 4 bytes array
     *
     * @param num                       Number making up the 32b unsigned int
     * @param byteOrder                 Order used to determine how octets will be filled
     * @return                          Array of 4 bytes individuating the passed number, ordered with 
     *                                  the supplied endianess
     * @throws IllegalArgumentException In case of number negative or greater than 4294967295
     */
    public static byte[] convertUint32ToDWord(long num, ByteOrder byteOrder) {
        byte[] result;

        // A long parameter is needed because UINT32_MAX does not fit in a Java int. Negative
        // values and values above 4294967295 are rejected.
        if ((num >= 0) && (num <= ByteArrayConverter.UINT32_MAX)) {
            result = new byte[4];
            if (byteOrder == ByteOrder.BIG_ENDIAN) {
                // Each byte is masked and shifted, then cast, which keeps the low 8 bits. Example:
                // 0x12345678 gives {0x12, 0x34, 0x56, 0x78}, and 4294967295 gives four 0xFF bytes.
                result[0] = (byte)((num & 0x00000000FFFFFFFFL) >> 24);
                result[1] = (byte)((num & 0x0000000000FFFFFFL) >> 16);
                result[2] = (byte)((num & 0x000000000000FFFFL) >> 8);
                result[3] = (byte)((num & 0x00000000000000FFL));
            } else {
                // Any order other than BIG_ENDIAN, including null, is written low byte first.
                // 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
                result[0] = (byte)(num & 0x00000000000000FFL);
                // The literal has an extra leading zero digit but its value is 0xFFFF, the same
                // mask used in the big-endian branch.
                result[1] = (byte)((num & 0x0000000000000FFFFL) >> 8);
                result[2] = (byte)((num & 0x0000000000FFFFFFL) >> 16);
                result[3] = (byte)((num & 0x00000000FFFFFFFFL) >> 24);
            }
        } else {
            throw new IllegalArgumentException("Argument must be between 0 and " + ByteArrayConverter.UINT32_MAX);
        }

        return result;
    }

    /**
     * Encode a java <b>int</b> value as a 4 bytes array, using native endianess.
     *
     * @param num                       Number making up the 32b int
     * 
     * @return                          Array of 4 bytes individuating the passed number, ordered with 
     *                                  the native endianess.
     */
    public byte[] convertJavaIntToDWord(int num) {
        return this.convertJavaIntToDWord(num, ByteOrder.nativeOrder());
    }

    /**
     * Encode a java <b>int</b> value as a 4 bytes array.
     *
     * @param num                       Number making up the 32b int
     * @param byteOrder                 Order used to determine how octets will be filled
     * @return                          Array of 4 bytes individuating the passed number, ordered with 
     *                                  the user supplied endianess.
     */
    public byte[] convertJavaIntToDWord(int num, ByteOrder byteOrder) {
        byte[] result = new byte[4];

        synchronized (this.numericBuffer) {
            this.numericBuffer.clear();
            this.numericBuffer.order(byteOrder);
            this.numericBuffer.putInt(num);
            this.numericBuffer.flip();
            // get(result) copies exactly result.length bytes from the flipped buffer, which
            // matches what putInt wrote.
            this.numericBuffer.get(result);
        }

        return result;
    }
    
    /**
     * Encode a Java <b>float</b> value as an array of 4 bytes using native endianess.
     * 
     * @param num                       Value to be encoded
     * @return                          Array of 4 bytes individuating the passed <b>float</b>
     */
    public byte[] convertJavaFloatToDWord(float num) {
        return convertJavaFloatToDWord(num, ByteOrder.nativeOrder());
    }   

    /**
     * Encode a Java <b>float</b> value as an array of 4 bytes
     * 
     * @param num                       Value to be encoded
     * @param byteOrder                 Order used to determine how octets will be filled                
     * @return                          Array of 4 bytes individuating the passed <b>float</b>
     */
    public byte[] convertJavaFloatToDWord(float num, ByteOrder byteOrder) {
        byte[] result = new byte[4];

        synchronized (this.numericBuffer) {
            this.numericBuffer.clear();
            this.numericBuffer.order(byteOrder);
            // The float's IEEE 754 bit pattern is stored as it is, so NaN and infinities are
            // encoded too and no exception is raised.
            this.numericBuffer.putFloat(num);
            this.numericBuffer.flip();
            this.numericBuffer.get(result);
        }

        return result;
    }   

    /**
     * Encode a Java <b>long</b> value as an array of 8 bytes using native endianess.
     * 
     * @param num                       Value to be encoded
     * @return                          Array of 8 bytes individuating the passed <b>long</b>
     */
    public byte[] convertJavaLongToQWord(long num) {
        return convertJavaLongToQWord(num, ByteOrder.nativeOrder());
    }   

    /**
     * Encode a Java <b>long</b> value as an array of 8 bytes.
     * 
     * @param num                       Value to be encoded
     * @param byteOrder                 Order used to determine how octets will be filled                
     * @return                          Array of 8 bytes individuating the passed <b>long</b>
     */
    public byte[] convertJavaLongToQWord(long num, ByteOrder byteOrder) {
        byte[] result = new byte[8];

        synchronized (this.numericBuffer) {
            this.numericBuffer.clear();
            this.numericBuffer.order(byteOrder);
            this.numericBuffer.putLong(num);
            this.numericBuffer.flip();
            // All 8 bytes of the buffer are used. The result array is sized to match, so
            // get(result) never underflows.
            this.numericBuffer.get(result);
        }

        return result;
    }   
    
    /**
     * Encode a Java <b>double</b> value as an array of 8 bytes using native endianess.
     * 
     * @param num                       Value to be encoded
     * @return                          Array of 8 bytes individuating the passed <b>double</b>
     */
    public byte[] convertJavaDoubleToQWord(double num) {
        return convertJavaDoubleToQWord(num, ByteOrder.nativeOrder());
    }   

    /**
     * Encode a Java <b>double</b> value as an array of 8 bytes.
     * 
     * @param num                       Value to be encoded
     * @param byteOrder                 Order used to determine how octets will be filled                
     * @return                          Array of 8 bytes individuating the passed <b>double</b>
     */
    public byte[] convertJavaDoubleToQWord(double num, ByteOrder byteOrder) {
        byte[] result = new byte[8];

        synchronized (this.numericBuffer) {
            this.numericBuffer.clear();
            this.numericBuffer.order(byteOrder);
            this.numericBuffer.putDouble(num);
            this.numericBuffer.flip();
            // The double's IEEE 754 bit pattern is written unchanged. 1.0 gives {0x3F, 0xF0, 0, 0,
            // 0, 0, 0, 0} big-endian.
            this.numericBuffer.get(result);
        }

        return result;
    }   
    
    /**
     * Dump as a string the numeric contents of each octet making up the passed array starting from its 
     * first to its last placed element
     *
     * @param arr           Array to be dumped
     * @param rowLen        Max number of octets which can be written into a row of the final string. If the
     *                      passed array has more octets then they will be split and written into 
     *                      multiple rows. If it is greater than the array length all the octets are 
     *                      written into a single row
     * @return              Representation in human readable form of the passed array. Each octet will be 
     *                      represented into its hexadecimal form and will be separated from the following one 
     *                      in the same row by a blank space. The string always ends with a newline.
     * @throws IllegalArgumentException In case of null passed array   
     */
    public static String dumpByteArray(byte[] arr, int rowLen) {
        // Check parameter
        if (arr == null)
            throw new IllegalArgumentException("Passed byte array is null");

        // In case of a zero length array return immediately
        if (arr.length == 0)
            return new String();

        // All the array has to be dumped in a single line
        if (rowLen > arr.length)
            rowLen = -1;

        // An empty array has already returned an empty string with no trailing newline. From here
        // on at least one octet is written and the output ends with '\n'.
        StringBuffer buf = new StringBuffer();
        
        // A rowLen of zero or less never equals currRowLen, which is at least 1 here, so such
        // values also give a single row. rowLen equal to arr.length does too, since the row fills
        // only at the last octet, which takes the final-newline branch.
        int currRowLen = 0;
        short currByte = 0;
        for (int i = 0; i < arr.length; i++) {
            // The count is incremented before the row-end test, so a row breaks right after its
            // rowLen-th octet. Example: 5 bytes with rowLen 2 give "01 02\n03 04\n05\n".
            currRowLen++;
            // Converting to unsigned first keeps negative bytes to two hex digits. 0xFF prints
            // "FF" rather than the sign-extended "FFFFFFFF".
            currByte = ByteArrayConverter.convertOctetToUInt8(arr[i]);
            
            // Replace each "one digit only" octet with the 2 digit version (e.g: 0F)
            if (currByte <= 0x000F)
                buf.append('0');
            
            // currByte is always 0..255, so this writes one or two uppercase hex digits. The zero
            // padding above makes it always two, so 0x0A prints "0A".
            buf.append(Integer.toHexString(currByte).toUpperCase());
            
            // The last octet gets '\n' instead of a separator. This leaves no trailing space, and
            // no double newline when a row fills exactly at the end.
            if (i != arr.length - 1) {
                if ((rowLen != -1) && (currRowLen == rowLen)) {
                    buf.append('\n');
                    currRowLen = 0;
                } else {
                    buf.append(' ');
                }
            } else {
                // Add a final \n anyway
                buf.append('\n');
            }
            
        }
        
        return buf.toString();
    }
}
