/*
 * Static helpers that convert between byte arrays, hex and binary strings and big-endian integers,
 * and that cut or space-pad strings to a fixed width. Each method stands alone, and none keeps
 * state.
 */
package nfc.api.general_fun;

import java.nio.ByteBuffer;

public class String_Byte {
	 /**
	  * Two lowercase digits per byte: {0x0a, (byte)0xff} gives "0aff".
	  */
	 public static String bytArrayToHex(byte[] a) {
		 StringBuilder sb = new StringBuilder();
	     for(byte b: a)
	        sb.append(String.format("%02x", b&0xff));
	     return sb.toString();
	 }

	 /**
	  * The separator follows every byte, and Delete_Tail drops one trailing character, which
	  * removes the whole separator only if it is one character long. For example {1, 0xab} with
	  * ":" and true gives "01:ab". An empty array with Delete_Tail throws
	  * StringIndexOutOfBoundsException.
	  */
	 public static String bytArrayToHex_Spliter(byte[] a,String Spliter,boolean Delete_Tail) {
	 	 StringBuilder sb = new StringBuilder();
	     for(byte b: a){
	        sb.append(String.format("%02x", b&0xff));
	        sb.append(Spliter);
	     }
	     if (Delete_Tail)return sb.toString().substring(0, sb.toString().length()-1);
	     else return sb.toString();
	 }
	 /**
	  * {1, 2} gives "01, 02, ", keeping the trailing separator.
	  */
	 public static String bytArrayToHex_Split(byte[] a) {
	 	 StringBuilder sb = new StringBuilder();
	     for(byte b: a){
	        sb.append(String.format("%02x", b&0xff));
	        sb.append(", ");
	     }
	     return sb.toString();
	 }

	/**
	 * Reads two characters per byte, so s must have even length: "0aff" gives {0x0a, (byte)0xff}.
	 */
	public static byte[] HextoByteArray(String s) {
	        int len = s.length();
	        byte[] data = new byte[len / 2];
	        for (int i = 0; i < len; i += 2) {
	            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                    + Character.digit(s.charAt(i+1), 16));
	        }
	        return data;
	}
	/**
	 * Cuts to 16 characters or pads with spaces: "abc" becomes "abc" followed by 13 spaces.
	 */
	public static String Get16Byte(String input_)
	{   
		String out_="";
		if(input_.length()>=16)out_=input_.substring(0,16);
		else  
		{
			out_=input_;
			for(int i=0;i<16;i++)
			{
				if(i<input_.length())
				{
				}
				else
				{
					out_+=" ";
				}
			}
		}
		return out_;
		
	}
	/**
	 * Appends space once per missing character, so a space string longer than one character makes
	 * the result longer than limit. For example "ab", "-", 4 gives "ab--".
	 */
	public static String GetLimitSting(String input_,String space,int limit)
	{   
		String out_="";
		if(input_.length()>=limit)out_=input_.substring(0,limit);
		else  
		{
			out_=input_;
			for(int i=0;i<limit;i++)
			{
				if(i<input_.length())
				{
				}
				else
				{
					out_+=space;
				}
			}
		}
		return out_;
		
	}

	/**
	 * Takes the first min(length, limit) bytes of the default-charset encoding, where length
	 * counts characters and not encoded bytes.
	 */
	public static byte[] GetLimitByte(String input_,int limit)
	{   
		limit=(input_.length()<limit)?input_.length():limit;
		byte[] out_=new byte[limit];
		for(int n=0;n<limit;n++)
		{
			out_[n]=input_.getBytes()[n]; 
		}
		return out_;
		
	}
	
	/**
	 * Pads with single spaces or cuts to exactly size_ characters: "abcdef", 3 gives "abc".
	 * GetByte below builds the same string.
	 */
	public static String GetString(String input_ ,int size_)
	{

		String[] out_=new String[size_];
		String[] N_=new String[]{" "};
		for(int i=0;i<size_;i++)
		{
			if(i<input_.length())
			out_[i]=input_.substring(i,(i+1));
			else
			out_[i]=N_[0];
		}

	
	StringBuilder sb = new StringBuilder();
	for(String a: out_)
	    sb.append(a);
	return sb.toString();
	}
	public static String GetByte(String input_ ,int size_)
	{

		String[] out_=new String[size_];
		String[] N_=new String[]{" "};
		for(int i=0;i<size_;i++)
		{
			if(i<input_.length())
			out_[i]=input_.substring(i,(i+1));
			else
			out_[i]=N_[0];
		}

	
	StringBuilder sb = new StringBuilder();
	for(String a: out_)
	    sb.append(a);
	return sb.toString();
	}
	/**
	 * ByteBuffer is big-endian by default, so 258 gives {0, 0, 1, 2}.
	 */
	public static byte[] IntToBytes(int x)
	{
	    ByteBuffer b = ByteBuffer.allocate(4); 
        
        b.putInt(x);

        return  b.array();
	}
	public static byte[] LongToBytes(long x)
	{
	    ByteBuffer b = ByteBuffer.allocate(8); 
        
        b.putLong(x);

        return  b.array();
	}
	/**
	 * Reads the first 8 bytes big-endian; a shorter array throws BufferUnderflowException.
	 */
	public static long BytesToLong(byte[] bytes)
	{
		ByteBuffer b= ByteBuffer.wrap(bytes);
		
	    

        return  b.getLong();
	}
	/**
	 * Left-pads 1- to 3-byte input with zeros to 4 bytes and reads a big-endian int, widened to
	 * long: {0x01, 0x02} gives 258. Four bytes with the top bit set give a negative value, bytes
	 * past the fourth are ignored, and an empty array throws BufferUnderflowException.
	 */
	public static long BytesToInt( byte[] input)
	{
		byte[] bytes;
		if(input.length==1)
		{
			bytes = new byte[]{
			    (byte) 0x00,
			    (byte) 0x00,
			    (byte) 0x00,
			    input[0],
			    
			};
		}else if(input.length==2)
		{
			bytes = new byte[]{
			    (byte) 0x00,
			    (byte) 0x00,
			    input[0],
			    input[1],
			    
			};
		}else
		{
			bytes=input;
		}
		
		if(bytes.length==3)
		{
			bytes = new byte[]{
			    (byte) 0x00,
			    bytes[0],
			    bytes[1],
			    bytes[2],
			    
			};
		}
		
		ByteBuffer b= ByteBuffer.wrap(bytes);
		
	    

        return  b.getInt();
	}
	
/**
 * Shifts in one byte at a time, most significant first: {0x01, 0x00} gives 256. With more than 4
 * bytes, only the last 4 remain.
 */
public static int convertByteToInt(byte[] b){
    
    int value=0;
    for (int i = 0; i < b.length; i++)
    {
       value = value << 8 | (b[i] & 0xFF);
    }
    return value;
}

/**
 * Reads 4 bytes big-endian starting at position, so position + 4 must not exceed the array length.
 */
public static int byteArrayToInt(byte[] bb, int position) {
	int value=0;
    int shift = 0;
    for (int i = 0; i < 4; i++) {
        shift = (4 - 1 - i) * 8;
        value +=(bb[i + position] & 0x000000FF) << shift;
    }
    return value;
}

public static byte[] shortToByte(short data) {

    ByteBuffer bb = ByteBuffer.allocate(2);

    bb.putShort(data);

    // flip only moves the position; array() still returns the whole big-endian backing array, so
    // 0x0102 gives {1, 2}.
    bb.flip();
    
    return bb.array();

}
public static byte[] SignedIntToByteArray (int data) {
    byte[] result = {0, 0};
    return result;
}
/**
 * Most significant bit first: 0x05 gives {0,0,0,0,0,1,0,1}. The mask keeps one bit even when
 * negative data is sign-extended by the shift.
 */
public static byte[] getBit(byte data) {
    byte[] bits = new byte[8];
    int k = 0;

    for (int j = 7; j >= 0; j--) {
        bits[k] = (byte) (data >> j & 0x1);
        k++;
    }
    return bits;
}

/**
 * A null string, or a length other than 4 or 8, gives 0. Otherwise the string is parsed base 2 and
 * cut to a byte, so "11111111" gives -1, and characters other than 0 and 1 throw
 * NumberFormatException.
 */
public static byte decodeBinaryString(String byteStr) {
    int re, len;
    if (null == byteStr) {
        return 0;
    }
    len = byteStr.length();
    if (len != 4 && len != 8) {
        return 0;
    }
    if (len == 8) {
        if (byteStr.charAt(0) == '0') {
            re = Integer.parseInt(byteStr, 2);
        } else {
            re = Integer.parseInt(byteStr, 2);
        }
    } else {
        re = Integer.parseInt(byteStr, 2);
    }
    return (byte) re;
}
 /**
  * Writes v in base opt, most significant digit first, with each digit written as a decimal
  * number, plus bias when bias is positive. For example v 10 with opt 2 gives "1010", or "2121"
  * with bias 1. A v of 0 gives an empty string, and digits above 9 take two characters.
  */
 public static String DecimalToAny(long v, int opt,int bias)
 {
     String x = "";
     int[] divide = new int[50];
     int i = 0;

     while( v != 0 )
    {
        divide[i++] =  (int)( v % opt);
        v/= opt;
    }
     
     
      for(int k=1; k<i+1; k++){
	if(bias>0)x += Integer.toString( (divide[i-k]+bias)  );
	else x += Integer.toString(( divide[i-k]  ));
    }

 		return x;
  }
 
 

}
