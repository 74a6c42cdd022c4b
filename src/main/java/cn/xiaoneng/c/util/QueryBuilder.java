/*
 * Builds a URL query string from alternating key and value arguments.
 */
package cn.xiaoneng.c.util;

import java.net.URLEncoder;

public class QueryBuilder {

	/**
	 * Returns null for null or odd-length input and "" for no arguments; only values are UTF-8
	 * encoded, so ("a","x y","b","1") gives "a=x+y&b=1". A null value fails to encode and is
	 * written as "null".
	 */
	public static String buildQuery(String... params) {
		try {
			if(params != null && params.length % 2 == 0){
				String query = "";
				for (int i = 0; i <= params.length - 2; i = i + 2) {
					String value = params[i + 1];
					try {
						value = URLEncoder.encode(params[i + 1], "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (i == params.length - 2) {
						query += params[i] + "=" + value;
					} else {
						query += params[i] + "=" + value + "&";
					}
				}
				return query.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
