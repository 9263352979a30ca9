/*
 * Orders dotted OID strings numerically, component by component, rather than by string order.
 * "1.10" therefore sorts after "1.9". A non-numeric component throws NumberFormatException.
 */
package com.fendanex.agent.was.util;

import java.util.Comparator;
import java.util.StringTokenizer;

public class OIDComparator implements Comparator
{
	
	public OIDComparator()
	{}

	public int compare( Object key1, Object key2 )
    {
		int i=0, cnt=0;
		StringTokenizer token = null;
		
		token = new StringTokenizer((String)key1, ".");
		
		cnt = token.countTokens();
		Integer oid1[] = new Integer[cnt];
		for(i=0; i<cnt; i++)
		{
			oid1[i] = new Integer(token.nextToken());
		}
		
		token = new StringTokenizer((String)key2, ".");
		cnt = token.countTokens();
		Integer oid2[] = new Integer[cnt];
		for(i=0; i<cnt; i++)
		{
			oid2[i] = new Integer(token.nextToken());
		}
		
		int res=0;
		// Walks the longer length. "1.3" against "1.3.0" compares 0 with 0 at the third place and
		// returns 0, so the two are equal.
		cnt = Math.max(oid1.length, oid2.length);
		Integer tKey1 = new Integer(0);
		Integer tKey2 = new Integer(0);
		i=0;
		for(i=0; i<cnt; i++)
		{
			// 짧은 쪽의 빠진 자리는 0으로 비교
			tKey1 = (oid1.length < i+1)?new Integer(0):oid1[i];
			tKey2 = (oid2.length < i+1)?new Integer(0):oid2[i];
			
			res = tKey1.compareTo(tKey2);
			if(res != 0)
				break;
		}
		return res;
    }


}
