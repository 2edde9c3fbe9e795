package melnelin;

import java.util.Vector;

/**
 * String helpers.
 */
public class StringUtils{
    /**
     * Splits a string at each occurrence of a separator.
     * @param s the string to split
     * @param separator the separator between the parts
     * @return a Vector of the parts
     */
	public static Vector split(String s,String separator){
		Vector parts=new Vector();
		int start=0;
		int end;
		while((end=s.indexOf(separator,start))!=-1){
			parts.addElement(s.substring(start,end));
			start=end+separator.length();
		}
		parts.addElement(s.substring(start));
		return parts;
	}
}
