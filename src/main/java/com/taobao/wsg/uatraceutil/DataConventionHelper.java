/*
 * Reads little-endian numbers and NUL-terminated UTF-8 strings from a byte array at a given offset
 * for the trace parser. Each reader returns zero, or null for strings, when the array is null or
 * too few bytes remain. This lets callers keep advancing a cursor without checks.
 */
package com.taobao.wsg.uatraceutil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DataConventionHelper {
	public static long getLong(byte[] buf, int tzArrayOffset)
    {
		long res = 0;
		
		if( buf == null ) {
			return res;
		}
		
        int len = 8;
        // All 8 bytes must fit: with a 10-byte array, offsets 0 to 2 are read and 3 or more give
        // 0.
        if (tzArrayOffset > (buf.length -  len)) {
            return res;
        }

        // The byte at offset+7 is most significant. Masking with 0xff stops sign extension, and
        // because the parts never overlap, adding them equals OR-ing them.
        long v0 = (long) (0xff&buf[tzArrayOffset + 7]) << 56;
        long v1 = (long) (0xff&buf[tzArrayOffset + 6]) << 48;
        long v2 = (long)  (0xff&buf[tzArrayOffset + 5]) << 40;
        long v3 = (long) (0xff&buf[tzArrayOffset + 4]) << 32;
        long v4 = (long) (0xff&buf[tzArrayOffset + 3]) << 24;
        int  v5 = (0xff&buf[tzArrayOffset + 2]) << 16;
        int  v6 = (0xff&buf[tzArrayOffset + 1]) << 8;
        int  v7 = 0xff&buf[tzArrayOffset + 0];

        res = v0 + v1 + v2 +  v3 + v4 + v5 + v6 + v7;
        
        return res;
    }
	
	public static int getInt(byte[] buf, int tzArrayOffset)
    {
		int res =0;
		if (buf==null){
			return res;
		}
		
		int len = 4;
        if (tzArrayOffset > (buf.length - len))
        {
            return res;
        }

       
        int       v4 =(0xff&buf[tzArrayOffset + 3]) << 24;
        int       v5 =(0xff&buf[tzArrayOffset + 2]) << 16;
        int       v6 =(0xff&buf[tzArrayOffset + 1]) << 8;
        int       v7 = 0xff&buf[tzArrayOffset + 0];

        res = v4 + v5 + v6 +v7;
        
        return res;
    }
	
	public static float getFloat(byte[] buf, int tzArrayOffset)
    {
		int res=0;
		if (buf==null){
			return Float.intBitsToFloat(res);
			
		}
		
		int len = 4;
        if (tzArrayOffset > (buf.length - len))
        {
        	return Float.intBitsToFloat(res);
        }

       
        int       v4 =(0xff&buf[tzArrayOffset + 3]) << 24;
        int       v5 =(0xff&buf[tzArrayOffset + 2]) << 16;
        int       v6 =(0xff&buf[tzArrayOffset + 1]) << 8;
        int       v7 = 0xff&buf[tzArrayOffset + 0];

        res = v4 + v5 + v6 + v7;
        
        // The bits are built as in getInt and read as an IEEE 754 float, so bytes 00 00 80 3F give
        // 1.0f.
        return Float.intBitsToFloat(res);
    }
	
	public static short getShort(byte[] buf, int tzArrayOffset)
    {
		short res = 0;
		if( buf == null ) {
			return res;
		}
        int len = 2;
        if (tzArrayOffset > (buf.length - len))
        {
            return res;
        }
 
        // The high byte is not masked, but the cast drops its sign bits, so bytes FF 80 give
        // 0x80FF.
        res = (short) ((buf[tzArrayOffset + 1] << 8) | (0xff & buf[tzArrayOffset + 0]));
        return res;
    }
	
	public static byte getByte(byte[] buf, int tzArrayOffset)
    {
		byte res = 0;
		
		if( buf == null ) {
			return res;
		}
        int len = 1;
        if (tzArrayOffset > (buf.length - len))
        {
            return res;
        }
		res=buf[tzArrayOffset];
		
		return res;		
    }
	
	public static String getCharStar(byte[] buf, int tzArrayOffset){
		String res = null;
		byte [] b;
		byte [] c;
		int i=0,	j=0;
		
		if( buf == null || tzArrayOffset>=buf.length) {
			return res;
		}
		
		// A zero byte at the offset gives null, not an empty string.
		if( buf[tzArrayOffset] ==0 ) {
			return res;
		}
		else {
			i=tzArrayOffset;
			j=0;			
			b = new byte[buf.length - tzArrayOffset];
			// Copying stops at the first zero byte, which is left out, or at the array end when no
			// terminator follows.
			while(i<buf.length && buf[i]!=0){
				b[j]=buf[i];
				i++;
				j++;
			}
			c=Arrays.copyOf(b, j);
			res =new String(c, StandardCharsets.UTF_8);		
		}
		
		return res;
	}	

}
