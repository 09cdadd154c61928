package com.welvarel.android.utils.text;

public class UnicodeToChinese 
{  
	/**
	 * Function Name               :  Decode
	 * Function Description  :  将字符串中的Unicode转义序列进行解码
	 */
	public static String Decode(String s) 
	{     
	    if(s == null || s.equals("")) return "";
	    int cursor = 0;
	    int state_now = 0;
	    int movbit = 0;
	    int chars_length = 0;
	    
	    StringBuilder result = new StringBuilder();   
	       
	    char b = 0;
	    //将字符串读取为字符
	    char[] chars_content = s.toCharArray();
	    
	    chars_length = s.length();
	    
	    while(cursor < chars_length)
	    {
	        b = chars_content[cursor];
	        		
			// State 0 copies characters, state 1 follows a backslash, and state 2 follows the letter u
			// and reads four hex digits. For example, the digits 4e2d give 4<<12 + 14<<8 + 2<<4 +
			// 13 = 0x4E2D.
			switch (state_now) 
			{
				case 0:
					if(b == 92)		// 92 == '\', 
					{
						state_now = 1;
						cursor ++;
					}
					else
					{
						result.append((char)b);
						cursor ++;
					}    
					break;
				case 1:
					if(b == 117)	// 117 == 'u' 
					{
						state_now = 2;
						cursor ++;
					}
					else
					{
						// The cursor is not advanced, so this character is read again in state 0 and
						// the backslash is lost. A backslash followed by n becomes n.
						state_now = 0;
					}    
					break;
				case 2:
					// Four characters that are not all hex digits keep the escape prefix and are
					// copied as is. When fewer than four characters remain, the escape prefix is
					// dropped and the rest is copied as is.
					if(cursor + 4 <= chars_length && !isHex4(chars_content, cursor))
					{
						result.append("\\u");
						state_now = 0;
						break;
					}
					if(cursor + 4 > chars_length)
					{
						state_now = 0;
						break;
					} 
					int unicode = 0; 
					//在i=0时获取最高4bit,而在i=3时获取最低4bit 
					for(int i = 0; i < 4; i++) 
					{   
						b = chars_content[cursor];  
						if (b <= '9' && b >= '0')  //'9':57, '0':48
						{   
		                    b = (char) (b - '0');  //根据ASCII编码表'0')这里的b实际上为0-9数字 
		                }
						else if(b <= 'f' && b >= 'a') //'f':102,'a':97     
						{  
							b = (char) (b - 'a' + 10);  //字母a-f   
		                }   
						else if(b <= 'F' && b >= 'A') //'F':70,'A':65     
						{  
							b = (char) (b - 'A' + 10);  
		                }
						
						movbit = (3 - i) * 4; 
						unicode += (b << movbit);      		//向左移动   
						cursor ++;
					}
						
					result.append((char)unicode);
					state_now = 0;  
					break;
			}
	    }
	    return result.toString();
	    }
	
	private static boolean isHex4(char[] c, int start)
	{
	    for(int k = start; k < start + 4; k++)
	        if(!((c[k] >= '0' && c[k] <= '9') || (c[k] >= 'a' && c[k] <= 'f') || (c[k] >= 'A' && c[k] <= 'F'))) return false;
	    return true;
	}

	public static boolean isValidUtf8(byte[] b, int aMaxCount)
	{
	    int lLen = b.length, lCharCount = 0;

	    // aMaxCount limits characters checked, not bytes. Each lead byte from 0xC0 to 0xFD must be
	    // followed by bytes in 0x80 to 0xBF.
	    for(int i = 0; i < lLen && lCharCount < aMaxCount; i++, lCharCount++)
	    {
	        byte lByte = b[i];
	        if(lByte < 0)
	        {
	            if(lByte < (byte)0xC0 || lByte > (byte)0xFD) return false;
	            int lCount = lByte >= (byte)0xFC? 5: lByte >= (byte)0xF8? 4: lByte >= (byte)0xF0? 3: lByte >= (byte)0xE0? 2: 1;
	            if(i + 1 + lCount > lLen) return false;
	            // 检查紧随首字节之后的后续字节
	            for(int j = 0; j < lCount; j++, i++)
	                if(b[i + 1] >= (byte)0xC0) return false;
	        }
	    }

	    return true;
	}
}
